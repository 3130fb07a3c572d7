package valmeMex.valmeMex.storage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public class PhotoStorage {

    private static PhotoStorage instance;

    public static synchronized PhotoStorage getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoStorage();
        }
        return instance;
    }

    public UriTokenPair createUniqueUri(Context context, boolean video) {
        return new UriTokenPair(Uri.EMPTY, "");
    }

    public String getFilePathOrUriForToken(Context context, String token) {
        return null;
    }

    public void setFilePathForToken(Context context, String token, String filePath) {
    }

    public Bitmap getPhoto(Context context, String appGuid, String photoIdOrToken, int width) {
        return null;
    }

    public File getPhotoFile(Context context, String token, String appGuid) {
        return null;
    }

    public void deleteExternalImage(Context context, String filePath) {
    }

    public void onStoragePermissionGranted() {
    }

    public static String getFilePath(Intent data) {
        return null;
    }

    public static void savePhotoToInternalStorage(String filePath, String appGuid, int width) {
    }

    public static class UriTokenPair {
        private final Uri uri;
        private final String token;

        public UriTokenPair(Uri uri, String token) {
            this.uri = uri;
            this.token = token;
        }

        public Uri getUri() {
            return uri;
        }

        public String getToken() {
            return token;
        }
    }
}
