package calvilia;

import android.net.wifi.ScanResult;

import tmsdk.bg.module.wificonnect.AccessPoint;

/**
 * One raw scan result; WifiListCache keeps lists of these as the scan list.
 */
public class ScanWifiItem extends AccessPoint {
  /**
   * This subclass is what WifiListCache.updateList uses to recognise a scan list.
   */
  public ScanWifiItem(ScanResult result) {
    ssid = result.SSID;
    capabilities = result.capabilities;
    level = result.level;
  }
}
