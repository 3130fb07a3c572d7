/*
 * Copies a video into the app's internal media folder under a name derived from its source;
 * failures are only logged.
 */
package valmeMex.valmeMex.storage;

import java.io.IOException;

import valmeMex.valmeMex.helpers.Logger;

public class VideoStorage {
    public static void saveVideoToInternalStorage(String filePath, String appGuid) {
        try {
            StorageUtils.copy(filePath, StorageUtils.getInternalFile(appGuid, filePath));
        } catch (IOException e) {
            Logger.logDebugException("failed to save video " + filePath, e);
        }
    }
}
