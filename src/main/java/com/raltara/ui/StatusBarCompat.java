/*
 * Makes the status bar an opaque color from a color resource and lets the given root keep its
 * content below the bar.
 */
package com.raltara.ui;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Tints the status bar and keeps the content below it.
 */
public class StatusBarCompat {
    public static void setStatusBarColorRes(Activity activity, ViewGroup root, int colorResId) {
        Window window = activity.getWindow();
        // The translucent flag must be cleared and the bar-background flag set, or the color given
        // to setStatusBarColor is not drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorResId, activity.getTheme()));
        if (root != null) {
            root.setFitsSystemWindows(true);
        }
    }
}
