/*
 * On each update, onListUpdated rebuilds three things together from WifiListCache: the row models,
 * the set of header positions, and an SSID-to-network map. onItemClick later resolves a clicked
 * row through that map. The new collections are built first and then swapped in, so a caller
 * holding the previous list keeps an unchanged copy. Error codes, Wi-Fi going off and an empty
 * result all hide the view.
 */
package calvilia;

import android.net.wifi.WifiManager;

import com.raltara.ui.BuildConfig;
import com.raltara.ui.WifiStateCode;
import com.raltara.ui.view.dialog.DialogFactory;
import com.raltara.ui.view.dialog.IDialog;
import com.raltara.ui.view.listview.WifiPinnedHeaderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tmsdk.bg.module.wificonnect.AccessPoint;

/**
 * Builds the list from WifiListCache: the free networks (the free check's result) under the
 * first header, the other networks of the scan under the second, one row per SSID. A click on a
 * network connects: an open one at once, a secured one after the password dialog. A banner row
 * for the Wi-Fi manager app ends the list.
 */
public class WifiPinnedHeaderPresenter implements WifiListPresenter, WifiListManager.ScanListener,
    WifiListManager.ConnectListener {
  private final WifiPinnedHeaderAdapter adapter;
  /**
   * Replaced as a whole on each update, never edited in place.
   */
  private List<WifiBaseModel> dataList = new ArrayList<WifiBaseModel>();
  /**
   * Indexes into dataList where a header row sits.
   */
  private Set<Integer> separators = new HashSet<Integer>();
  /**
   * Keyed by SSID; holds the strongest entry of each listed network and is used to connect on
   * click.
   */
  private Map<String, AccessPointInfo> networks = new HashMap<String, AccessPointInfo>();

  public WifiPinnedHeaderPresenter(WifiPinnedHeaderAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public List<WifiBaseModel> getDataList() {
    return dataList;
  }

  @Override
  public Set<Integer> getSeparators() {
    return separators;
  }

  @Override
  public void onItemClick(WifiBaseModel model) {
    if (!(model instanceof WifiItemModel) || ((WifiItemModel) model).isBanner) return;
    // A row whose SSID is missing from the latest update has no entry, so the click does nothing.
    final AccessPointInfo info = networks.get(((WifiItemModel) model).SSID);
    if (info == null) return;
    // isSecured reads the capabilities copied from the scan; open networks connect with no
    // password.
    if (!info.isSecured()) {
      WifiListManager.getInstance().connectWifi(info, null);
      return;
    }
    DialogFactory.startDialog(DialogFactory.TYPE_PASSWORD, new IDialog() {
      @Override
      public void onPositive(Object[] param) {
        // The typed password replaces a saved one.
        WifiConnector.getInstance().disableNetwork(info.SSID);
        // param[0] carries the password typed into the dialog.
        WifiListManager.getInstance().connectWifi(info, (String) param[0]);
      }

      @Override
      public void onNagtive(Object[] param) {
      }
    }, info.SSID);
  }

  @Override
  public synchronized void onListUpdated(int errorCode) {
    // Error codes hide the view but keep dataList, separators and networks from the last good
    // update.
    if (errorCode < 0 && errorCode != WifiStateCode.UPDATE_SCAN_SUCCESS) {
      adapter.hideView();
      return;
    }
    List<WifiBaseModel> models = new ArrayList<WifiBaseModel>();
    Set<Integer> headers = new HashSet<Integer>();
    Map<String, AccessPointInfo> byName = new HashMap<String, AccessPointInfo>();
    addGroup(WifiListConstants.GROUPS[0], WifiListCache.getResultList(), models, headers, byName);
    // The other group joins the scan list with otherList; SSIDs already placed under the free
    // group are skipped by addGroup.
    List<AccessPoint> others = new ArrayList<AccessPoint>(WifiListCache.getScanList());
    others.addAll(WifiListCache.getOtherList());
    addGroup(WifiListConstants.GROUPS[1], others, models, headers, byName);
    // The banner row closes the list, unless the Wi-Fi manager app is installed already.
    if (BuildConfig.BANNER_IN_LIST && !models.isEmpty()
        && !(BuildConfig.HIDE_BANNER_WHEN_HAS_WIFI_MANAGER && AppInstallState.getState() == 2)) {
      WifiItemModel banner = new WifiItemModel();
      banner.isBanner = true;
      banner.group = WifiListConstants.GROUPS[1];
      // The banner sits in the other group even when that group has no network rows, as long as
      // the free group has some.
      models.add(banner);
    }
    dataList = models;
    separators = headers;
    networks = byName;
    adapter.updateData(models, headers);
    if (models.isEmpty()) adapter.hideView();
    else adapter.showView();
  }

  private static void addGroup(String group, List<AccessPoint> aps, List<WifiBaseModel> models,
      Set<Integer> headers, Map<String, AccessPointInfo> byName) {
    // One row per SSID, the strongest; an SSID of an earlier group is not repeated.
    Map<String, AccessPoint> rows = new LinkedHashMap<String, AccessPoint>();
    for (AccessPoint ap : aps) {
      if (ap.ssid == null || ap.ssid.isEmpty()) continue;
      // An SSID placed by an earlier group is skipped. One first seen in this group is still
      // compared, so its strongest entry is kept.
      if (byName.containsKey(ap.ssid) && !rows.containsKey(ap.ssid)) continue;
      AccessPoint known = rows.get(ap.ssid);
      // For example, entries for "A" at -70 and then -50 dBm keep -50, since a higher dBm is
      // stronger; equal levels keep the first entry.
      if (known == null || ap.level > known.level) {
        rows.put(ap.ssid, ap);
        byName.put(ap.ssid, new AccessPointInfo(ap));
      }
    }
    if (rows.isEmpty()) return;
    WifiHeaderModel header = new WifiHeaderModel();
    header.group = group;
    header.headerGroup = group;
    // Only a later group pads its header, because models is still empty before the first header.
    header.withPadding = !models.isEmpty();
    // The index is recorded before the header is added, so it equals the header's position in
    // models.
    headers.add(models.size());
    models.add(header);
    for (AccessPoint ap : rows.values()) {
      WifiItemModel item = new WifiItemModel();
      item.group = group;
      item.SSID = ap.ssid;
      item.label = ap.ssid;
      item.level = WifiManager.calculateSignalLevel(ap.level, 5);
      models.add(item);
    }
  }

  @Override
  public void onScanStart() {
  }

  @Override
  public void onWifiDisabled() {
    adapter.hideView();
  }

  @Override
  public void onWifiEnabled() {
  }

  @Override
  public void onCancelled() {
  }

  @Override
  public void onConnected(AccessPointInfo ac) {
  }

  @Override
  public void onConnectFailed(int errorCode) {
  }

  @Override
  public void onConnecting(AccessPointInfo ac) {
  }

  @Override
  public void onConnectResult(int errorCode, AccessPointInfo ac) {
  }

  @Override
  public void onWifiEnabled2() {
  }

  @Override
  public void onWifiOff() {
  }
}
