package calvilia;

import com.raltara.ui.view.hint.WifiBannerAdapter;

/**
 * The banner's presenter; the banner adapter does its work itself.
 */
public class WifiBannerPresenter implements BannerPresenter {
  private final WifiBannerAdapter adapter;

  public WifiBannerPresenter(WifiBannerAdapter adapter) {
    this.adapter = adapter;
  }
}
