package com.xiaomi.mimobile.noti;

import android.app.Activity;
import android.os.Bundle;

/**
 * Entry from outside (the free-WiFi notification): keeps where the app was opened from and opens
 * the target screen.
 */
public class RouterActivity extends Activity {
    public static final String TARGET_FREE_WIFI = "FreeWifi";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String launchFrom = getIntent().getStringExtra(NotiConstants.KEY_LAUNCH_FROM);
        if (launchFrom != null) {
            // Only a non-null source overwrites the stored one.
            UserPreferenceManager.setLaunchFrom(this, launchFrom);
        }
        if (TARGET_FREE_WIFI.equals(getIntent().getStringExtra(NotiConstants.KEY_TARGET))) {
            // The WiFi screen, after the user's consent.
            WrapperActivity.start(this);
        }
        // Always finishes, because it has no screen, and an unknown target just closes.
        finish();
    }
}
