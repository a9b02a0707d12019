package calvilia;

import tmsdk.bg.module.wificonnect.AccessPoint;

/**
 * One network as the screen and the listeners see it.
 */
public class AccessPointInfo {
  public String SSID;
  public String capabilities;
  public int level;

  public AccessPointInfo(AccessPoint ap) {
    SSID = ap.ssid;
    capabilities = ap.capabilities;
    level = ap.level;
  }

  /**
   * Built without capabilities, so isSecured is always false for an entry made here.
   */
  public AccessPointInfo(String ssid, int level) {
    SSID = ssid;
    this.level = level;
  }

  public AccessPoint toAccessPoint() {
    AccessPoint ap = new AccessPoint();
    ap.ssid = SSID;
    ap.capabilities = capabilities;
    ap.level = level;
    return ap;
  }

  /** A network that asks for a password: WEP, WPA/WPA2/WPA3 personal or enterprise. */
  public boolean isSecured() {
    // A null capabilities string counts as open; String.matches is case-sensitive, so only
    // upper-case tokens mark a network as secured.
    return capabilities != null && capabilities.matches(".*(WEP|WPA|PSK|EAP|SAE).*");
  }
}
