/*
 * Presenter of the no-Wi-Fi hint, which can ask for a fresh scan.
 */
package calvilia;

public interface NoWifiPresenter extends Presenter {
  /** Scans now. */
  void refresh();
}
