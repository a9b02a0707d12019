/*
 * Marker type for the waiting adapter's presenter; it adds nothing to Presenter.
 */
package calvilia;

public interface WaitingPresenter extends Presenter {
}
