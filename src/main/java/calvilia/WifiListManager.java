/*
 * Keeps a periodically refreshed list of nearby Wi-Fi networks as a process-wide singleton and
 * passes Wi-Fi and connection events on to registered listeners. Starting updates for a foreground
 * or background user registers receivers and posts updateTask on a private handler thread. doScan
 * starts a platform scan, and scanReceiver turns the results into AccessPoint items for
 * WifiListCache and hands them to connectManager's free-Wi-Fi check. The wifiCallback result then
 * stores the list, notifies listeners and schedules the next run. The target field records which
 * users are active and picks the delay between runs, while connectWifi, cancelConnect and system
 * broadcasts drive the connect listener callbacks.
 */
package calvilia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import com.raltara.ui.ResManager;
import com.raltara.ui.WifiStateCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import tmsdk.bg.module.wificonnect.AccessPoint;
import tmsdk.bg.module.wificonnect.WifiConnectCallback;
import tmsdk.bg.module.wificonnect.WifiConnectManager;
import tmsdk.commonWifi.TMSDKContext;
import tmsdk.commonWifi.creator.ManagerCreatorC;

public class WifiListManager {
  /**
   * Receives connection progress; every call comes from one of the synchronized notify methods
   * below, so it runs while the instance lock is held.
   */
  public static interface ConnectListener {
    void onCancelled();
    void onConnected(AccessPointInfo ac);
    void onConnectFailed(int errorCode);
    void onConnecting(AccessPointInfo ac);
    void onConnectResult(int errorCode, AccessPointInfo ac);
    void onWifiDisabled();
    void onWifiEnabled2();
    void onWifiOff();
  }

  /**
   * Receives list and scan events; onListUpdated carries either a WifiStateCode value or, after a
   * free-Wi-Fi check, the filtered network count from getWifiCount.
   */
  public static interface ScanListener {
    void onListUpdated(int errorCode);
    void onScanStart();
    void onWifiDisabled();
    void onWifiEnabled();
  }

  /**
   * Static, so the GPS toast appears at most once per process, even after a full teardown and a
   * fresh instance.
   */
  private static boolean gpsToastShown = false;
  /**
   * Volatile, so the double-checked lock in getInstance sees a fully built instance; a full
   * teardown sets it back to null.
   */
  private static volatile WifiListManager instance = null;
  private Context mContext;
  private Handler mHandler;

  private WifiConnectManager connectManager;

  // Update intervals in milliseconds
  private long foregroundInterval = 30000L;
  private long backgroundInterval = 120000L;
  // 0: foreground and background, 1: foreground only, 2: background only, 3: stopped
  private int target = 3;

