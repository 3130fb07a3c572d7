package valmeMex.valmeMex.FileStorage;

import java.io.File;

public class FireBaseStorageHelper {

    private static final FireBaseStorageHelper INSTANCE = new FireBaseStorageHelper();

    public static FireBaseStorageHelper getInstance() {
        return INSTANCE;
    }

    public void processFile(File file, String token, String appGuid, boolean hasAutoUpdates) {
    }

    public void getFileDownloadUrl(String token, GetFileDownloadUrlListener listener) {
    }

    public void setAuthToken(String authToken) {
    }

    public void revokeStorageAuth() {
    }

    public interface GetFileDownloadUrlListener {
        void onSuccess(String url);

        void onFailure(String status);
    }
}
