package calvilia;

import com.raltara.ui.WifiStateCode;
import com.raltara.ui.view.hint.WifiWaitingAdapter;

/**
 * The waiting sign shows from a scan's start to its final result (-7, raw results, is not one).
 */
public class WifiWaitingPresenter implements WaitingPresenter, WifiListManager.ScanListener {
  private final WifiWaitingAdapter adapter;

  public WifiWaitingPresenter(WifiWaitingAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onListUpdated(int errorCode) {
    // UPDATE_SCAN_SUCCESS leaves the sign showing. Every other code ends the wait and hides it.
    if (errorCode != WifiStateCode.UPDATE_SCAN_SUCCESS) adapter.setViewGone();
  }

  @Override
  public void onScanStart() {
    adapter.setViewVisible();
  }

  @Override
  public void onWifiDisabled() {
    // Hides the sign even if no final list update arrives.
    adapter.setViewGone();
  }

  @Override
  public void onWifiEnabled() {
  }
}
