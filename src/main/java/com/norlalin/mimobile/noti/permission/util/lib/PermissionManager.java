/*
 * Process-wide singleton that asks for Android runtime permissions for an activity. A request
 * stores the activity and one of two callback styles, drops the permissions already granted, and
 * either reports success at once or starts HelpActivity with the missing ones and REQUEST_CODE.
 * The outcome must arrive at onRequestPermissionsResult, which splits refusals into those that can
 * be asked again and those the system will no longer prompt for, and routes them to whichever
 * callback is set.
 */
package com.norlalin.mimobile.noti.permission.util.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.norlalin.mimobile.noti.permission.util.lib.a.PermissionRequestCallback;
import com.norlalin.mimobile.noti.permission.util.lib.callback.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks permissions and, for the missing ones, asks through HelpActivity, whose result comes back
 * in onRequestPermissionsResult. One request is pending at a time.
 */
public class PermissionManager {

    /**
     * Sent to HelpActivity in the extras; results carrying any other code are ignored.
     */
    static final int REQUEST_CODE = 42;
    private static final PermissionManager INSTANCE = new PermissionManager();

    /**
     * Set on each request and used when the result arrives to ask whether a rationale may be
     * shown; while null, results are dropped.
     */
    private Activity activity;
    private PermissionRequestCallback requestCallback;
    private PermissionCallback permissionCallback;

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    public void request(Activity activity, String[] permissions, PermissionRequestCallback callback) {
        // Clearing the other callback keeps one style active, so granted() and the result handler
        // call only this one.
        this.permissionCallback = null;
        this.requestCallback = callback;
        request(activity, permissions);
    }

    public void request(Activity activity, String[] permissions, PermissionCallback callback) {
        this.requestCallback = null;
        this.permissionCallback = callback;
        request(activity, permissions);
    }

    private void request(Activity activity, String[] permissions) {
        this.activity = activity;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            granted();
            return;
        }
        String[] ask = missing.toArray(new String[0]);
        // onRequest exists only in the request-callback style and fires before the prompt, with
        // just the missing permissions.
        if (requestCallback != null) {
            requestCallback.onRequest(ask);
        }
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.putExtra("permissions", ask);
        intent.putExtra("requestCode", REQUEST_CODE);
        activity.startActivity(intent);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || activity == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        List<String> neverAsk = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A refused entry, or one with no grant value because grantResults is shorter, falls
            // through to the refusal checks.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            // After a refusal the system offers a rationale only while the user can still be
            // asked, so false here means further prompts will not be shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                denied.add(permissions[i]);
            } else {
                neverAsk.add(permissions[i]);
            }
        }
        // An empty permissions array, as when the prompt is interrupted, is not success: it falls
        // to the last branch and reports an empty denied list.
        if (permissions.length > 0 && denied.isEmpty() && neverAsk.isEmpty()) {
            granted();
        } else if (!neverAsk.isEmpty()) {
            String[] list = neverAsk.toArray(new String[0]);
            if (requestCallback != null) {
                requestCallback.onRationale(list);
            } else if (permissionCallback != null) {
                permissionCallback.onNeverAskAgain(list);
            }
        } else {
            String[] list = denied.toArray(new String[0]);
            if (requestCallback != null) {
                requestCallback.onDenied(list);
            } else if (permissionCallback != null) {
                // The interface style gets both onDenied and onFailed with the same list.
                permissionCallback.onDenied(list);
                permissionCallback.onFailed(list);
            }
        }
    }

    /**
     * Success for whichever style is set: onStart for request callbacks, onGranted for the
     * interface.
     */
    private void granted() {
        if (requestCallback != null) {
            requestCallback.onStart();
        } else if (permissionCallback != null) {
            permissionCallback.onGranted();
        }
    }
}
