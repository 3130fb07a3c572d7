/*
 * Uploads a local file to Firebase Storage and, once the upload succeeds, records its storage path
 * under its token in StorageUploadSessionDataBase. getFileDownloadUrl later looks that path up by
 * token and asks Firebase for a URL. Download URLs need an auth token set through setAuthToken and
 * cleared by revokeStorageAuth. Both operations report back asynchronously through Firebase task
 * listeners.
 */
package valmeMex.valmeMex.FileStorage;

import android.net.Uri;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;

import java.io.File;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Uploads stored photos, videos and files to Firebase Storage under apps/&lt;app guid&gt;/&lt;token&gt;/&lt;file name&gt;
 * and keeps a record of each upload; download URLs are given only while a storage auth token is set.
 */
public class FireBaseStorageHelper {

    private static final String MISSING_AUTH_TOKEN = "missing_auth_token";

    private static final String NOT_UPLOADED = "not_uploaded";

    private static final String HAS_AUTO_UPDATES_METADATA = "hasAutoUpdates";

    private static final FireBaseStorageHelper INSTANCE = new FireBaseStorageHelper();

    /**
     * While this is null, getFileDownloadUrl fails with missing_auth_token before any database
     * lookup.
     */
    private volatile String authToken;

    public static FireBaseStorageHelper getInstance() {
        return INSTANCE;
    }

    public void processFile(File file, final String token, final String appGuid, boolean hasAutoUpdates) {
        if (file == null || !file.exists()) {
            Logger.logDebug("no stored file to upload for token " + token);
            return;
        }
        // For example, appGuid a1, token t9 and file photo.jpg give the path apps/a1/t9/photo.jpg.
        final String path = "apps/" + appGuid + "/" + token + "/" + file.getName();
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setCustomMetadata(HAS_AUTO_UPDATES_METADATA, String.valueOf(hasAutoUpdates))
                .build();
        FirebaseStorage.getInstance().getReference().child(path).putFile(Uri.fromFile(file), metadata)
                .addOnSuccessListener(taskSnapshot -> {
                    Logger.logDebug("uploaded " + path);
                    // The record is written only after the upload succeeds, so a failed upload
                    // leaves getPath returning null and a later URL request answering
                    // not_uploaded.
                    StorageUploadSessionDataBase.addUpload(token, appGuid, path);
                })
                .addOnFailureListener(e -> Logger.logDebugException("failed to upload " + path, e));
    }

    public void getFileDownloadUrl(String token, final GetFileDownloadUrlListener listener) {
        if (authToken == null) {
            listener.onFailure(MISSING_AUTH_TOKEN);
            return;
        }
        String path = StorageUploadSessionDataBase.getPath(token);
        if (path == null) {
            listener.onFailure(NOT_UPLOADED);
            return;
        }
        // On failure the exception message becomes the status, so listeners get either one of the
        // two constants or Firebase's own message.
        FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl()
                .addOnSuccessListener(uri -> listener.onSuccess(uri.toString()))
                .addOnFailureListener(e -> listener.onFailure(e.getMessage()));
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void revokeStorageAuth() {
        authToken = null;
    }

    public interface GetFileDownloadUrlListener {
        void onSuccess(String url);

        void onFailure(String status);
    }
}
