package com.norlalin.mimobile.noti.utils;

import android.content.Context;

/**
 * dp to pixels on the device's density (three names, one conversion).
 */
public class DensityUtil {

    public static int dip2px(Context context, int dp) {
        // Adding 0.5f rounds to the nearest pixel. For example, 10 dp at density 2.75 is 27.5 +
        // 0.5, giving 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, int dp) {
        return dip2px(context, dp);
    }

    public static int dpToPx(Context context, int dp) {
        return dip2px(context, dp);
    }
}
