package calvilia;

/**
 * A network row; level is the signal level 0..4 of the icon.
 */
public class WifiItemModel extends WifiBaseModel {
  /**
   * A banner row has no SSID and is skipped on click.
   */
  public boolean isBanner;
  public String SSID;
  public int quality;
  public String description = "";
  public int level;
  public int score;
  public int latency;
}
