/*
 * Public entry point of the Wi-Fi SDK: a static init prepares the SDK context once, and a lazily
 * built singleton forwards polling, threshold and banner settings to the shared WifiListManager.
 * The manager registers its own scan and connection callbacks with that list manager and turns
 * their events into onWifiListCheckFinish and onConnectionFinish calls on every registered result
 * listener. Report events flow separately, from setReportEvent to the report listeners. init must
 * run before anything that reads the application context.
 */
package com.raltara.ui;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tmsdk.commonWifi.RequestParamsProvider;
import tmsdk.commonWifi.TMSDKContext;

import calvilia.WifiReporter;
import calvilia.BannerConfig;
import calvilia.FreeWifiCheckTask;
import calvilia.AccessPointInfo;
import calvilia.WifiListManager;
import calvilia.WifiLog;

/**
 * Wifi的管理类，外部完成初始化后，即可操作
 */
public class TMSDKWifiManager {

    /**
     * Suggested foreground polling interval in milliseconds: 30 * 1000 = 30000, thirty seconds;
     * the background one below is 2 * 60 * 1000 = 120000, two minutes.
     */
    public static final long UPDATE_RECOMMEND_RATE_FRONT = 30 * 1000;
    public static final long UPDATE_RECOMMEND_RATE_BACK = 2 * 60 * 1000;

    /**
     * Intent extra keys read by WifiSDKUIActivity: KEY_STATUS_UI turns on the light status bar
     * styling and KEY_STATUS_IMMERSION tints the status bar with a colour resource; both default
     * to false when absent.
     */
    public static String KEY_STATUS_UI = "key_status_ui";
    public static String KEY_STATUS_IMMERSION = "key_status_immersion";

    /**
     * Keys for the map passed to setThresholds, each mapped to a [lower, upper] pair.
     */
    public static int FILTER_SIGNAL_STRENGTH = 0;
    public static int FILTER_SUCCESS_RATE = 1;
    public static int FILTER_LATENCY = 2;

    /**
     * Set only at the very end of a successful init, so an init that throws leaves it false and
     * can be retried.
     */
    private static volatile boolean initialized = false;
    private static TMSDKWifiManager instance = null;
    /**
     * Copy-on-write lists, so dispatch iterates over a snapshot and a listener may register or
     * unregister from inside a callback without a ConcurrentModificationException.
     */
    private List<TMSDKWifiResultListener> resultListeners = new CopyOnWriteArrayList<>();
    private List<TMSDKWifiReportEventListener> reportEventListeners = new CopyOnWriteArrayList<>();
    /**
     * Static, so it outlives any one manager instance until it is set again or destroy clears it.
     */
    private static ExternalInterface externalInterface;

    private WifiListManager.ScanListener listCallback = new WifiListManager.ScanListener() {
        @Override
        public void onScanStart() {
        }

        @Override
        public void onListUpdated(int state) {
            dispatchWifiListCheckFinish(state);
        }

        @Override
        public void onWifiDisabled() {
        }

        @Override
        public void onWifiEnabled() {
        }
    };

    /**
     * Maps list manager connection events to result codes: connected gives SUCCESS (-210), a
     * failure passes its reason through unchanged, a cancel gives CANCEL (-211) and Wi-Fi being
     * disabled gives DISABLED (-202); the remaining events are ignored.
     */
    private WifiListManager.ConnectListener connectionCallback = new WifiListManager.ConnectListener() {
        @Override
        public void onConnectResult(int result, AccessPointInfo info) {

        }

        @Override
        public void onConnected(AccessPointInfo info) {
            dispatchConnectionFinish(WifiStateCode.SUCCESS);
        }

        @Override
        public void onConnecting(AccessPointInfo info) {

        }

        @Override
        public void onConnectFailed(int reason) {
            dispatchConnectionFinish(reason);
        }

        @Override
        public void onCancelled() {
            dispatchConnectionFinish(WifiStateCode.CANCEL);
        }

        @Override
        public void onWifiDisabled() {
            dispatchConnectionFinish(WifiStateCode.DISABLED);
        }

        @Override
        public void onWifiOff() {
        }

        @Override
        public void onWifiEnabled2(){
        }
    };

    private WifiListManager listManager = WifiListManager.getInstance();

    /**
     * Hooks both callbacks into the list manager as soon as the singleton is built, so events
     * reach result listeners even before startUpdateTask is called.
     */
    private TMSDKWifiManager() {
        listManager.addConnectListener(connectionCallback);
        listManager.addScanListener(listCallback);
    }

