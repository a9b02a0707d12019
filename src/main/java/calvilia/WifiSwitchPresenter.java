package calvilia;

import android.os.Handler;
import android.os.Looper;

import com.raltara.ui.view.hint.WifiSwitchAdapter;

/**
 * Keeps the Wi-Fi switch in step with the system; the adapter touches its views on the main thread.
 */
public class WifiSwitchPresenter implements Presenter, WifiListManager.ScanListener {
  private final WifiSwitchAdapter adapter;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public WifiSwitchPresenter(WifiSwitchAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onWifiEnabled() {
    // Events may come off the main thread, so the adapter call is posted to the main looper; posts
    // run in order.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        adapter.onWifiEnabled();
      }
    });
  }

  @Override
  public void onWifiDisabled() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        adapter.onWifiDisabled();
      }
    });
  }

  /**
   * Scan results do not change the switch.
   */
  @Override
  public void onListUpdated(int errorCode) {
  }

  @Override
  public void onScanStart() {
  }
}
