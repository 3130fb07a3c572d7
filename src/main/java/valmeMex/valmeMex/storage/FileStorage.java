package valmeMex.valmeMex.storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileStorage {

    private static final FileStorage INSTANCE = new FileStorage();

    public static FileStorage getInstance() {
        return INSTANCE;
    }

    public Uri getUriForToken(Context context, String token) {
        return null;
    }

    public void setUriForToken(Context context, String token, Uri uri) {
    }

    public static File saveFileToInternalStorage(Uri uri, String appGuid) {
        return new File(uri.getPath());
    }

    public static void waitForSavingToFinish() {
    }
}
