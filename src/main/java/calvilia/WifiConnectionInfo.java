package calvilia;

/**
 * What the connection bar shows: the network's name and its signal level 0..4.
 */
public class WifiConnectionInfo {
  public String SSID;
  public int level;

  /**
   * level must already be bucketed, e.g. by calculateSignalLevel(level, 5).
   */
  public WifiConnectionInfo(String ssid, int level) {
    SSID = ssid;
    this.level = level;
  }
}
