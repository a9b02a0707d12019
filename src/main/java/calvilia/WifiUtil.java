package calvilia;

import android.net.wifi.WifiInfo;

import com.raltara.ui.WifiStateCode;

import tmsdk.bg.module.wificonnect.WifiConnectManager;

/**
 * Conversions between the system's, the connect manager's and the screen's terms.
 */
public class WifiUtil {
  /** The current connection as an AccessPointInfo, the SSID without the system's quotes. */
  public static AccessPointInfo fromWifiInfo(WifiInfo info) {
    String ssid = info.getSSID();
    // Strips one pair of surrounding quotes, so "\"home\"" becomes "home". The length > 1 test
    // keeps a lone quote from reaching substring(1, 0), which would throw.
    if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
      ssid = ssid.substring(1, ssid.length() - 1);
    }
    return new AccessPointInfo(ssid, info.getRssi());
  }

  /** A connect-manager result code as a WifiStateCode connection code. */
  public static int mapErrorCode(int code) {
    switch (code) {
      case WifiConnectManager.ERROR_TIMEOUT:
        return WifiStateCode.TIME_OUT;
      case WifiConnectManager.ERROR_CONFIG:
        return WifiStateCode.CONFIG_ERROR;
      default:
        // Every code not listed above, including any unknown one, maps to UNKNOWN_ERROR.
        return WifiStateCode.UNKNOWN_ERROR;
    }
  }
}
