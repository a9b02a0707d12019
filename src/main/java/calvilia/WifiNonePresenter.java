/*
 * Chooses which hint, if any, replaces the list after each scan update and on each Wi-Fi state
 * change.
 */
package calvilia;

import com.raltara.ui.WifiStateCode;
import com.raltara.ui.view.hint.WifiNoneAdapter;

/**
 * The hint shown instead of the list: no permission, Wi-Fi off, or no network found.
 */
public class WifiNonePresenter implements NoWifiPresenter, WifiListManager.ScanListener {
  private final WifiNoneAdapter adapter;

  public WifiNonePresenter(WifiNoneAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void refresh() {
    WifiListManager.getInstance().startUpdate(true);
  }

  @Override
  public void onListUpdated(int errorCode) {
    // A positive code, scan success, or code 0 with a non-empty scan list means there is something
    // to list, so the hint hides.
    if (errorCode > 0 || errorCode == WifiStateCode.UPDATE_SCAN_SUCCESS || (errorCode == 0 && !WifiListCache.getScanList().isEmpty())) {
      adapter.setViewGone();
      return;
    }
    // For example, code 0 with an empty scan list falls through to onNoData and shows the hint.
    // Any code not named here returns early and leaves the hint as it was.
    if (errorCode == WifiStateCode.UPDATE_NO_PERMISSION) adapter.onNoPermission();
    else if (errorCode == WifiStateCode.UPDATE_WIFI_OFF) adapter.onNoWifi();
    else if (errorCode == 0 || errorCode == WifiStateCode.UPDATE_NO_POSITION || errorCode == WifiStateCode.UPDATE_SCAN_FAIL) adapter.onNoData();
    else return;
    adapter.setViewVisible();
  }

  @Override
  public void onScanStart() {
  }

  @Override
  public void onWifiDisabled() {
    adapter.onNoWifi();
    adapter.setViewVisible();
  }

  @Override
  public void onWifiEnabled() {
    adapter.setViewGone();
  }
}