    /**
     * Synchronized so concurrent first calls build a single instance; after destroy sets instance
     * to null, the next call builds a new manager.
     */
    public synchronized static TMSDKWifiManager getInstance() {
        if (instance == null) {
            instance = new TMSDKWifiManager();
        }
        return instance;
    }

    /**
     * 停止更新任务
     */
    public void stopUpdateTask() {
        WifiLog.debug("in stop update task");
        // Passes false, whereas the activity's onDestroy passes true.
        listManager.destroy(false);
    }

    /**
     * 设置前台轮训刷新频率
     *
     * @param updateInterval
     */
    public void setUIRefreshRate(long updateInterval) {
        listManager.setForegroundInterval(updateInterval);
    }

    /**
     * 设置后台轮训刷新频率
     *
     * @param updateInterval
     */
    public void setBackgroundRefreshRate(long updateInterval) {
        listManager.setBackgroundInterval(updateInterval);
    }

    /**
     * 开始更新任务
     */
    public void startUpdateTask() {
        // Fetches the list manager again and re-adds both callbacks before starting, because
        // stopUpdateTask or destroy may have left them detached; startUpdate gets false here,
        // while the activity's onResume passes true.
        listManager = WifiListManager.getInstance();
        listManager.addConnectListener(connectionCallback);
        listManager.addScanListener(listCallback);
        listManager.startUpdate(false);
    }

    /**
     * 设置监听
     *
     * @param listener
     */
    public void registerListener(TMSDKWifiResultListener listener) {
        // Null is accepted here and skipped at dispatch; adding the same listener twice stores it
        // twice, so it then receives each event twice.
        resultListeners.add(listener);
    }

    /**
     * 解注册监听
     *
     * @param listener
     */
    public void unRegisterListener(TMSDKWifiResultListener listener) {
        // List.remove drops only the first matching entry, so a listener added twice needs two
        // calls.
        if (listener != null) {
            resultListeners.remove(listener);
        }
    }

    /**
     * 解注册所有监听
     */
    public void unRegisterAll() {
        resultListeners.clear();
    }

    /**
     * 设置报告事件的监听Listener
     *
     * @param listener
     */
    public void registerReportEventListener(TMSDKWifiReportEventListener listener){
        reportEventListeners.add(listener);
    }

    /**
     * 解除报告事件的监听Listener
     *
     * @param listener
     */
    public void unRegisterReportEventListener(TMSDKWifiReportEventListener listener){
        if (listener != null) {
            reportEventListeners.remove(listener);
        }
    }

    /**
     * 设置阈值,
     * key=FILTER_SIGNAL_STRENGTH|FILTER_SUCCESS_RATE|FILTER_LATENCY
     * value: [lower, upper]
     *
     * @param thresholds
     * @param isForeign
     */
    public void setThresholds(HashMap<Integer, Double[]> thresholds, boolean isForeign) {
        // A null map is ignored, leaving whatever thresholds the list manager already holds.
        if (thresholds != null) {
            listManager.setThresholds(thresholds, isForeign);
        }
    }

    /**
     * 控制打印
     *
     * @param enable
     */
    public static void setEnableLog(boolean enable) {
        TMSDKContext.setTMSDKLogEnable(enable);
        WifiLog.setLogEnable(enable);
    }

    /**
     * 设置外部接口
     *
     * @param extInterface
     */
    public static void setExternalInterface(ExternalInterface extInterface) {
        externalInterface = extInterface;
    }

    /**
     * 获得外部接口设置
     */
    public static ExternalInterface getExternalInterface() {
        return externalInterface;
    }

    /**
     * 检测免费Wifi，结果通过listener回调
     */
    public void startCheckFreeWifi(final TMSDKWifiResultListener listener){
        // Each call starts a new task; the listener is handed only to this task and is not added
        // to the registered result listeners.
        FreeWifiCheckTask task = new FreeWifiCheckTask();
        task.start(listener);
    }

    /**
     * Stops the background updates, which drops the listeners once no screen holds the list, and
     * clears the static instance, so the next getInstance builds a new manager and registers its
     * listeners again. Report listeners are not cleared. The initialized flag stays true, so init
     * will not run again.
     */
    public void destroy() {
        stopUpdateTask();
        listCallback = null;
        listManager = null;
        resultListeners.clear();
        externalInterface = null;
        connectionCallback = null;
        instance = null;
    }

