/*
 * Checks and requests runtime permissions through the support library, requesting only those not
 * yet granted. The result arrives later in the activity's permission callback, tagged with the
 * request code.
 */
package com.xiaomi.mimobile.noti;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限工具类
 */
public class PermissionUtil {
    /**
     * Used by requestPermissions. The activity's result callback receives this value back to match
     * the response.
     */
    public static final int REQUEST_CODE = 0;
    public static final String[] WIFI_LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermission(Context context, String permission) {
        int result = ContextCompat.checkSelfPermission(context, permission);
        // True only for PERMISSION_GRANTED. A denied permission gives false.
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(Activity activity, String[] permissions) {
        requestPermissionsIfNeeded(activity, permissions, REQUEST_CODE);
    }

    /**
     * Granted permissions are filtered out first. If all are granted, nothing is requested and no
     * dialog appears. Example: with the two WiFi permissions granted, the request array holds only
     * the two location permissions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissionsIfNeeded(Activity activity, String[] permissions, int requestCode) {
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                permissionsToRequest.add(permission);
            }
        }
        if (permissionsToRequest.size() > 0) {
            Log.i("RuntimePermissionsUtil", "requestPermissions");
            ActivityCompat.requestPermissions(
                    activity,
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowPermissionRationale(Activity activity, String permission) {
        // Delegates to the support library. The result is true when the system suggests explaining
        // the permission before asking again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
