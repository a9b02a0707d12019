/*
 * Marker type for the banner's presenter; it adds nothing to Presenter.
 */
package calvilia;

public interface BannerPresenter extends Presenter {
}
