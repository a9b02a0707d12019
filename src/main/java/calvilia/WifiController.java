/*
 * Singleton that reads and sets the Wi-Fi radio state through the system WifiManager.
 */
package calvilia;

import android.content.Context;
import android.net.wifi.WifiManager;

import tmsdk.commonWifi.TMSDKContext;

/**
 * Turns Wi-Fi on and off for the none hint and the switch.
 */
public class WifiController {
  private static final WifiController instance = new WifiController();

  public static WifiController getInstance() {
    return instance;
  }

  public boolean isWifiEnabled() {
    return wifiManager().isWifiEnabled();
  }

  public void setWifiEnabled(boolean enabled) {
    wifiManager().setWifiEnabled(enabled);
  }

  /**
   * Looked up on every call from the SDK's application context; nothing is cached.
   */
  private static WifiManager wifiManager() {
    return (WifiManager) TMSDKContext.getApplicaionContext().getSystemService(Context.WIFI_SERVICE);
  }
}
