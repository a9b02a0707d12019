/*
 * Runs one scan, hands the raw results to a fresh WifiConnectManager for its free check, and
 * reports a code or a count to the caller's listener. start checks permission and whether scanning
 * is possible. It then waits for the system's scan-results broadcast before check reads the
 * results. If the scan cannot be started, check reads whatever results the system already holds.
 */
package calvilia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.raltara.ui.TMSDKWifiManager;
import com.raltara.ui.WifiStateCode;

import java.util.ArrayList;
import java.util.List;

import tmsdk.bg.module.wificonnect.AccessPoint;
import tmsdk.bg.module.wificonnect.WifiConnectCallback;
import tmsdk.bg.module.wificonnect.WifiConnectManager;
import tmsdk.commonWifi.TMSDKContext;

/**
 * One scan and one free check, apart from the periodic updates of WifiListManager. The listener's
 * onWifiListCheckFinish gets the number of free networks within the thresholds, -1 when the scan
 * has none, or -3 (no permission), -4 (Wi-Fi off), -6 (empty scan).
 */
public class FreeWifiCheckTask {
  public void start(final TMSDKWifiManager.TMSDKWifiResultListener listener) {
    final Context context = TMSDKContext.getApplicaionContext();
    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    // Scan results need these permissions, so the listener is answered here without a scan.
    if (!PermissionUtil.hasPermission()) {
      listener.onWifiListCheckFinish(WifiStateCode.UPDATE_NO_PERMISSION);
      return;
    }
    if (!WifiConnector.getInstance().canScan()) {
      listener.onWifiListCheckFinish(WifiStateCode.UPDATE_WIFI_OFF);
      return;
    }
    // The receiver removes itself on its first broadcast, so a later scan by anyone else does not
    // start a second check.
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        context.unregisterReceiver(this);
        check(wifiManager, listener);
      }
    };
    context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    // When startScan refuses, no broadcast will come, so the receiver is dropped and the results
    // of an earlier scan are checked at once.
    if (!wifiManager.startScan()) {
      context.unregisterReceiver(receiver);
      check(wifiManager, listener);
    }
  }

  private void check(WifiManager wifiManager, final TMSDKWifiManager.TMSDKWifiResultListener listener) {
    List<ScanResult> results = wifiManager.getScanResults();
    if (results == null || results.isEmpty()) {
      listener.onWifiListCheckFinish(WifiStateCode.UPDATE_SCAN_FAIL);
      return;
    }
    List<AccessPoint> scan = new ArrayList<AccessPoint>();
    for (ScanResult result : results) scan.add(new ScanWifiItem(result));
    WifiConnectManager manager = new WifiConnectManager();
    manager.setCallback(new WifiConnectCallback() {
      @Override
      public void onFreeWifiChecked(int code, List<AccessPoint> freeList) {
        // Filtering removes the networks outside the signal thresholds from freeList itself. For
        // example, three free networks with one below the range report 2, and a non-empty list
        // that filters down to nothing reports 0. An empty freeList reports UPDATE_SUCCESS_NO_FREE
        // instead.
        listener.onWifiListCheckFinish(freeList.isEmpty() ? WifiStateCode.UPDATE_SUCCESS_NO_FREE : WifiFilter.filter(freeList).size());
      }

      @Override
      public void onConnectFinished(int code, AccessPoint accessPoint) {
      }
    });
    // A non-zero return means the check did not start, and it is reported as Wi-Fi off.
    if (manager.checkFreeWifi(scan) != 0) listener.onWifiListCheckFinish(WifiStateCode.UPDATE_WIFI_OFF);
  }
}
