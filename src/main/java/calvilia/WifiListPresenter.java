/*
 * Presenter behind the list: supplies rows and header positions, and handles row clicks.
 */
package calvilia;

import java.util.Collection;

public interface WifiListPresenter extends Presenter {
  Collection<? extends WifiBaseModel> getDataList();

  Collection<? extends Integer> getSeparators();

  void onItemClick(WifiBaseModel model);
}
