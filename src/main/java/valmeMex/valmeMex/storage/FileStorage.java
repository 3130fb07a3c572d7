package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

/**
 * Files chosen by the user: a token maps to the chosen file's uri; a copy is saved in internal storage in the background.
 */
public class FileStorage {

    private static final String PREFERENCES_NAME = "file_storage";

    private static final FileStorage INSTANCE = new FileStorage();

    // one thread: the last copy to finish is the last one started
    private static final ExecutorService SAVING_EXECUTOR = Executors.newSingleThreadExecutor();

    private static Future<?> lastSaving;

    public static FileStorage getInstance() {
        return INSTANCE;
    }

    public Uri getUriForToken(Context context, String token) {
        String uri = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(token, null);
        return uri != null ? Uri.parse(uri) : null;
    }

    public void setUriForToken(Context context, String token, Uri uri) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(token, uri.toString()).apply();
    }

    /**
     * Starts copying the file into the app's internal folder under its own name.
     *
     * @return the copy, complete once {@link #waitForSavingToFinish()} returns
     */
    public static synchronized File saveFileToInternalStorage(final Uri uri, String appGuid) {
        // only the name's last part: a provider's display name must not lead out of the folder
        final File file = new File(StorageUtils.getAppFolder(appGuid), new File(getFileName(uri)).getName());
        lastSaving = SAVING_EXECUTOR.submit(() -> {
            try {
                StorageUtils.copy(uri.toString(), file);
            } catch (Exception e) {
                Logger.logDebugException("failed to save file " + uri, e);
            }
        });
        return file;
    }

    public static void waitForSavingToFinish() {
        Future<?> saving;
        synchronized (FileStorage.class) {
            saving = lastSaving;
        }
        try {
            if (saving != null) {
                saving.get();
            }
        } catch (Exception e) {
            Logger.logDebugException("failed to wait for saving", e);
        }
    }

    private static String getFileName(Uri uri) {
        try (Cursor cursor = AppSheetApplication.getContext().getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.logDebugException("failed to find the name of " + uri, e);
        }
        return uri.getLastPathSegment();
    }
}
