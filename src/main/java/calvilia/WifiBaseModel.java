package calvilia;

/**
 * One row of the list: group is one of WifiListConstants.GROUPS.
 */
public class WifiBaseModel {
  public String group;
  /**
   * Network rows put the SSID here.
   */
  public String label;
}
