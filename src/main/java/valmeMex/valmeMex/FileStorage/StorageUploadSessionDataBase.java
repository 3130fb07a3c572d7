/*
 * A SQLite table of finished uploads keyed by token, which FireBaseStorageHelper writes after an
 * upload and reads to find the path again. Each static method opens a fresh helper on
 * AppSheetApplication.getContext() and closes it when done, so callers hold no connection. The
 * helpers therefore need the Application to have been created first.
 */
package valmeMex.valmeMex.FileStorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

/**
 * Records of finished uploads: token, app guid and the path in storage.
 */
public class StorageUploadSessionDataBase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "storage_uploads.db";

    private static final String TABLE = "uploads";

    private StorageUploadSessionDataBase(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // token is the primary key, so each token has at most one row.
        db.execSQL("CREATE TABLE " + TABLE + " (token TEXT PRIMARY KEY, app_guid TEXT NOT NULL, path TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static StorageUploadSessionDataBase open() {
        return new StorageUploadSessionDataBase(AppSheetApplication.getContext());
    }

    static void addUpload(String token, String appGuid, String path) {
        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("app_guid", appGuid);
        values.put("path", path);
        try (StorageUploadSessionDataBase db = open()) {
            // With CONFLICT_REPLACE, a second upload under the same token overwrites the earlier
            // row instead of failing.
            db.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    static String getPath(String token) {
        try (StorageUploadSessionDataBase db = open();
             Cursor cursor = db.getReadableDatabase().query(TABLE, new String[]{"path"}, "token = ?", new String[]{token},
                     null, null, null)) {
            // Returns null when the token has no row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static void clearStorage(String appGuid) {
        try (StorageUploadSessionDataBase db = open()) {
            // Removes every upload row of one app and leaves other apps' rows in place.
            db.getWritableDatabase().delete(TABLE, "app_guid = ?", new String[]{appGuid});
        }
    }

    public static void printStorage() {
        try (StorageUploadSessionDataBase db = open();
             Cursor cursor = db.getReadableDatabase().query(TABLE, null, null, null, null, null, null)) {
            Logger.logDebug("storage uploads: " + cursor.getCount());
            while (cursor.moveToNext()) {
                // The query asks for all columns, so indexes 0, 1 and 2 are token, app_guid and
                // path, in the order the table was created.
                Logger.logDebug(cursor.getString(0) + " | " + cursor.getString(1) + " | " + cursor.getString(2));
            }
        }
    }
}
