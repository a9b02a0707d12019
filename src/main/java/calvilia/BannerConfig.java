package calvilia;

/**
 * Set by TMSDKWifiManager.setAlwaysHideBanner; read only where BuildConfig.ALLOW_ALWAYS_HIDE_BANNER.
 */
public class BannerConfig {
  /**
   * False until the host sets it.
   */
  private static boolean alwaysHideBanner = false;

  public static void setAlwaysHideBanner(boolean hide) {
    alwaysHideBanner = hide;
  }
}
