/*
 * Wraps one runtime permission request for an Activity: it checks whether the permission, or an
 * optional privileged alternative, is already granted, shows an explanation dialog that cannot be
 * cancelled, and makes the system request when the user accepts. Instances are created only
 * through the nested Builder, whose fields are copied into final fields. The dialog's OK button
 * calls requestPermission, so the system's answer reaches the Activity's
 * onRequestPermissionsResult under requestCode. The Cancel button runs an action supplied by the
 * caller instead.
 */
package com.xiaomi.passport.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.xiaomi.passport.ui.SimpleDialogFragment;

public class RuntimePermissionActor {

    /**
     * This is the permission that is requested from the system and queried for a rationale;
     * permissionPrivileged is only checked, never requested.
     */
    public final String permission;
    public final String permissionPrivileged;
    private final Activity activity;
    public final int requestCode;

    /**
     * String resource ids for the explanation dialog, resolved through activity.getString or
     * passed to the dialog buttons, so each should name an existing string resource.
     */
    private final int explainDialogTitle;
    private final int explainDialogMessage;
    private final int explainDialogOkText;
    private final int explainDialogCancelText;

    /**
     * Only `permission` is requested, and the outcome arrives later in the Activity under
     * requestCode, not as a return value.
     */
    void requestPermission() {
        ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
    }

    /**
     * Yields GRANTED if either permission is held, checking the privileged one first: a granted
     * privileged permission returns at once without checking `permission`; a denied or empty one
     * falls through to `permission`; if both strings are empty the result stays PERMISSION_DENIED.
     */
    int checkSelfPermission() {
        int res = PackageManager.PERMISSION_DENIED;
        if (!TextUtils.isEmpty(permissionPrivileged)) {
             res = checkSelfSinglePermission(permissionPrivileged);
        }

        if (res != PackageManager.PERMISSION_GRANTED && !TextUtils.isEmpty(permission)) {
            res = checkSelfSinglePermission(permission);
        }

        return res;

    }

    int checkSelfSinglePermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }

    boolean shouldShowRequestPermissionRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * The dialog is shown through the Activity's fragment manager, and cancelAction is run only
     * when it is non-null. The posted setCancelable(false) means back presses or outside touches
     * cannot dismiss the dialog, so the user must pick one of the two buttons.
     */
    void explainPermission(final Runnable cancelAction) {
        final SimpleDialogFragment dialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
                .setTitle(activity.getString(explainDialogTitle))
                .setMessage(activity.getString(explainDialogMessage))
                .create();
        dialog.setPositiveButton(explainDialogOkText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission();
            }
        });
        dialog.setNegativeButton(explainDialogCancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
        dialog.show(activity.getFragmentManager(), "explainPermission");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // posted so the dialog exists once the fragment has been shown
                dialog.getDialog().setCancelable(false);
            }
        });
    }

    private RuntimePermissionActor(Builder builder) {
        permission = builder.requestedPermission;
        permissionPrivileged = builder.requestedPermissionPrivileged;
        requestCode = builder.requestCode;
        activity = builder.activity;

        explainDialogTitle = builder.explainDialogTitle;
        explainDialogMessage = builder.explainDialogMessage;
        explainDialogOkText = builder.explainDialogOkText;
        explainDialogCancelText = builder.explainDialogCancelText;
    }

    /**
     * Each setter returns the builder for chaining; unset fields keep null or 0, and build()
     * checks nothing.
     */
    public static final class Builder {
        private String requestedPermission;
        private String requestedPermissionPrivileged;
        private int requestCode;
        private Activity activity;

        private int explainDialogTitle;
        private int explainDialogMessage;
        private int explainDialogOkText;
        private int explainDialogCancelText;

        public Builder requestedPermission(String val) {
            requestedPermission = val;
            return this;
        }

        public Builder requestedPermissionPrivileged(String val) {
            requestedPermissionPrivileged = val;
            return this;
        }

        public Builder requestCode(int val) {
            requestCode = val;
            return this;
        }

        public Builder activity(Activity val) {
            activity = val;
            return this;
        }

        public Builder explainDialogTitle(int val) {
            explainDialogTitle = val;
            return this;
        }

        public Builder explainDialogMessage(int val) {
            explainDialogMessage = val;
            return this;
        }

        public Builder explainDialogOkText(int val) {
            explainDialogOkText = val;
            return this;
        }

        public Builder explainDialogCancelText(int val) {
            explainDialogCancelText = val;
            return this;
        }

        public RuntimePermissionActor build() {
            return new RuntimePermissionActor(this);
        }
    }
}
