/*
 * Tracks the connection as 0 none, 2 connecting, 1 connected or 3 failed, together with the
 * network involved, from WifiListManager's connect callbacks, and shows the matching view of the
 * connection bar. onResume redraws the bar from that state. When idle, it instead picks up a
 * connection the system has already completed.
 */
package calvilia;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.raltara.ui.view.connectionview.WifiConnectionAdapter;

import tmsdk.commonWifi.TMSDKContext;

/**
 * Drives the connection bar from the connection events.
 */
public class WifiConnectionPresenter implements ConnectionPresenter, WifiListManager.ConnectListener {
  private final WifiConnectionAdapter adapter;
  /**
   * state and current are written by the callbacks and read by onResume and getConnectionState, so
   * both are volatile.
   */
  private volatile int state = 0;
  private volatile AccessPointInfo current;

  public WifiConnectionPresenter(WifiConnectionAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public int getConnectionState() {
    return state;
  }

  @Override
  public void restore() {
    // Cancels through WifiListManager with the network last connecting or connected; current is
    // null when idle.
    WifiListManager.getInstance().cancelConnect(current);
  }

  @Override
  public void onResume() {
    if (state == 0) {
      WifiInfo info = ((WifiManager) TMSDKContext.getApplicaionContext()
          .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
      // A network id of -1 means no saved network is active. Only a COMPLETED supplicant state
      // counts as connected, so a join still in progress leaves the bar idle.
      if (info != null && info.getNetworkId() != -1 && info.getSupplicantState() == SupplicantState.COMPLETED) {
        onConnected(WifiUtil.fromWifiInfo(info));
      }
      return;
    }
    if (state == 1) adapter.showSuccessView(toConnectionInfo(current));
    else if (state == 2) adapter.showConnectingView(toConnectionInfo(current));
    else adapter.showFailedView(toConnectionInfo(current));
  }

  @Override
  public void onConnecting(AccessPointInfo ac) {
    state = 2;
    current = ac;
    adapter.showConnectingView(toConnectionInfo(ac));
  }

  @Override
  public void onConnectResult(int errorCode, AccessPointInfo ac) {
    // Detail codes matter only while the connecting view is up; in any other state they are
    // dropped.
    if (state == 2) adapter.updateDetailState(errorCode);
  }

  @Override
  public void onConnected(AccessPointInfo ac) {
    state = 1;
    current = ac;
    adapter.showSuccessView(toConnectionInfo(ac));
  }

  @Override
  public void onConnectFailed(int errorCode) {
    // A failure with no known network has nothing to show, so the state stays unchanged.
    if (current == null) return;
    state = 3;
    adapter.showFailedView(toConnectionInfo(current));
  }

  @Override
  public void onCancelled() {
    state = 0;
    current = null;
    adapter.setViewGone();
  }

  @Override
  public void onWifiDisabled() {
    // Wi-Fi going off ends any connection, so it resets exactly like a cancel.
    onCancelled();
  }

  @Override
  public void onWifiEnabled2() {
  }

  @Override
  public void onWifiOff() {
  }

  private static WifiConnectionInfo toConnectionInfo(AccessPointInfo ac) {
    // The dBm level is mapped to five signal levels, so the bar gets 0..4.
    return new WifiConnectionInfo(ac.SSID, WifiManager.calculateSignalLevel(ac.level, 5));
  }
}