  /**
   * Runs on the handler thread. Setting updateScheduled before scanning keeps startUpdate from
   * posting a second run until scheduleNextUpdate clears the flag.
   */
  private Runnable updateTask = new Runnable() {
    @Override
    public void run() {
      WifiLog.log("【列表更新】进入更新任务【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
      updateScheduled.set(true);
      doScan();
    }
  };

  /**
   * True from the start of a run until the cycle ends in scheduleNextUpdate; destroy also clears
   * it once target reaches 3.
   */
  private AtomicBoolean updateScheduled = new AtomicBoolean(false);

  /**
   * Receives connectManager results: the free-Wi-Fi check ends a scan cycle, and connect results
   * report failures.
   */
  private WifiConnectCallback wifiCallback = new WifiConnectCallback() {
    @Override
    public void onFreeWifiChecked(int resultCode, List<AccessPoint> accessPoints) {
      WifiLog.log("【列表更新】获得检查免费WIFI回调【返回码】" + resultCode + "【数量】" + accessPoints.size()
          + "【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
      // The scan cycle ends here, so the scan receiver is dropped until doScan registers it again;
      // unregistering a receiver that isn't registered throws, and that is ignored.
      try {
        if (mContext != null) mContext.unregisterReceiver(scanReceiver);
      } catch (Exception e) {
      }

      // Scheduling comes before the cache update and the notifications, so the next run is already
      // queued if a listener throws.
      scheduleNextUpdate();
      WifiListCache.updateList(accessPoints);

      // getWifiCount yields the filtered result count, or UPDATE_FAILED when the cache holds no
      // result yet.
      int wifiCount = WifiListManager.this.getWifiCount();
      // These three actions are reported only while the foreground user is active, that is with
      // target 0 or 1.
      if (target != 2 && target != 3) {
        if (WifiListCache.shouldReportFound()) WifiReporter.reportAction(398506);
        if (WifiListCache.shouldReportSecondary()) WifiReporter.reportAction(398507);
        if (WifiListCache.shouldReportTertiary()) WifiReporter.reportAction(398534);
      }

      // Only a count of zero or more reports a list action: for example, 3 networks reports the
      // first code and 0 reports the second.
      if (WifiListCache.shouldReportFound()) {
        if (wifiCount > 0) {
          WifiReporter.reportListAction(398563);
        } else if (wifiCount == 0) {
          WifiReporter.reportListAction(398564);
        }
      }

      // With the foreign flag set through setThresholds, the filtered scan list is appended to the
      // other list with addAll rather than replacing it.
      if(WifiConfig.isForeign){
        List<AccessPoint> privateList = WifiFilter.filter(WifiListCache.getScanList());
        WifiListCache.getOtherList().addAll(privateList);
      }
      // Listeners receive the count, not a state code, as the onListUpdated argument.
      notifyListUpdated(wifiCount);
    }

    @Override
    public void onConnectFinished(int resultCode, AccessPoint accessPoint) {
      // CONNECTED and the two listed codes are left alone. Any other result disables the saved
      // network for that SSID and sends the mapped error code to listeners, while the log below
      // runs for every result.
      if (resultCode != WifiConnectManager.CONNECTED && resultCode != -10113 && resultCode != -10123) {
        WifiLog.log("fail and disable " + accessPoint.ssid);
        WifiConnector.getInstance().disableNetwork(accessPoint.ssid);
        notifyConnectFailed(WifiUtil.mapErrorCode(resultCode));
      }

      WifiLog.log("onConnectResult " + resultCode + " " + accessPoint.ssid);
    }
  };

  private WifiManager wifiManager;

  /**
   * Runs on the main thread when new scan results are broadcast, because it is registered without
   * a handler.
   */
  private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      WifiLog.log("【列表更新】收到扫描周边WIFI的广播【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
      // After a full teardown both managers are null, so a late broadcast is dropped and no next
      // run is scheduled.
      if ((wifiManager == null) || (connectManager == null)) {
        WifiLog.log("【列表更新】关键变量为空【时间】" + System.currentTimeMillis() + "【线程】"
            + Thread.currentThread().getName());
        return;
      }

      // A failed read is treated like an empty scan.
      List<ScanResult> wifiList = null;
      try {
        wifiList = wifiManager.getScanResults();
      } catch (Exception e) {
      }
      if (wifiList == null) wifiList = new ArrayList<ScanResult>();

      List<AccessPoint> privateWifiList = new ArrayList<AccessPoint>();
      for (ScanResult scanResult : wifiList)
        privateWifiList.add(new ScanWifiItem(scanResult));

      WifiListCache.updateList(privateWifiList);
      // An empty scan ends the cycle here: checkScanEmpty sends one explanatory state code, and
      // then the next run is queued.
      if (wifiList.size() == 0) {
        checkScanEmpty();
        scheduleNextUpdate();
      } else {
        // Listeners hear about the raw results at once only when WifiListCache reports a count of
        // zero after the update; otherwise they wait for the free-Wi-Fi callback.
        if (WifiListCache.getWifiCount() == 0)
          notifyListUpdated(WifiStateCode.UPDATE_SCAN_SUCCESS);

        WifiLog.log("【列表更新】开始检查免费WIFI，用来检查的WIFI数量【数量】" + privateWifiList.size()
            + "【时间】" + System.currentTimeMillis() + "【线程】"
            + Thread.currentThread().getName());
        // A zero return means the check was accepted and the cycle goes on in onFreeWifiChecked;
        // any other value ends the cycle here.
        if (connectManager.checkFreeWifi(privateWifiList) != 0) {
          WifiLog.log("【列表更新】调用检查免费WIFI接口出错，推迟任务【时间】"
              + System.currentTimeMillis() + "【线程】"
              + Thread.currentThread().getName());
          // Wi-Fi off with an empty cache tells connect listeners it is off. Wi-Fi off with
          // background scanning also unavailable sends the disabled events; in other cases only
          // the reschedule follows.
          if ((!wifiManager.isWifiEnabled()) && (WifiListCache.getWifiCount() == 0))
            notifyWifiOff();
          else if ((!wifiManager.isWifiEnabled()) && (!WifiConnector.getInstance().isScanAlwaysAvailable()))
            notifyWifiDisabled();

          scheduleNextUpdate();
        }
      }
    }
  };

  /**
   * Registered only by a foreground init, and it reacts only to transitions into the disabled or
   * enabled state.
   */
  private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) return;

