package com.norlalin.mimobile.noti.permission.util.lib.callback;

/**
 * Result of a permission request: all granted, denied, denied with "don't ask again", or failed.
 */
public interface PermissionCallback {

    void onGranted();

    void onDenied(String... permissions);

    /**
     * Reported instead of onDenied when any permission can no longer be asked for.
     */
    void onNeverAskAgain(String... permissions);

    void onFailed(String... permissions);
}
