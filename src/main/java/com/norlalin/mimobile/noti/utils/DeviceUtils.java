package com.norlalin.mimobile.noti.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version code, sent to the back end as versionNo.
 */
public class DeviceUtils {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the lookup of the app's own package fails.
            return 0;
        }
    }
}
