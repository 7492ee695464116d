/*
 * Receives each outcome of a runtime permission request.
 */
package app.permission;

public interface PermissionCallback {
    void onFinish();

    void onGranted();

    void onDenied(String permission);

    void onClose();
}
