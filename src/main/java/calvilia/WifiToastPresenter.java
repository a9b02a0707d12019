/*
 * Turns Wi-Fi scan-listener events into toast-adapter calls: a disable event shows the disable
 * toast, and a list update with code UPDATE_WIFI_OFF tells the adapter Wi-Fi is off, while scan
 * start and enable do nothing.
 */
package calvilia;

import com.raltara.ui.WifiStateCode;
import com.raltara.ui.view.hint.WifiToastAdapter;

/**
 * Hands Wi-Fi off to the toast adapter.
 */
public class WifiToastPresenter implements Presenter, WifiListManager.ScanListener {
  private final WifiToastAdapter adapter;

  public WifiToastPresenter(WifiToastAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onWifiDisabled() {
    adapter.showWifiDisableToast();
  }

  @Override
  public void onListUpdated(int errorCode) {
    if (errorCode == WifiStateCode.UPDATE_WIFI_OFF) adapter.onWifiOff();
  }

  @Override
  public void onScanStart() {
  }

  @Override
  public void onWifiEnabled() {
  }
}
