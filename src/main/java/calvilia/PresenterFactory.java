/*
 * Maps an AdapterFactory type number to a new presenter bound to that adapter, casting the adapter
 * to the class the presenter expects.
 */
package calvilia;

import com.raltara.ui.view.AdapterFactory;
import com.raltara.ui.view.IAdapter;
import com.raltara.ui.view.connectionview.WifiConnectionAdapter;
import com.raltara.ui.view.hint.WifiNoneAdapter;
import com.raltara.ui.view.hint.WifiSwitchAdapter;
import com.raltara.ui.view.hint.WifiToastAdapter;
import com.raltara.ui.view.hint.WifiWaitingAdapter;
import com.raltara.ui.view.listview.WifiPinnedHeaderAdapter;

/**
 * Builds the presenter of each adapter type (the AdapterFactory numbers).
 */
public class PresenterFactory {
  /**
   * The adapter must be of the class matching type, or the cast throws ClassCastException. Unknown
   * types return null, so callers must handle a missing presenter.
   */
  public Presenter createPresenter(int type, IAdapter adapter) {
    switch (type) {
      case AdapterFactory.CONNECTION:
        return new WifiConnectionPresenter((WifiConnectionAdapter) adapter);
      case AdapterFactory.LIST:
        return new WifiPinnedHeaderPresenter((WifiPinnedHeaderAdapter) adapter);
      case AdapterFactory.NO_WIFI:
        return new WifiNonePresenter((WifiNoneAdapter) adapter);
      case AdapterFactory.WAITING:
        return new WifiWaitingPresenter((WifiWaitingAdapter) adapter);
      case AdapterFactory.BANNER:
        // The banner presenter keeps no adapter, so the one passed is ignored.
        return new WifiBannerPresenter();
      case AdapterFactory.TOAST:
        return new WifiToastPresenter((WifiToastAdapter) adapter);
      case AdapterFactory.SWITCH:
        return new WifiSwitchPresenter((WifiSwitchAdapter) adapter);
      default:
        return null;
    }
  }
}
