package com.xiaomi.sdk.support;

import android.app.Activity;
import android.content.Intent;

/**
 * Refuses a launch whose intent cannot be read: extras from another app's classes, or a
 * malformed bundle, would crash the screen later.
 */
public class LaunchChecker {

    public boolean check(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return false;
        }
        // Reading a key makes the extras unparcel; a malformed bundle or an unknown class throws
        // there, and the launch is refused.
        try {
            intent.getExtras();
            intent.hasExtra("");
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
