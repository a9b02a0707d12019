package calvilia;

/**
 * A group's header row; withPadding sets it apart from the group above.
 */
public class WifiHeaderModel extends WifiBaseModel {
  public boolean withPadding;
  /**
   * Set to the same value as group by the list presenter.
   */
  public String headerGroup;
}
