/*
 * Measures the status bar height from the platform dimension and the action bar height from the
 * activity's theme, once, at construction. It then adds them into the top inset that content needs
 * to clear.
 */
package com.xiaomi.passport.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * The sizes of the system bars a translucent status bar lets the content run under.
 */
public class SystemBarTintManager {
    private final SystemBarConfig mConfig;

    public SystemBarTintManager(Activity activity) {
        mConfig = new SystemBarConfig(activity);
    }

    public SystemBarConfig getConfig() {
        return mConfig;
    }

    public static class SystemBarConfig {
        private final int mStatusBarHeight;
        private final int mActionBarHeight;

        SystemBarConfig(Activity activity) {
            Resources res = activity.getResources();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            // If there is no such resource, the height is 0.
            mStatusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
            TypedValue tv = new TypedValue();
            // If the theme has no actionBarSize, the action bar counts as 0.
            mActionBarHeight = activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
                    ? TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics()) : 0;
        }

        public int getPixelInsetTop(boolean withActionBar) {
            // For example, a 72 px status bar and a 168 px action bar give 240 with the action bar
            // and 72 without.
            return mStatusBarHeight + (withActionBar ? mActionBarHeight : 0);
        }
    }
}
