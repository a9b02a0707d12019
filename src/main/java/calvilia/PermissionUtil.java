package calvilia;

import android.content.Context;

import tmsdk.commonWifi.TMSDKContext;

/**
 * Wi-Fi scan results need the Wi-Fi and the location permissions.
 */
public class PermissionUtil {
  public static boolean hasPermission() {
    Context context = TMSDKContext.getApplicaionContext();
    // Every listed permission must be granted; the first missing one returns false.
    for (String permission : com.xiaomi.mimobile.noti.PermissionUtil.WIFI_LOCATION_PERMISSIONS) {
      if (!com.xiaomi.mimobile.noti.PermissionUtil.hasPermission(context, permission)) return false;
    }
    return true;
  }
}