    /**
     * @param eventType
     */
    public void setReportEvent(EventType eventType){
        // Delivers the event to each non-null report listener in registration order.
        for (TMSDKWifiReportEventListener listener: reportEventListeners){
            if (listener != null){
                listener.onReportEvent(eventType);
            }
        }
    }

    /**
     * 永远不展示banner
     *
     * @param alwaysHideBanner
     */
    public void setAlwaysHideBanner(boolean alwaysHideBanner) {
        BannerConfig.setAlwaysHideBanner(alwaysHideBanner);
    }

    /**
     * Fans a list update state out to every non-null result listener, in registration order.
     */
    private void dispatchWifiListCheckFinish(int state) {
        for (TMSDKWifiResultListener listener : resultListeners) {
            if (listener != null) {
                listener.onWifiListCheckFinish(state);
            }
        }
    }

    /**
     * Same fan-out for connection results, with the codes chosen by connectionCallback.
     */
    private void dispatchConnectionFinish(int state) {
        for (TMSDKWifiResultListener listener : resultListeners) {
            if (listener != null) {
                listener.onConnectionFinish(state);
            }
        }
    }

    /**
     * 初始化Wifi，只能被初始化一次, 重复初始化不起作用
     *
     * @param context
     */
    public synchronized static void init(final Context context) {
        // Guarded by the flag and synchronized, so only the first successful call does the setup.
        // If checkProviderAuthority throws, initialized is still false and a later call repeats
        // the whole sequence; once it passes, every later call returns at once.
        if (!initialized) {
            long before = System.currentTimeMillis();
            TMSDKContext.setAutoConnectionSwitch(true);

            TMSDKContext.init(context, new RequestParamsProvider() {
                @Override
                public HashMap<String, String> appendParams(Map<String, String> map) {
                    // Copies the incoming map so the caller's map is not modified, then adds two
                    // fixed entries that overwrite any values already stored under those keys.
                    HashMap<String, String> params = new HashMap<String, String>(map);
                    params.put("lc", "LC_PLACEHOLDER");
                    params.put("softversion", "4.3.0");
                    return params;
                }
            }, new TMSDKContext.PackageProvider() {
                @Override
                public List<PackageInfo> getInstalledPackages(int flag) {
                    // Delegates package listing to the context passed to init, passing the flag
                    // through unchanged.
                    return context.getPackageManager().getInstalledPackages(flag);
                }
            });

            // Runs after TMSDKContext.init because checkProviderAuthority reads the application
            // context and resources through TMSDKContext.
            ComponentInit.init();
            checkProviderAuthority();

            long elapsed = System.currentTimeMillis() - before;
            WifiLog.debug("TMSDK init spend =" + elapsed);
            initialized = true;
            WifiReporter.saveActionData(398566);
        }
    }

    /**
     * Fails init when the string resource tmsdk_wifi_file_provider still holds the SDK's own
     * default authority, forcing each host app to override it; the platform will not install two
     * apps that declare the same provider authority. A missing resource gives ID 0, and getString
     * then throws.
     */
    private static void checkProviderAuthority() {
        Context context = TMSDKContext.getApplicaionContext();
        String authority = context.getResources().getString(ResManager.string("tmsdk_wifi_file_provider"));
        if (authority.equals("com.raltara.ui.FileProvider")) {
            throw new RuntimeException("Provider authorities must be unique! Please redefine string resourece tmsdk_wifi_file_provider!");
        }
    }

    /**
     * 监听整个检测流程，并获得结果
     */
    public interface TMSDKWifiResultListener {
        /**
         * Receives one of the WifiStateCode connection codes, or a failure reason forwarded from
         * the list manager.
         */
        void onConnectionFinish(int result);

        /**
         * Receives the state value reported by the list manager, for example UPDATE_NO_PERMISSION
         * when the activity finds no Wi-Fi permission.
         */
        void onWifiListCheckFinish(int state);
    }

    public interface TMSDKWifiReportEventListener{
        void onReportEvent(EventType state);
    }

    /**
     * Passed unchanged from setReportEvent to each report listener.
     */
    public static enum EventType{
        /**下载*/
        SPEED_DOWNLOAD,
        /**安装*/
        SPEED_INSTALL,
        /**打开*/
        SPEED_OPEN,
        /**Wifi banner 下载*/
        BANNER_DOWNLOAD,
        /**Wifi banner 安装*/
        BANNER_INSTALL,
        /**Wifi banner 打开*/
        BANNER_OPEN
    }
}
