package calvilia;

/**
 * The list's groups: [0] the free networks, [1] the others.
 */
public class WifiListConstants {
  /**
   * The list shows the groups in this index order.
   */
  public static final String[] GROUPS = {"free", "other"};
}
