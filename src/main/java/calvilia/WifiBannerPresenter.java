package calvilia;

/**
 * The banner's presenter; the banner adapter does its work itself.
 */
public class WifiBannerPresenter implements BannerPresenter {
}
