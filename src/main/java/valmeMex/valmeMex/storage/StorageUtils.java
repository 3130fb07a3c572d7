package valmeMex.valmeMex.storage;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.util.Util;

/**
 * The app's stored media live in the internal folder media/&lt;app guid&gt;; a stored copy is named after its source.
 */
public class StorageUtils {

    private static final String MEDIA_FOLDER = "media";

    public static void clearInternalStorage(String appGuid) {
        FileUtils.deleteQuietly(new File(new File(context().getFilesDir(), MEDIA_FOLDER), appGuid));
    }

    static File getAppFolder(String appGuid) {
        File folder = new File(new File(context().getFilesDir(), MEDIA_FOLDER), appGuid);
        folder.mkdirs();
        return folder;
    }

    /**
     * @param filePathOrUri the source the stored copy was made from
     */
    static File getInternalFile(String appGuid, String filePathOrUri) {
        return new File(getAppFolder(appGuid), UUID.nameUUIDFromBytes(filePathOrUri.getBytes()).toString());
    }

    static void copy(String filePathOrUri, File destination) throws IOException {
        try (InputStream in = Util.openStream(filePathOrUri)) {
            FileUtils.copyInputStreamToFile(in, destination);
        }
    }

    private static Context context() {
        return AppSheetApplication.getContext();
    }
}
