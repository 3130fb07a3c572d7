/*
 * Receives BaseActivity's permission outcome: a grant result per permission and overall Success or
 * Failure.
 */
package valmeMex.valmeMex.generic;

public interface PermissionResultCallback {
    void onPermissionResult(int[] grantResults, Status status);
}
