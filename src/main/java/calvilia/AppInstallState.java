package calvilia;

import android.content.Context;
import android.content.pm.PackageManager;

import tmsdk.commonWifi.TMSDKContext;

/**
 * Where the Wi-Fi manager app stands on this device: 0 not downloaded, 1 downloaded, 2 installed.
 * 1 would need a download that this app never makes itself (the market does it), so the state is
 * 2 when the package is installed, else 0.
 */
public class AppInstallState {
  static final String PACKAGE = "com.tencent.wifimanager";

  /**
   * Asks the package manager on every call, so installs and removals made meanwhile show at once.
   */
  public static int getState() {
    Context context = TMSDKContext.getApplicaionContext();
    try {
      // The returned info is not used; only whether the lookup throws matters.
      context.getPackageManager().getPackageInfo(PACKAGE, 0);
      return 2;
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }
}
