/*
 * Runs one of two callbacks depending on whether a runtime permission is held. A
 * RuntimePermissionActor does the checks and shows the dialog, and a SharedPreferences flag limits
 * the explanation to one showing per permission. checkAndRun starts the flow. When the
 * explanation's OK button triggers a system request, the Activity must pass its
 * onRequestPermissionsResult call to this class so the matching callback runs.
 */
package com.xiaomi.passport.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.xiaomi.passport.api.AppContextHolder;

public class RuntimePermissionHelper {
    private final Runnable runnableIfGranted;
    private final Runnable runnableIfDenied;

    private final RuntimePermissionActor actor;
    private final ExplainRecorder recorder;

    /**
     * The explained flag is written right after the dialog is shown, before the user answers. A
     * later call while the permission is still missing therefore goes straight to onDenied, with
     * no dialog and no request.
     */
    public void checkAndRun() {
        // 已授权，不需要显式说明，直接运行;
        if (actor().checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
            onGranted();
        } else if (recorder().isExplained()) {
            // 未授权，但已经显式说明过
            onDenied();
        } else {
            // 未授权且需要显式说明
            actor().explainPermission(runnableIfDenied);
            recorder().markExplained();
        }
    }

    /**
     * Returns true only when requestCode matches the actor's, so the caller can tell the result
     * was handled here. Only grantResults[0] is read, and an empty array counts as denied.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean res = false;
        if (actor().requestCode == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onGranted();
            }
            else {
                onDenied();
            }
            res = true;
        }

        return res;
    }

    RuntimePermissionActor actor() {
        return actor;
    }

    ExplainRecorder recorder() {
        return recorder;
    }

    void onGranted() {
        if (runnableIfGranted != null) {
            runnableIfGranted.run();
        }
    }

    void onDenied() {
        if (runnableIfDenied != null) {
            runnableIfDenied.run();
        }
    }

    private RuntimePermissionHelper(Builder builder) {
        runnableIfGranted = builder.runnableIfGranted;
        runnableIfDenied = builder.runnableIfDenied;
        actor = builder.actor;
        // The flag key is taken from actor.permission, so the builder must be given an actor, and
        // actors with the same permission share one flag.
        recorder = new ExplainRecorder(actor.permission);
    }

    public static final class Builder {
        private Runnable runnableIfGranted;
        private Runnable runnableIfDenied;
        private RuntimePermissionActor actor;

        public Builder runnableIfGranted(Runnable val) {
            runnableIfGranted = val;
            return this;
        }

        public Builder runnableIfDenied(Runnable val) {
            runnableIfDenied = val;
            return this;
        }

        public Builder actor(RuntimePermissionActor val) {
            actor = val;
            return this;
        }

        public RuntimePermissionHelper build() {
            return new RuntimePermissionHelper(this);
        }
    }

    static class ExplainRecorder {
        private final String explainedKey;

        ExplainRecorder(String permission) {
            // For example, android.permission.CAMERA gives the key
            // explained_android.permission.CAMERA, and a null permission gives explained_null.
            explainedKey = String.format("explained_%s", permission);
        }

        SharedPreferences getPreferences() {
            return AppContextHolder.getContext().getSharedPreferences("PassportRuntimePermission", Context.MODE_PRIVATE);
        }

        void markExplained() {
            // commit() writes synchronously, so the flag is stored before checkAndRun returns.
            getPreferences().edit().putBoolean(explainedKey, true).commit();
        }

        boolean isExplained() {
            return getPreferences().getBoolean(explainedKey, false);
        }
    }
}
