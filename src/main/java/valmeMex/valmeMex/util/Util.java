/*
 * Static helpers shared by the storage and web code. They read files given as plain paths, file
 * uris or content uris (size, base64 bytes, a stream, a video's duration), run simple string
 * checks, and strip an intent that came from outside. The readers that report failure as 0 or null
 * log it through Logger first. openStream throws instead, and getFileAsBase64String and
 * StorageUtils build on it.
 */
package valmeMex.valmeMex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;

public class Util {

    /**
     * Matches the whole string as hex groups of 8-4-4-4-12, in either letter case, with no braces.
     */
    private static final Pattern GUID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    private Util() {
    }

    private static Context context() {
        return AppSheetApplication.getContext();
    }

    /**
     * Size in bytes of a content uri, a file uri or a plain path; 0 when unknown.
     */
    public static long fileSizeFromUri(Uri uri) {
        // A content uri is sized by asking its provider for the SIZE column; anything else is
        // treated as a local path.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                // A missing cursor, an empty result or a null size all fall through to 0.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            } catch (Exception e) {
                Logger.logDebugException("failed to read the size of " + uri, e);
            }
            return 0;
        }
        // A plain path such as /sdcard/a.mp4 parses with no scheme, and getPath returns it whole;
        // File.length gives 0 for a file that doesn't exist.
        return new File(uri.getPath()).length();
    }

    /**
     * @return the file's bytes as base64, or null when it can't be read
     */
    public static String getFileAsBase64String(Uri uri) {
        try (InputStream in = openStream(uri.toString())) {
            // The whole file is loaded into memory before it is encoded.
            return Base64.encodeToString(IOUtils.toByteArray(in), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.logDebugException("failed to read " + uri, e);
            return null;
        }
    }

    /**
     * Opens a plain file path, or a file or content uri.
     */
    public static InputStream openStream(String filePathOrUri) throws IOException {
        Uri uri = Uri.parse(filePathOrUri);
        // No scheme means a plain file path; file, content and other schemes go through the
        // content resolver.
        if (uri.getScheme() == null) {
            return new FileInputStream(filePathOrUri);
        }
        return context().getContentResolver().openInputStream(uri);
    }

    /**
     * The string with the app's name as its first argument.
     */
    public static String getStringWithAppName(int resId) {
        // The resource must take the app name as its first format argument, e.g. a string
        // containing %1$s.
        return context().getString(resId, context().getString(R.string.app_name));
    }

    /**
     * @return the video's duration in milliseconds, 0 when unknown
     */
    public static long getVideoDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Local files are given to the retriever as paths, while content uris need the context
            // and the uri.
            if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context(), uri);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Non-numeric metadata is covered too: Long.parseLong throws, and the catch returns 0.
            return duration != null ? Long.parseLong(duration) : 0;
        } catch (Exception e) {
            Logger.logDebugException("failed to read the duration of " + uri, e);
            return 0;
        } finally {
            try {
                // Released on every path so the retriever is freed; a failing release is ignored.
                retriever.release();
            } catch (Exception ignored) {
                // nothing to release
            }
        }
    }

    public static boolean isGuid(String value) {
        return value != null && GUID_PATTERN.matcher(value).matches();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isPdfUrl(String url) {
        if (url == null) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase(Locale.US).endsWith(".pdf");
    }

    /**
     * @param theme the app's display theme as the page reports it (possibly JSON-quoted)
     */
    public static boolean isThemeDark(String theme) {
        // A substring test, so a JSON-quoted "Dark" still counts as dark with its quotes on.
        return theme != null && theme.toLowerCase(Locale.US).contains("dark");
    }

    public static String notNull(String value) {
        return value != null ? value : "";
    }

    /**
     * Strips what an intent from outside must not carry: an explicit component and uri permission grants.
     */
    public static void sanitizeIntent(Intent intent) {
        // Clearing the component makes the intent resolve by action and data instead of naming its
        // target.
        intent.setComponent(null);
        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // With BROWSABLE added, only activities that declare that category can receive the intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
    }

    public static String stringifyCollection(Collection<?> collection) {
        return Arrays.toString(collection.toArray());
    }

    public static String[] unique(String[] values) {
        // LinkedHashSet keeps the first copy of each value in order: {"a","b","a"} becomes
        // {"a","b"}.
        return new LinkedHashSet<>(Arrays.asList(values)).toArray(new String[0]);
    }
}
