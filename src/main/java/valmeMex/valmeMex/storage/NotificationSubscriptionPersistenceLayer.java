/*
 * Keeps a SQLite table of (gallery, app guid) pairs and turns each replacement into a topic delta.
 * The delta lists the guids that no row held before but some row holds now, and the reverse.
 * Because the comparison is over the union of all galleries, a guid held by two galleries stays
 * subscribed until both drop it.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores, per gallery (or app), the guids of the apps whose notifications this install receives.
 */
public class NotificationSubscriptionPersistenceLayer {

    private static final String DATABASE_NAME = "notification_subscriptions.db";
    private static final String TABLE = "subscriptions";
    private static final String GALLERY = "gallery";
    private static final String APP_GUID = "app_guid";

    private final SQLiteOpenHelper helper;

    public NotificationSubscriptionPersistenceLayer(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The composite primary key makes a repeated pair a conflict, which insert
                // ignores, so duplicate guids in the input are stored once.
                db.execSQL("CREATE TABLE " + TABLE + " (" + GALLERY + " TEXT NOT NULL, " + APP_GUID
                        + " TEXT NOT NULL, PRIMARY KEY (" + GALLERY + ", " + APP_GUID + "))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Stores the app as subscribed under its own guid.
     */
    public void subscribeForNotifications(String appGuid) {
        // Runs outside any transaction and computes no delta, so the caller learns of no new topic
        // from this call.
        insert(helper.getWritableDatabase(), appGuid, appGuid);
    }

    /**
     * Replaces the guids stored for the gallery; returns the guids no gallery held before and those no gallery holds now.
     */
    public synchronized SubscriptionDelta updateSubscriptionsInDatabase(String galleryNameOrApp, List<String> appGuids) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Read inside the same transaction as the delete and inserts, so the before and after
            // sets come from one consistent state.
            Set<String> before = getAllAppGuids(db);
            db.delete(TABLE, GALLERY + " = ?", new String[]{galleryNameOrApp});
            for (String appGuid : appGuids) {
                insert(db, galleryNameOrApp, appGuid);
            }
            Set<String> after = getAllAppGuids(db);
            // Marked successful before the delta is built. endTransaction in the finally block
            // then commits, or rolls back if any earlier step threw.
            db.setTransactionSuccessful();
            // Example: gallery G held a and b, and gallery H held b. Replacing G's guids with b
            // and c gives before {a,b} and after {b,c}. The delta is subscribe [c] and unsubscribe
            // [a], and b stays because G and H still hold it.
            List<String> toSubscribeTo = new ArrayList<>(after);
            toSubscribeTo.removeAll(before);
            List<String> toUnsubscribeFrom = new ArrayList<>(before);
            toUnsubscribeFrom.removeAll(after);
            return new SubscriptionDelta(toSubscribeTo, toUnsubscribeFrom);
        } finally {
            db.endTransaction();
        }
    }

    private static void insert(SQLiteDatabase db, String galleryNameOrApp, String appGuid) {
        ContentValues values = new ContentValues();
        values.put(GALLERY, galleryNameOrApp);
        values.put(APP_GUID, appGuid);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private static Set<String> getAllAppGuids(SQLiteDatabase db) {
        Set<String> appGuids = new LinkedHashSet<>();
        // A distinct query, so a guid held by several galleries appears once. The LinkedHashSet
        // keeps the row order.
        try (Cursor cursor = db.query(true, TABLE, new String[]{APP_GUID}, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                appGuids.add(cursor.getString(0));
            }
        }
        return appGuids;
    }

    public static class SubscriptionDelta {
        private final List<String> toSubscribeTo;
        private final List<String> toUnsubscribeFrom;

        public SubscriptionDelta(List<String> toSubscribeTo, List<String> toUnsubscribeFrom) {
            this.toSubscribeTo = toSubscribeTo;
            this.toUnsubscribeFrom = toUnsubscribeFrom;
        }

        public List<String> getToSubscribeTo() {
            return toSubscribeTo;
        }

        public List<String> getToUnsubscribeFrom() {
            return toUnsubscribeFrom;
        }
    }
}
