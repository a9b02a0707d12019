package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.xiaomi.passport.api.PassportApi;

/**
 * Opens the passport's password recovery page.
 */
public class GetBackPasswordExecutor {
    /**
     * Recovery page under the passport account host.
     */
    private static final String FORGET_PASSWORD_URL = PassportApi.ACCOUNT_HOST + "/pass/forgetPassword";

    public static void execute(Activity activity) {
        try {
            // Opened in whatever app handles the view intent. When none does, the click does
            // nothing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FORGET_PASSWORD_URL)));
        } catch (ActivityNotFoundException e) {
            // no browser on the device: the link cannot be opened
        }
    }

    /**
     * Nothing of the recovery runs in this app, so there is nothing to stop.
     */
    public static void stopIfNeeded() {
    }
}
