package calvilia;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import tmsdk.commonWifi.TMSDKContext;

/**
 * Wi-Fi scan results need the Wi-Fi and the location permissions.
 */
public class PermissionUtil {
  private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_WIFI_STATE,
      Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION};

  public static boolean hasPermission() {
    Context context = TMSDKContext.getApplicaionContext();
    for (String permission : PERMISSIONS) {
      if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
    }
    return true;
  }
}
