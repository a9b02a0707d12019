package calvilia;

/**
 * Set by TMSDKWifiManager.setThresholds: with isForeign, the filtered scan list is also kept in
 * the other list of WifiListCache.
 */
public class WifiConfig {
  /**
   * False until the host sets it.
   */
  public static boolean isForeign = false;
}
