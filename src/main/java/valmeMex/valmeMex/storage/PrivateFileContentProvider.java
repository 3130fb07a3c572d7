/*
 * Lets other apps read private files through content uris. allowFile records a path in a
 * process-wide set and returns a uri of this provider's authority that carries the path. openFile
 * and query then check the uri's path against that set before they touch the file. A path is
 * shared only after allowFile has run in the current process, because the set lives in a static
 * field that starts empty and nothing here removes entries. Every file is opened read-only
 * whatever mode is asked for, and insert, delete and update change nothing.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves, read-only, the private files other apps were given through {@link #allowFile(String)}, and no others.
 */
public class PrivateFileContentProvider extends ContentProvider {

    private static final String AUTHORITY = "valmeMex.valmeMex.privatefiles";

    /**
     * Synchronized because allowFile runs in the app while the provider's methods may run on other
     * threads; entries are compared with uri.getPath(), which returns the decoded path.
     */
    private static final Set<String> allowedPaths = Collections.synchronizedSet(new HashSet<>());

    public static Uri allowFile(String path) {
        allowedPaths.add(path);
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).path(path).build();
    }

    private static File getAllowedFile(Uri uri) throws FileNotFoundException {
        // Only an exact string match passes, so a path that names the same file another way, such
        // as with a doubled slash, is refused.
        if (!allowedPaths.contains(uri.getPath())) {
            throw new FileNotFoundException("file not shared: " + uri);
        }
        return new File(uri.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getAllowedFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getAllowedFile(uri);
        } catch (FileNotFoundException e) {
            // An unshared uri gives a null cursor rather than an exception.
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // One row whatever the projection asks for; length() is 0 when the file is missing.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The extension comes from the uri text alone, without consulting the shared set; the
        // result is null when the extension is unknown.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
