/*
 * Keeps, in shared preferences, a map from a random token to where a photo or video lives, as a
 * file path or a content uri. createUniqueUri makes the token and the camera's output location.
 * savePhotoToInternalStorage decodes the media, scales it down and writes a JPEG into the app
 * folder. getPhotoFile and getPhoto find that copy again through the token's stored value. Media
 * that does not decode as an image gets no internal copy.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

/**
 * Photos and videos taken or chosen. A token maps to the media's file path or content uri; the copy kept in
 * internal storage (photos scaled to the max width) is found from that.
 */
public class PhotoStorage {

    private static final String PREFERENCES_NAME = "photo_storage";

    private static PhotoStorage instance;

    public static synchronized PhotoStorage getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoStorage();
        }
        return instance;
    }

    /**
     * An output uri for the camera: in the MediaStore on Android 10+, else a file in the public pictures or movies folder.
     */
    public UriTokenPair createUniqueUri(Context context, boolean video) {
        // The random token is both the preference key and the file name, for example <token>.jpg,
        // so each capture gets a distinct name.
        String token = UUID.randomUUID().toString();
        String name = token + (video ? ".mp4" : ".jpg");
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
            // On Android 10 and later a row is inserted into the shared MediaStore collection, and
            // its content uri is what gets stored for the token.
            uri = context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            setFilePathForToken(context, token, uri.toString());
        } else {
            String path = new File(getPublicFolder(video), name).getPath();
            // Before Android 10 the camera receives the uri returned by
            // PrivateFileContentProvider.allowFile, while the raw path is stored for the token.
            uri = PrivateFileContentProvider.allowFile(path);
            setFilePathForToken(context, token, path);
        }
        return new UriTokenPair(uri, token);
    }

    public String getFilePathOrUriForToken(Context context, String token) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(token, null);
    }

    public void setFilePathForToken(Context context, String token, String filePath) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(token, filePath).apply();
    }

    public Bitmap getPhoto(Context context, String appGuid, String photoIdOrToken, int width) {
        File file = getPhotoFile(context, photoIdOrToken, appGuid);
        // A missing copy or an undecodable file gives null. Otherwise the bitmap is scaled down
        // only if it is wider than width.
        Bitmap bitmap = file != null ? BitmapFactory.decodeFile(file.getPath()) : null;
        return bitmap != null ? scaleToWidth(bitmap, width) : null;
    }

    /**
     * @return the stored copy of the token's photo or video, null when there is none
     */
    public File getPhotoFile(Context context, String token, String appGuid) {
        String filePath = getFilePathOrUriForToken(context, token);
        if (filePath == null) {
            return null;
        }
        // StorageUtils derives the copy's location from the stored path or uri and the app guid.
        // savePhotoToInternalStorage writes through the same call, so both sides must use the same
        // filePath.
        File file = StorageUtils.getInternalFile(appGuid, filePath);
        return file.exists() ? file : null;
    }

    public void deleteExternalImage(Context context, String filePath) {
        if (filePath == null) {
            return;
        }
        Uri uri = Uri.parse(filePath);
        // A plain path has no scheme and is deleted as a file. Anything with a scheme, such as
        // content, is deleted through the content resolver.
        if (uri.getScheme() == null) {
            new File(filePath).delete();
        } else {
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Before Android 10 the camera writes to the public folders, which need the storage permission.
     */
    public void onStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            getPublicFolder(false).mkdirs();
            getPublicFolder(true).mkdirs();
        }
    }

    /**
     * @return the chosen media's file path when it names a readable file, else its uri
     */
    public static String getFilePath(Intent data) {
        Uri uri = data.getData();
        // A file uri needs no query. For other uris, the DATA column is returned only if it names
        // a readable file.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = AppSheetApplication.getContext().getContentResolver()
                .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0) && new File(cursor.getString(0)).canRead()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.logDebugException("failed to find the path of " + uri, e);
        }
        return uri.toString();
    }

    public static void savePhotoToInternalStorage(String filePath, String appGuid, int width) {
        try (InputStream in = Util.openStream(filePath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                Logger.logDebug("not an image: " + filePath);
                return;
            }
            try (OutputStream out = new FileOutputStream(StorageUtils.getInternalFile(appGuid, filePath))) {
                // Always written as JPEG at quality 90, whatever the source format.
                scaleToWidth(bitmap, width).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            Logger.logDebugException("failed to save photo " + filePath, e);
        }
    }

    private static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        // Never scales up: a bitmap no wider than width is returned as it is.
        if (bitmap.getWidth() <= width) {
            return bitmap;
        }
        // Keeps the aspect ratio with integer math, with a minimum height of 1. For example,
        // 4000x3000 at width 1000 gives 1000x750, and 5000x2 gives height 0, which is raised to 1.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static File getPublicFolder(boolean video) {
        return Environment.getExternalStoragePublicDirectory(video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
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
