package calvilia;

/**
 * Implemented by WifiConnectionPresenter, whose state field holds these numbers.
 */
public interface ConnectionPresenter extends Presenter {
  /** 1 connected, 2 connecting, 3 failed, 0 none. */
  int getConnectionState();

  /** Cancels the connection and hides the bar. */
  void restore();

  /** Shows the bar again for the current connection. */
  void onResume();
}
