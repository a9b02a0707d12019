/*
 * Wraps one request in a check for READ_PHONE_STATE. The builder collects the request code, the
 * activity and the runnable, and the constructor turns them into a permission actor with an
 * explaining dialog, plus a helper that runs the request. The caller calls run to start, and
 * passes the activity's permission results to onRequestPermissionsResult.
 */
package com.xiaomi.passport.utils;

import android.Manifest;
import android.app.Activity;

import com.xiaomi.passport.R;

/**
 * Runs a request once the phone-state permission (the device id) has been asked for; without the
 * permission the request still runs, with the installation's own id.
 */
public class DeviceIdRunnableWrapper {
    private final RuntimePermissionHelper mHelper;

    private DeviceIdRunnableWrapper(Builder builder) {
        // The actor carries the permission, the request code, and the title, message and button
        // texts of the dialog that explains the request.
        RuntimePermissionActor actor = new RuntimePermissionActor.Builder()
                .requestedPermission(Manifest.permission.READ_PHONE_STATE)
                .requestCode(builder.requestCode)
                .activity(builder.activity)
                .explainDialogTitle(R.string.passport_device_id_permission_title)
                .explainDialogMessage(R.string.passport_device_id_permission_message)
                .explainDialogOkText(android.R.string.ok)
                .explainDialogCancelText(android.R.string.cancel)
                .build();
        // The same runnable is given for both outcomes, so denying the permission does not stop
        // the request.
        mHelper = new RuntimePermissionHelper.Builder()
                .actor(actor)
                .runnableIfGranted(builder.runnable)
                .runnableIfDenied(builder.runnable)
                .build();
    }

    public void run() {
        mHelper.checkAndRun();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static class Builder {
        /**
         * Builder fields that are never set stay 0 or null and go into the actor as they are.
         */
        private int requestCode;
        private Runnable runnable;
        private Activity activity;

        public Builder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder runnable(Runnable runnable) {
            this.runnable = runnable;
            return this;
        }

        public Builder activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public DeviceIdRunnableWrapper build() {
            return new DeviceIdRunnableWrapper(this);
        }
    }
}
