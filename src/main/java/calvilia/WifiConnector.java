package calvilia;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import tmsdk.commonWifi.TMSDKContext;

/**
 * Saved networks and connections on Android's WifiManager.
 */
public class WifiConnector {
  private static final WifiConnector instance = new WifiConnector();

  public static WifiConnector getInstance() {
    return instance;
  }

  /** True while the device is joining this SSID (associated, authenticating, handshaking). */
  public static boolean isConnecting(String ssid) {
    WifiInfo info = wifiManager().getConnectionInfo();
    // WifiInfo.getSSID returns a UTF-8 name in double quotes, so the name is quoted before
    // comparing.
    if (info == null || !quote(ssid).equals(info.getSSID())) return false;
    SupplicantState state = info.getSupplicantState();
    return state == SupplicantState.ASSOCIATING || state == SupplicantState.ASSOCIATED
        || state == SupplicantState.AUTHENTICATING || state == SupplicantState.FOUR_WAY_HANDSHAKE
        || state == SupplicantState.GROUP_HANDSHAKE;
  }

  public boolean canScan() {
    // With "scan always available" on, scans work while Wi-Fi itself is off.
    return wifiManager().isWifiEnabled() || isScanAlwaysAvailable();
  }

  public boolean isScanAlwaysAvailable() {
    return wifiManager().isScanAlwaysAvailable();
  }

  /** Saves a WPA network with this password and joins it; the only security given is "unknown". */
  public void connect(String ssid, String pwd, String security) {
    WifiManager wifiManager = wifiManager();
    WifiConfiguration config = new WifiConfiguration();
    config.SSID = quote(ssid);
    // Always configured as WPA-PSK; the security argument is not read.
    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
    config.preSharedKey = quote(pwd);
    // addNetwork returns -1 on failure, and then nothing is enabled.
    int id = wifiManager.addNetwork(config);
    if (id >= 0) enableNetwork(id);
  }

  /** Disables and forgets the saved networks of this SSID, so the next attempt starts afresh. */
  public void disableNetwork(String ssid) {
    WifiManager wifiManager = wifiManager();
    int id;
    // Loops because several saved entries can share one SSID; getNetworkId finds the first each
    // time.
    while ((id = getNetworkId(ssid)) >= 0) {
      wifiManager.disableNetwork(id);
      // Stops when removal fails, else the same id would be found again without end.
      if (!wifiManager.removeNetwork(id)) break;
    }
  }

  public void disconnectCurrent() {
    wifiManager().disconnect();
  }

  public void enableNetwork(int networkId) {
    WifiManager wifiManager = wifiManager();
    // true disables the other saved networks so the device joins this one; reconnect then starts
    // the attempt.
    wifiManager.enableNetwork(networkId, true);
    wifiManager.reconnect();
  }

  /** The id of the saved network with this SSID, -1 when there is none. */
  public int getNetworkId(String ssid) {
    List<WifiConfiguration> configs = null;
    // A SecurityException leaves configs null, so the result is -1 as if nothing were saved.
    try {
      configs = wifiManager().getConfiguredNetworks();
    } catch (SecurityException e) {
    }
    if (configs != null) {
      for (WifiConfiguration config : configs) {
        if (quote(ssid).equals(config.SSID)) return config.networkId;
      }
    }
    return -1;
  }

  private static String quote(String s) {
    // Saved and current SSIDs carry double quotes: Home becomes "Home".
    return "\"" + s + "\"";
  }

  private static WifiManager wifiManager() {
    return (WifiManager) TMSDKContext.getApplicaionContext().getSystemService(Context.WIFI_SERVICE);
  }
}
