package calvilia;

/**
 * The part of the Wi-Fi screen behind one adapter (PresenterFactory builds them).
 */
public interface Presenter {
}
