/*
 * Routes onActivityResult to handlers registered per request code, and tracks one runtime
 * permission request at a time, handing its result to a callback. Subclasses register their
 * handlers in initializeActivityResultHandlers, which onCreate calls. The class also offers error
 * dialogs and a status bar colour setter.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;

public abstract class BaseActivity extends Activity {

    /**
     * Keyed by request code, so a second handler for the same code replaces the first; results
     * with no handler are ignored.
     */
    private final SparseArray<ActivityResultHandler> activityResultHandlers = new SparseArray<>();

    /**
     * Non-null only while a request waits for the user, and it blocks a second request during that
     * time.
     */
    private PermissionResultCallback pendingPermissionCallback;

    private int pendingPermissionRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeActivityResultHandlers();
    }

    /**
     * Hook for subclasses to register their handlers with {@link #addOnActivityResultHandler}.
     */
    protected void initializeActivityResultHandlers() {
    }

    protected void addOnActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        activityResultHandlers.put(requestCode, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultHandler handler = activityResultHandlers.get(requestCode);
        if (handler != null) {
            handler.onActivityResult(resultCode, data);
        }
    }

    /**
     * Asks for the permissions not yet granted. The callback runs at once when all are granted.
     *
     * @throws IllegalStateException while another request is waiting for the user
     */
    protected void explicitlyRequestPermission(List<String> permissions, int requestCode, PermissionResultCallback callback) {
        // Only ungranted permissions are asked for: if camera is granted and location is not, only
        // location is requested.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // A new int array is all zeros and PERMISSION_GRANTED is 0, so every entry reads as
            // granted. The array length matches the full requested list, not the missing ones.
            int[] granted = new int[permissions.size()];
            callback.onPermissionResult(granted, Status.Success);
            return;
        }
        // This check comes only after the all-granted shortcut, so a request that needs no dialog
        // never throws.
        if (pendingPermissionCallback != null) {
            throw new IllegalStateException("A permission request is already in progress");
        }
        pendingPermissionCallback = callback;
        pendingPermissionRequestCode = requestCode;
        requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result for another request code, or one arriving with no pending request, is ignored
        // and leaves the pending callback in place.
        if (pendingPermissionCallback == null || requestCode != pendingPermissionRequestCode) {
            return;
        }
        PermissionResultCallback callback = pendingPermissionCallback;
        // Cleared before the callback runs, so the callback can start a new request without
        // hitting the IllegalStateException.
        pendingPermissionCallback = null;
        // An empty result array, which the platform gives when the request is interrupted, counts
        // as failure.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.onPermissionResult(grantResults, allGranted ? Status.Success : Status.Failure);
    }

    protected void displayErrorDialog(String title, String message, String buttonText) {
        displayErrorDialog(title, message, buttonText, null, null);
    }

    protected void displayErrorDialog(String title, String message, String buttonText,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        getAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, onClickListener)
                .setOnCancelListener(onCancelListener)
                .show();
    }

    protected AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    protected void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }
}