      // A missing extra defaults to WIFI_STATE_UNKNOWN, which matches neither case. Comparing with
      // the previous state keeps repeated broadcasts of the same state from notifying twice.
      int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
      int preState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
      switch (wifiState) {
        case WifiManager.WIFI_STATE_DISABLED:
          if (preState != WifiManager.WIFI_STATE_DISABLED)
            notifyWifiDisabled();
          break;
        case WifiManager.WIFI_STATE_ENABLED:
          if (preState != WifiManager.WIFI_STATE_ENABLED)
            notifyWifiEnabled();
          break;
      }
    }
  };

  /**
   * Registered by a foreground init for supplicant-state and network-state broadcasts; only the
   * network-state branch notifies listeners.
   */
  private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
        int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
        switch (wifistate) {
          default: {
            WifiLog.log("wifisdkmanager onreceive 1 " + wifistate);
          }
          break;
        }
      } else if (intent.getAction().equals(
          WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
        boolean isConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
        WifiLog.log("wifisdkmanager onreceive 2 " + isConnected);
      } else if (intent.getAction().equals(
          WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
      } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        // Connection info is read from wifiManager when the broadcast arrives; a SecurityException
        // during the reads drops the event.
        try {
          NetworkInfo info = intent
              .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
          NetworkInfo.State state = info.getState();
          NetworkInfo.DetailedState detailedState = info.getDetailedState();
          if (state == NetworkInfo.State.CONNECTED) {
            notifyConnectSuccess(WifiUtil.fromWifiInfo(wifiManager.getConnectionInfo()));
          } else if (state == NetworkInfo.State.CONNECTING) {
            // Connecting substates map to result codes: AUTHENTICATING gives 1, OBTAINING_IPADDR
            // gives 2 and any other substate gives 0.
            switch (detailedState) {
              case AUTHENTICATING:
                notifyConnectResult(1, WifiUtil.fromWifiInfo(wifiManager
                    .getConnectionInfo()));
                break;

              case OBTAINING_IPADDR:
                notifyConnectResult(2, WifiUtil.fromWifiInfo(wifiManager
                    .getConnectionInfo()));
                break;

              default:
                notifyConnectResult(0, WifiUtil.fromWifiInfo(wifiManager
                    .getConnectionInfo()));
            }
          } else if (state == NetworkInfo.State.DISCONNECTED) {
            notifyConnectFailed(WifiStateCode.DISCONNECTED);
          }
        } catch (SecurityException e) {
        }
      }
    }
  };

  /**
   * Copy-on-write lists: notify loops walk a snapshot, so a listener added during a callback is
   * not called in that round.
   */
  private List<ScanListener> scanListeners = new CopyOnWriteArrayList<ScanListener>();
  private List<ConnectListener> connectListeners = new CopyOnWriteArrayList<ConnectListener>();
  private HandlerThread handlerThread;

  private WifiListManager() {
  }

  /**
   * Double-checked locking: only a call that finds instance null takes the class lock.
   */
  public static WifiListManager getInstance() {
    if (instance == null) {
      synchronized (WifiListManager.class) {
        if (instance == null) {
          instance = new WifiListManager();
        }
      }
    }
    return instance;
  }

  /**
   * Brings up the shared resources and moves target for the user named by isForeground. A user
   * that is already active returns at once, so repeated calls don't register receivers twice. The
   * context, connect manager, WifiManager and handler thread are each created only while null, so
   * a second user reuses what the first one built.
   */
  private synchronized void init(boolean isForeground) {
    if (isForeground) {
      WifiLog.log("【列表更新】初始化界面内【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
      if ((target == 0) || (target == 1)) {
        return;
      }
    } else {
      WifiLog.log("【列表更新】初始化界面外【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
      if ((target == 0) || (target == 2)) {
        return;
      }
    }

    if (mContext == null) {
      mContext = TMSDKContext.getApplicaionContext();
    }
    if (connectManager == null) {
      connectManager = ManagerCreatorC
          .getManager(WifiConnectManager.class);
      // Free-Wi-Fi and connect results arrive through wifiCallback.
      connectManager.setCallback(wifiCallback);

      connectManager.setTimeout(30000);

    }

    if (wifiManager == null) {
      wifiManager = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE));
      WifiLog.log("wifisdkmanager wifimanager " + wifiManager + "");
    }

    WifiLog.log("initwifi manager " + wifiManager);
    // One handler thread carries all scheduled updates; a full destroy quits it.
    if (handlerThread == null) {
      handlerThread = new HandlerThread("RaltaRaManager");
      handlerThread.start();
      mHandler = new Handler(handlerThread.getLooper());
    }

    // Only the foreground user registers the connection and Wi-Fi state receivers.
    if (isForeground) {
      try {
        IntentFilter filter = new IntentFilter();

        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(connectionReceiver, filter);
        filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(wifiStateReceiver, filter);

        // The target change sits inside the try, so it happens only when both registrations return
        // without throwing. For example, background-only 2 becomes 0 and stopped 3 becomes 1.
        if (target == 2)
          target = 0;
        else if (target != 0) {
          target = 1;
        }
      } catch (Exception e) {
      }
    } else if (target == 1)
      target = 0;
    else if (target != 0) {
      // Background init reaches this point from stopped 3, which becomes background-only;
      // foreground-only 1 turns into 0 just above.
      target = 2;
    }
  }

  /**
   * Ends one user's part and tears everything down when no user remains. In the foreground path, 0
   * becomes 2 and keeps background scans but drops all listeners, while 1 becomes 3 and triggers a
   * full teardown. In the background path, 0 becomes 1 and keeps running, 2 or 3 forces a full
   * teardown, and 1 is left unchanged.
   */
  public synchronized void destroy(boolean isForeground) {
    if (isForeground) {
      WifiLog.log("【列表更新】界面销毁【时间】" + System.currentTimeMillis());

      try {
        if (mContext != null) {
          mContext.unregisterReceiver(connectionReceiver);
          mContext.unregisterReceiver(wifiStateReceiver);
        }
      } catch (Exception e) {
      }

      if (target == 0)
        target = 2;
      else
        target = 3;

      // Full teardown removes pending runs, quits the thread, drops the scan receiver and clears
      // every reference, including instance, so the next getInstance call builds a fresh object.
      if (target == 3) {
        if (mHandler != null)
          mHandler.removeCallbacks(updateTask);
        if (handlerThread != null)
          handlerThread.quit();
        try {
          if (mContext != null) mContext.unregisterReceiver(scanReceiver);
        } catch (Exception e) {
        }
        mContext = null;
        connectManager = null;
        wifiManager = null;
        handlerThread = null;
        mHandler = null;
        wifiCallback = null;
        connectListeners.clear();
        scanListeners.clear();
        instance = null;
      }

      // Listeners are cleared although background scans go on, so later list results reach no one
      // until a listener is added again.
      if (target == 2) {
        connectListeners.clear();
        scanListeners.clear();
      }

    } else {
      WifiLog.log("【列表更新】后台销毁【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());

      // A background destroy with no foreground user left tears down in full, and it also tries to
      // unregister the foreground receivers, ignoring any exception.
      if ((target == 2) || (target == 3)) {
        try {
          if (mContext != null) {
            mContext.unregisterReceiver(connectionReceiver);
            mContext.unregisterReceiver(wifiStateReceiver);
          }
        } catch (Exception e) {
        }
        if (mHandler != null)
          mHandler.removeCallbacks(updateTask);
        if (handlerThread != null)
          handlerThread.quit();
        try {
          if (mContext != null) mContext.unregisterReceiver(scanReceiver);
        } catch (Exception e) {
        }
        mContext = null;
        connectManager = null;
        wifiManager = null;
        handlerThread = null;
        mHandler = null;
        target = 3;
        wifiCallback = null;
        connectListeners.clear();
        scanListeners.clear();
        instance = null;
      }

      if (target == 0)
        target = 1;
    }

    // Once stopped, the scheduled flag is cleared and the reporter is told to stop.
    if (target == 3) {
      updateScheduled.set(false);
      WifiReporter.onStop();
    }

    WifiLog.log("【列表更新】当前TARGET【TARGET】" + target + "【时间】"
        + System.currentTimeMillis() + "【线程】"
        + Thread.currentThread().getName());
  }

  /**
   * A new listener gets the current filtered count at once when the cache already holds networks.
   */
  public synchronized void addScanListener(ScanListener listener) {
    if ((listener != null) && (!scanListeners.contains(listener))) {
      scanListeners.add(listener);
      if (WifiListCache.getWifiCount() > 0)
        listener.onListUpdated(getWifiCount());
    }
  }

  public synchronized void addConnectListener(ConnectListener listener) {
    if ((listener != null) && (!connectListeners.contains(listener)))
      connectListeners.add(listener);
  }

  /**
   * Records a start action for the user and runs init. It then queues an immediate run unless one
   * is already in progress or no handler exists.
   */
  public synchronized void startUpdate(boolean isForeground) {
    if (isForeground) {
      WifiReporter.saveActionData(398562);
      WifiLog.log("【列表更新】开始界面更新【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
    } else {
      WifiReporter.saveActionData(398561);
      WifiLog.log("【列表更新】开始后台更新【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
    }

    init(isForeground);
    if ((updateScheduled.get()) || (mHandler == null))
      return;
    // Removing first keeps at most one pending updateTask on the handler.
    mHandler.removeCallbacks(updateTask);
    mHandler.postDelayed(updateTask, 0L);
  }

  /**
   * Performs one scan step when Wi-Fi is on or scanning is always available. It checks the
   * permission, fills an empty cache from the last platform results, re-registers scanReceiver and
   * starts a scan. The null check and a SecurityException from startScan return without queuing a
   * next run; the other early exits do queue one.
   */
  public synchronized void doScan() {
    if ((wifiManager == null) || (mContext == null) || (scanReceiver == null)) {
      WifiLog.log("【列表更新】关键变量为空【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
      return;
    }

    if ((wifiManager.isWifiEnabled()) || (WifiConnector.getInstance().isScanAlwaysAvailable())) {
      if (!PermissionUtil.hasPermission()) {
        WifiLog.log("【列表更新】无权限【时间】" + System.currentTimeMillis() + "【线程】"
            + Thread.currentThread().getName());
        notifyListUpdated(WifiStateCode.UPDATE_NO_PERMISSION);
        scheduleNextUpdate();
        return;
      }
      // With an empty cache, results of an earlier scan fill the list at once, so listeners don't
      // wait for the new scan; if there are none, checkScanEmpty reports why.
      if (WifiListCache.getWifiCount() == 0) {
        try {
          List<ScanResult> result = wifiManager.getScanResults();
          if ((result != null) && (result.size() > 0)) {
            List<AccessPoint> privateWifiList = new ArrayList<AccessPoint>();
            for (ScanResult scanResult : result)
              privateWifiList.add(new ScanWifiItem(scanResult));

            WifiListCache.updateList(privateWifiList);
            notifyListUpdated(WifiStateCode.UPDATE_SCAN_SUCCESS);
          } else {
            checkScanEmpty();
          }
        } catch (Exception e) {
        }
      }

      // A cycle that ended without the free-check callback left the receiver registered.
      try {
        mContext.unregisterReceiver(scanReceiver);
      } catch (Exception e) {
      }
      try {
        mContext.registerReceiver(scanReceiver, new IntentFilter(
            WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
      } catch (Exception e) {
      }

      WifiLog.log("【列表更新】开始扫描周边WIFI【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
      // canStartScan may clear the cache and report a missing precondition; a false result skips
      // the scan and waits for the next interval.
      if (canStartScan()) {
        try {
          wifiManager.startScan();
          // The cycle continues in scanReceiver when the platform broadcasts the new results.
          notifyScanStart();
        } catch (SecurityException e) {
        }
      } else {
        scheduleNextUpdate();
      }
    } else {
      WifiLog.log("【列表更新】WIFI关闭推迟任务【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
      scheduleNextUpdate();
    }
  }

  /**
   * With Wi-Fi off, listeners are only told it is off. Otherwise the current network is dropped
   * first. A saved network (id >= 0) is re-enabled. With no saved network, a null password goes
   * through connectManager and a non-null one through WifiConnector.
   */
  public synchronized void connectWifi(AccessPointInfo wifiInfo, String pwd) {
    // The log masks the password; a SecurityException while reading the current SSID only skips
    // the log.
    try {
      WifiLog.log("wifisdkmanager.connectwifi " + wifiInfo.SSID + " password " + (pwd != null ? "***" : "null")
          + " " + wifiManager.getConnectionInfo().getSSID() + "");
    } catch (SecurityException e) {
    }
    if (!wifiManager.isWifiEnabled()) {
      notifyWifiOff();
    } else {
      try {
        // The current network is dropped before listeners hear onConnecting.
        wifiManager.disconnect();
      } catch (SecurityException e) {
      }
      notifyConnecting(wifiInfo);

      // A negative id means no saved configuration exists for this SSID.
      int prevNetId = WifiConnector.getInstance().getNetworkId(wifiInfo.SSID);
      if (prevNetId >= 0)
        WifiConnector.getInstance().enableNetwork(prevNetId);
      else {
        if (pwd == null) {
          connectManager.connect(wifiInfo.toAccessPoint(), pwd);
        } else {
          WifiConnector.getInstance().connect(wifiInfo.SSID, pwd, "unknown");
        }
      }
    }
  }

  /**
   * Disables the SSID being connected, or drops the current connection when wifiInfo is null or
   * that SSID isn't connecting. In both cases connectManager disconnects and listeners get
   * onCancelled.
   */
  public synchronized void cancelConnect(AccessPointInfo wifiInfo) {
    WifiReporter.onCancel();
    if ((wifiInfo == null) || (!WifiConnector.isConnecting(wifiInfo.SSID))) {
      WifiConnector.getInstance().disconnectCurrent();
      WifiLog.log("cancel current");
    } else {
      WifiConnector.getInstance().disableNetwork(wifiInfo.SSID);
      WifiLog.log("cancel ssid " + wifiInfo.SSID);
    }

    connectManager.disconnect();
    notifyCancelled();
  }

  /**
   * Takes effect at the next scheduleNextUpdate; a run that is already posted keeps its old delay,
   * and no range check is made.
   */
  public synchronized void setBackgroundInterval(long interval) {
    backgroundInterval = interval;
  }

  /**
   * Used when target is 0 or 1; like the background setter, it applies only from the next
   * scheduling on.
   */
  public synchronized void setForegroundInterval(long interval) {
    foregroundInterval = interval;
  }

  /**
   * isForeign changes only together with non-null thresholds; a null map leaves both unchanged.
   */
  public void setThresholds(HashMap<Integer, Double[]> thresholds, boolean isForeign) {
    if (null != thresholds) {
      WifiFilter.setThresholds(thresholds);
      WifiConfig.isForeign = isForeign;
    }
  }

  /**
   * An info rejected by WifiFilter.accept reaches neither the reporter nor the listeners.
   */
  private synchronized void notifyConnectResult(int code, AccessPointInfo wifiInfo) {
    if(!WifiFilter.accept(wifiInfo)) return;

    WifiReporter.onConnectStateChanged(wifiInfo.toAccessPoint());
    WifiLog.log("【列表更新】广播连接状态变化【时间】" + System.currentTimeMillis() + "【线程】"
        + Thread.currentThread().getName());
    for (ConnectListener l : connectListeners) {
      if (l != null)
        l.onConnectResult(code, wifiInfo);
    }
  }

  /**
   * A null info is ignored; otherwise the reporter records the start before listeners are told.
   */
  private synchronized void notifyConnecting(AccessPointInfo wifiInfo) {
    if (wifiInfo != null) {
      WifiReporter.onConnectStart(wifiInfo.toAccessPoint());
      WifiLog.log("【列表更新】广播连接开始【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
      for (ConnectListener l : connectListeners) {
        if (l != null)
          l.onConnecting(wifiInfo);
      }
    }
  }

  private synchronized void notifyCancelled() {
    WifiLog.log("【列表更新】广播连接取消【时间】" + System.currentTimeMillis() + "【线程】"
        + Thread.currentThread().getName());
    for (ConnectListener l : connectListeners) {
      if (l != null)
        l.onCancelled();
    }
  }

  private synchronized void notifyConnectSuccess(AccessPointInfo wifiInfo) {
    if(!WifiFilter.accept(wifiInfo)) return;

    WifiReporter.onConnectSuccess(wifiInfo.toAccessPoint());
    WifiLog.log("【列表更新】广播连接成功【时间】" + System.currentTimeMillis() + "【线程】"
        + Thread.currentThread().getName());
    for (ConnectListener l : connectListeners) {
      if (l != null)
        l.onConnected(wifiInfo);
    }
  }

  /**
   * Receives both mapped connect-failure codes and DISCONNECTED from network-state broadcasts.
   */
  private synchronized void notifyConnectFailed(int errorCode) {
    WifiReporter.onFailed(errorCode);
    WifiLog.log("【列表更新】广播连接失败【时间】" + System.currentTimeMillis() + "【线程】"
        + Thread.currentThread().getName());
    for (ConnectListener l : connectListeners) {
      if (l != null)
        l.onConnectFailed(errorCode);
    }
  }

  /**
   * Connect listeners get both onWifiDisabled and onWifiOff, and scan listeners get
   * onWifiDisabled.
   */
  private synchronized void notifyWifiDisabled() {
    WifiReporter.onWifiDisabled();
    WifiLog.log("【列表更新】广播wifi不可用【时间】" + System.currentTimeMillis() + "【线程】"
        + Thread.currentThread().getName());
    for (ConnectListener l : connectListeners) {
      if (l != null) {
        l.onWifiDisabled();
        l.onWifiOff();
      }
    }

    for (ScanListener l : this.scanListeners) {
      if (l != null) {
        l.onWifiDisabled();
      }
    }
  }

  /**
   * Scan listeners are told before connect listeners.
   */
  private synchronized void notifyWifiEnabled() {
    WifiLog.log("【列表更新】广播wifi可用【时间】" + System.currentTimeMillis() + "【线程】"
        + Thread.currentThread().getName());
    for (ScanListener l : scanListeners) {
      if (l != null)
        l.onWifiEnabled();
    }
    for (ConnectListener l : connectListeners) {
      if (l != null)
        l.onWifiEnabled2();
    }
  }

  /**
   * The UPDATE_NO_POSITION code first shows the GPS toast, which appears at most once per process.
   */
  public synchronized void notifyListUpdated(int errorCode) {
    if (errorCode == WifiStateCode.UPDATE_NO_POSITION)
      showGpsToast();
    WifiLog.log("【列表更新】广播列表更新【时间】" + System.currentTimeMillis() + "【线程】"
        + Thread.currentThread().getName());
    for (ScanListener l : scanListeners) {
      if (l != null)
        l.onListUpdated(errorCode);
    }
  }

  private synchronized void notifyScanStart() {
    WifiLog.log("【列表更新】广播列表更新开始【时间】" + System.currentTimeMillis() + "【线程】"
        + Thread.currentThread().getName());
    for (ScanListener l : scanListeners)
      if (l != null)
        l.onScanStart();
  }

  private synchronized void notifyWifiOff() {
    WifiLog.log("【列表更新】广播wifi关闭【时间】" + System.currentTimeMillis() + "【线程】"
        + Thread.currentThread().getName());
    for (ConnectListener l : connectListeners)
      if (l != null)
        l.onWifiOff();
  }

  /**
   * Ends a cycle: it clears updateScheduled and replaces any pending run with one delayed by the
   * interval of the active users. Target 0 or 1 uses foregroundInterval, 30000 ms by default, and
   * target 2 uses backgroundInterval, 120000 ms by default. Target 3 posts nothing, so updates
   * stop.
   */
  private synchronized void scheduleNextUpdate() {
    WifiLog.log("【列表更新】开始部署下次任务【时间】" + System.currentTimeMillis() + "【线程】"
        + Thread.currentThread().getName());
    updateScheduled.set(false);
    if (mHandler == null) {
      WifiLog.log("【列表更新】Handler为空【时间】" + System.currentTimeMillis() + "【线程】"
          + Thread.currentThread().getName());
    } else {
      mHandler.removeCallbacks(updateTask);
      if ((target == 1) || (target == 0)) {
        WifiLog.log("【列表更新】以界面更新时间部署【时间】" + System.currentTimeMillis()
            + "【线程】" + Thread.currentThread().getName());
        mHandler.postDelayed(updateTask, foregroundInterval);
      } else if (target == 2) {
        WifiLog.log("【列表更新】以后台更新时间部署【时间】" + System.currentTimeMillis()
            + "【线程】" + Thread.currentThread().getName());
        mHandler.postDelayed(updateTask, backgroundInterval);
      }
    }
  }

  /**
   * Sends UPDATE_SCAN_FAIL only when checkEnvironment found every precondition met, so each empty
   * scan gives listeners exactly one state code.
   */
  private void checkScanEmpty() {
    if (!checkEnvironment())
      notifyListUpdated(WifiStateCode.UPDATE_SCAN_FAIL);
  }

  // Reports the first missing scan precondition; returns true if one was reported
  private boolean checkEnvironment() {
    if (!PermissionUtil.hasPermission()) {
      notifyListUpdated(WifiStateCode.UPDATE_NO_PERMISSION);
      return true;
    }
    if (!WifiConnector.getInstance().canScan()) {
      notifyListUpdated(WifiStateCode.UPDATE_WIFI_OFF);
      return true;
    }

    // The location check looks only at the GPS provider, so GPS off reports UPDATE_NO_POSITION
    // even when another provider is enabled.
    LocationManager locationManager = (LocationManager) TMSDKContext.getApplicaionContext().getSystemService(Context.LOCATION_SERVICE);
    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      notifyListUpdated(WifiStateCode.UPDATE_NO_POSITION);
      return true;
    }

    return false;
  }

  /**
   * Allows a scan when no manager exists, when results exist or when reading them throws. Empty
   * results clear WifiListCache and allow a scan only if checkEnvironment reports nothing.
   */
  private boolean canStartScan() {
    if (wifiManager == null) return true;
    try {
      List<ScanResult> result = wifiManager.getScanResults();
      if ((result == null) || (result.size() == 0)) {
        WifiListCache.clear();
        return (!checkEnvironment());
      }
      return true;
    } catch (Exception e) {
    }
    return true;
  }

  /**
   * Shown only while a foreground user is active; a call in background leaves the flag unset, so a
   * later foreground call can still show the toast.
   */
  private void showGpsToast() {
    if (gpsToastShown) return;
    if ((target == 0) || (target == 1)) {
      Toast.makeText(TMSDKContext.getApplicaionContext(),
          TMSDKContext.getApplicaionContext().getResources()
              .getString(ResManager.string("tmsdk_wifi_gps_toast")), Toast.LENGTH_LONG).show();
      gpsToastShown = true;
    }
  }

  /**
   * Counts the cached result list after passing it through WifiFilter.filter, and returns
   * UPDATE_FAILED when the cache has no result; onFreeWifiChecked passes this value to
   * onListUpdated.
   */
  public int getWifiCount() {
    if (WifiListCache.hasResult()) {
      List<AccessPoint> wifiList = WifiListCache.getResultList();
      WifiFilter.filter(wifiList);
      if (wifiList.size() > 0) return wifiList.size();
      return 0;
    }
    return WifiStateCode.UPDATE_FAILED;
  }
}
