/*
 * Each public method bumps one counter through count, keyed by the method and its argument. For
 * example, reportAction(5) adds to "action_5" and onFailed(-2) adds to "connect_fail_-2".
 * saveActionData and reportAction bump the same key, and the AccessPoint arguments do not affect
 * any key.
 */
package calvilia;

import android.content.Context;
import android.content.SharedPreferences;

import tmsdk.bg.module.wificonnect.AccessPoint;
import tmsdk.commonWifi.TMSDKContext;

/**
 * Records the action codes and connection events of the Wi-Fi screen locally: one counter per
 * code or event in the preferences file "tmsdk_wifi_report". Nothing is recorded before
 * TMSDKContext.init.
 */
public class WifiReporter {
  private static final String PREFS = "tmsdk_wifi_report";

  public static void saveActionData(int action) {
    count("action_" + action);
  }

  public static void reportAction(int action) {
    count("action_" + action);
  }

  public static void reportListAction(int action) {
    count("list_" + action);
  }

  public static void onConnectStart(AccessPoint ap) {
    count("connect_start");
  }

  public static void onConnectStateChanged(AccessPoint ap) {
    count("connect_state");
  }

  public static void onConnectSuccess(AccessPoint ap) {
    count("connect_success");
  }

  public static void onFailed(int errorCode) {
    count("connect_fail_" + errorCode);
  }

  public static void onCancel() {
    count("connect_cancel");
  }

  public static void onWifiDisabled() {
    count("wifi_disabled");
  }

  public static void onStop() {
    count("stop");
  }

  private static void count(String key) {
    Context context = TMSDKContext.getApplicaionContext();
    if (context == null) return;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Reading and writing are two separate steps. apply writes to disk in the background, while
    // the new value is visible in memory at once.
    prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
  }
}
