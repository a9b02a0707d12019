/*
 * Opens the free-WiFi activity under Robolectric and plays the part of the system: it seeds scan
 * results on the shadow WifiManager, switches location and permissions, and sends the WiFi
 * broadcasts. Tests read the list adapter's rows, view visibility and text, toasts, dialogs, saved
 * network configurations and registered receivers. Scans run on the WiFi list manager's handler
 * thread, and their results reach the screen through the main looper, so most checks go through
 * waitUntil. resetWifiSdk, scan and waitUntil are static and public, and TMSDKWifiManagerTest uses
 * them as well.
 */
package com.raltara.ui;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.raltara.ui.view.listview.WifiPinnedHeaderAdapter;
import com.xiaomi.mimobile.noti.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import calvilia.WifiFilter;
import calvilia.WifiListCache;
import calvilia.WifiListManager;
import tmsdk.commonWifi.TMSDKContext;

/** The free-WiFi screen on scan results and connection events that the test gives as the system. */
@RunWith(RobolectricTestRunner.class)
public class WifiSDKUIActivityTest {
    /**
     * These four are granted in setUp, and one test later denies fine location to reach the
     * no-permission hint.
     */
    private static final String[] PERMISSIONS = {ACCESS_WIFI_STATE, CHANGE_WIFI_STATE,
            ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
    private Application app;
    private WifiManager wifi;
    private Activity activity;
    /**
     * The controller is kept so that tests can drive pause, resume, stop and destroy after open
     * has run.
     */
    private ActivityController<WifiSDKUIActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resetWifiSdk(app);
        shadowOf(app).grantPermissions(PERMISSIONS);
        wifi = app.getSystemService(WifiManager.class);
        LocationManager location = app.getSystemService(LocationManager.class);
        // Location and the GPS provider start out on; one test turns GPS off to see the toast and
        // the empty hint.
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Statics live on between tests of one sandbox: the SDK's context, the managers, the cache, and
     * the host's listeners (bound to an earlier test's context).
     */
    public static void resetWifiSdk(Application app) {
        // The context is re-created for this test's application first, before the managers it
        // serves are torn down.
        TMSDKContext.init(app, null, null);
        TMSDKWifiManager.getInstance().destroy();
        ReflectionHelpers.setStaticField(CommonUtil.class, "resultListener", null);
        ReflectionHelpers.setStaticField(CommonUtil.class, "reportEventListener", null);
        WifiListManager.getInstance().destroy(true);
        WifiListManager.getInstance().destroy(false);
        WifiListCache.clear();
        // An empty map clears the thresholds, so signal limits set by a threshold test do not
        // filter the next test's scan.
        WifiFilter.setThresholds(new HashMap<Integer, Double[]>());
    }

    public static List<ScanResult> scan() {
        // Two open CafeFree BSSIDs at -70 and -45, one WPA2 HomeNet at -60, and an open entry with
        // an empty SSID at -80; the listing test shows this scan as five rows.
        return Arrays.asList(
                ShadowScanResult.newInstance("CafeFree", "00:00:00:00:00:01", "[ESS]", -70, 2412),
                ShadowScanResult.newInstance("HomeNet", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2437),
                ShadowScanResult.newInstance("CafeFree", "00:00:00:00:00:03", "[ESS]", -45, 5180),
                ShadowScanResult.newInstance("", "00:00:00:00:00:04", "[ESS]", -80, 2462));
    }

    @Test
    public void listsTheScanWithHeadersAndConnectsToAnOpenNetwork() {
        // The counter sits in a one-element array because a lambda can only capture effectively
        // final locals but may change an array slot.
        int[] external = {0};
        List<TMSDKWifiManager.EventType> events = new ArrayList<>();
        TMSDKWifiManager.setExternalInterface(() -> external[0]++);
        TMSDKWifiManager.getInstance().registerReportEventListener(events::add);
        shadowOf(wifi).setScanResults(scan());
        open();
        WifiPinnedHeaderAdapter list = listAdapter();
        // Both conditions are waited for, because rows can be in place while the waiting indicator
        // is still showing.
        waitUntil(() -> list.getCount() == 5 && !visible("tmsdk_wifi_waiting"));
        // The five rows are the free header, one CafeFree row for both BSSIDs, the other header,
        // HomeNet and a final banner row; the empty SSID is left out.
        assertEquals(Arrays.asList("免费WiFi", "CafeFree", "其他WiFi", "HomeNet", "连接全国1亿免费WiFi"), rowTexts(list));
        assertFalse(visible("tmsdk_wifi_no_wifi"));
        // The banner is row 4, and its button is found in a freshly built row view, not in the one
        // on screen.
        TextView bannerButton = rowView(4).findViewById(ResManager.id("tmsdk_wifi_button"));
        assertEquals("立即升级", bannerButton.getText().toString());
        // One click calls the external interface once and reports exactly one banner event.
        bannerButton.performClick();
        assertEquals(1, external[0]);
        assertEquals(Arrays.asList(TMSDKWifiManager.EventType.BANNER_DOWNLOAD), events);

        // Row 1 is CafeFree, because position 0 is the free header.
        clickRow(1);
        assertTrue(visible("tmsdk_wifi_connection_bar"));
        assertEquals("CafeFree", text("tmsdk_wifi_ssid"));
        assertEquals("正在连接……", text("tmsdk_wifi_state"));
        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        assertEquals(1, saved.size());
        // The SSID is saved wrapped in double quotes, and NONE key management marks the network as
        // open.
        assertEquals("\"CafeFree\"", saved.get(0).SSID);
        assertTrue(saved.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // The connected broadcast alone is what switches the state text to success.
        systemReports(NetworkInfo.State.CONNECTED, "CafeFree");
        assertEquals("连接成功", text("tmsdk_wifi_state"));

        // The speed test: a dialog by the WiFi manager app's state; its button goes to the host.
        activity.findViewById(ResManager.id("tmsdk_wifi_speed")).performClick();
        Dialog speed = ShadowDialog.getLatestDialog();
        assertEquals("网络测速需要WiFi管家，是否下载？", dialogText(speed, "tmsdk_wifi_speed_message"));
        assertEquals("下载", dialogText(speed, "tmsdk_wifi_speed_ok"));
        speed.findViewById(ResManager.id("tmsdk_wifi_speed_ok")).performClick();
        assertEquals(2, external[0]);
        assertEquals(TMSDKWifiManager.EventType.SPEED_DOWNLOAD, events.get(1));
        // The download click is also counted in the report preferences, where the value 1 shows a
        // single count.
        assertEquals(1, app.getSharedPreferences("tmsdk_wifi_report", Context.MODE_PRIVATE).getInt("action_398528", 0));

        // Cancel while connected asks first; yes drops the connection and hides the bar.
        activity.findViewById(ResManager.id("tmsdk_wifi_cancel")).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定要断开当前WiFi连接吗？", dialogText(ask, "tmsdk_wifi_speed_message"));
        ask.findViewById(ResManager.id("tmsdk_wifi_speed_ok")).performClick();
        // Idling runs whatever the confirm click posted before the bar is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(visible("tmsdk_wifi_connection_bar"));

        // Again: the saved network (the system's first id, 0) is enabled, not added twice.
        clickRow(1);
        assertEquals(1, wifi.getConfiguredNetworks().size());
        // The first field of the last-enabled pair is the network id, so the click enabled the
        // network saved earlier.
        assertEquals(Integer.valueOf(saved.get(0).networkId), shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void connectsToAProtectedNetworkThroughThePasswordDialog() {
        shadowOf(wifi).setScanResults(scan());
        open();
        WifiPinnedHeaderAdapter list = listAdapter();
        waitUntil(() -> list.getCount() == 5);

        // Row 3 is HomeNet, which is WPA2, so the click opens the password dialog instead of
        // connecting.
        clickRow(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("HomeNet", dialogText(dialog, "tmsdk_wifi_title"));
        EditText input = dialog.findViewById(ResManager.id("tmsdk_wifi_input"));
        CharSequence masked = input.getTransformationMethod().getTransformation("secret12", input);
        // The transformation hides all but the last character, so the eight characters of secret12
        // give seven dots and a 2.
        assertEquals("●●●●●●●2", TextUtils.substring(masked, 0, masked.length()));
        assertEquals(8, masked.subSequence(0, 8).length());
        // Five characters are fewer than the eight required, so the OK click shows a toast and
        // leaves the dialog open.
        input.setText("short");
        dialog.findViewById(ResManager.id("tmsdk_wifi_ok")).performClick();
        assertEquals("密码长度不小于8", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A wrong password: the system drops the network, the bar says so.
        input.setText("wrongpass");
        dialog.findViewById(ResManager.id("tmsdk_wifi_ok")).performClick();
        assertFalse(dialog.isShowing());
        // An eight-character or longer password closes the dialog and is saved in quotes as the
        // network's pre-shared key.
        assertEquals("\"wrongpass\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
        // The disconnected report for HomeNet is what turns the bar to failure.
        systemReports(NetworkInfo.State.DISCONNECTED, "HomeNet");
        assertEquals("连接失败", text("tmsdk_wifi_state"));

        // The right one replaces it.
        clickRow(3);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ResManager.id("tmsdk_wifi_input"))).setText("rightpass");
        dialog.findViewById(ResManager.id("tmsdk_wifi_ok")).performClick();
        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        // The new password replaces the saved configuration, so there is still only one, and it
        // holds the new key.
        assertEquals(1, saved.size());
        assertEquals("\"rightpass\"", saved.get(0).preSharedKey);
        systemReports(NetworkInfo.State.CONNECTED, "HomeNet");
        assertEquals("连接成功", text("tmsdk_wifi_state"));
        assertEquals("HomeNet", text("tmsdk_wifi_ssid"));
    }

    @Test
    public void protectedNetworksOnlyAreListedWithoutTheNoneHint() {
        // Only the protected HomeNet entry is in range.
        shadowOf(wifi).setScanResults(Arrays.asList(scan().get(1))); // in range, but none free
        open();
        // listAdapter can return null before the adapter is set, hence the null check before
        // counting rows.
        waitUntil(() -> WifiListCache.hasResult() && listAdapter() != null && listAdapter().getCount() > 0);
        // An extra idle applies anything posted after the cache got its result, before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rowTexts(listAdapter()).contains("HomeNet"));
        assertFalse(visible("tmsdk_wifi_no_wifi"));
    }

    @Test
    public void showsTheNoneSwitchWaitingAndToastHints() {
        LocationManager location = app.getSystemService(LocationManager.class);
        // With GPS off, opening the screen shows the toast asking for location and the empty hint.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        waitUntil(() -> visible("tmsdk_wifi_no_wifi"));
        assertEquals("请打开位置信息（GPS），以便扫描附近的WiFi", ShadowToast.getTextOfLatestToast());
        assertEquals("附近没有可用的WiFi", text("tmsdk_wifi_no_wifi_hint"));
        assertEquals("刷新", text("tmsdk_wifi_refresh"));
        // The switch is checked because WiFi is on in the shadow manager from the start.
        assertTrue(((Switch) activity.findViewById(ResManager.id("tmsdk_wifi_wifi_switch"))).isChecked());
        assertFalse(visible("tmsdk_wifi_switch_hint"));

        // Refresh scans again; the scan runs until the system has results.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(ResManager.id("tmsdk_wifi_refresh")).performClick();
        waitUntil(() -> visible("tmsdk_wifi_waiting"));
        // While the screen waits, exactly one receiver for scan results is registered.
        assertEquals(1, scanReceivers());
        shadowOf(wifi).setScanResults(scan());
        // The broadcast ends the scan, and the new results fill the list.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitUntil(() -> listAdapter().getCount() == 5);
        assertFalse(visible("tmsdk_wifi_waiting"));
        assertFalse(visible("tmsdk_wifi_no_wifi"));

        // Wi-Fi off: the hint offers to turn it on, the switch follows.
        wifi.setWifiEnabled(false);
        wifiStateChanged(WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_ENABLED);
        assertTrue(visible("tmsdk_wifi_no_wifi"));
        assertEquals("WIFI已关闭，请手动打开", text("tmsdk_wifi_no_wifi_hint"));
        assertEquals("打开WiFi", text("tmsdk_wifi_refresh"));
        assertFalse(((Switch) activity.findViewById(ResManager.id("tmsdk_wifi_wifi_switch"))).isChecked());
        assertTrue(visible("tmsdk_wifi_switch_hint"));
        // While WiFi is off, the refresh button turns it back on.
        activity.findViewById(ResManager.id("tmsdk_wifi_refresh")).performClick();
        assertTrue(wifi.isWifiEnabled());
        wifiStateChanged(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED);
        assertFalse(visible("tmsdk_wifi_no_wifi"));
        assertTrue(((Switch) activity.findViewById(ResManager.id("tmsdk_wifi_wifi_switch"))).isChecked());
        assertFalse(visible("tmsdk_wifi_switch_hint"));
        // The switch click turns WiFi off in the shadow manager.
        activity.findViewById(ResManager.id("tmsdk_wifi_wifi_switch")).performClick();
        assertFalse(wifi.isWifiEnabled());

        // Without the location permission there is nothing to offer.
        wifi.setWifiEnabled(true);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        // Pausing and resuming makes the screen check the permission again, and without it the
        // hint changes and refresh is hidden.
        controller.pause().resume();
        waitUntil(() -> "无位置权限，请到系统设置中设置".equals(text("tmsdk_wifi_no_wifi_hint")));
        assertFalse(visible("tmsdk_wifi_refresh"));
    }

    @Test
    public void closingTheScreenDuringAScanReleasesItsReceiverAndThread() {
        // No scan results are set, so the scan stays waiting with its receiver registered.
        open(); // the system has no results yet
        waitUntil(() -> visible("tmsdk_wifi_waiting"));
        assertEquals(1, scanReceivers());
        // The private handler thread is read by reflection, so its end can be checked once the
        // screen is gone.
        HandlerThread updates = ReflectionHelpers.getField(WifiListManager.getInstance(), "handlerThread");
        // Destroying the screen mid-scan unregisters the receiver at once, but the thread stops on
        // its own, so that is polled.
        controller.pause().stop().destroy();
        assertEquals(0, scanReceivers());
        waitUntil(() -> !updates.isAlive());
    }

    @Test
    public void theStatusBarExtrasTintTheBarAndAskForDarkIcons() {
        Intent intent = new Intent(app, WifiSDKUIActivity.class)
                .putExtra(TMSDKWifiManager.KEY_STATUS_IMMERSION, true)
                .putExtra(TMSDKWifiManager.KEY_STATUS_UI, true);
        activity = Robolectric.buildActivity(WifiSDKUIActivity.class, intent).setup().get();
        assertEquals(app.getColor(ResManager.color("tmsdk_wifi_status_bar_color")), activity.getWindow().getStatusBarColor());
        assertTrue(activity.findViewById(ResManager.id("tmsdk_wifi_main_root")).getFitsSystemWindows());
        // Masking with the flag tests only the light-status-bar bit and ignores any other flags on
        // the decor view.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private void open() {
        // setup runs the activity through create, start and resume, so the first scan starts
        // before open returns.
        controller = Robolectric.buildActivity(WifiSDKUIActivity.class).setup();
        activity = controller.get();
    }

    private WifiPinnedHeaderAdapter listAdapter() {
        return (WifiPinnedHeaderAdapter) ((ListView) activity.findViewById(ResManager.id("tmsdk_wifi_mylistview"))).getAdapter();
    }

    private View rowView(int position) {
        // A null convertView makes the adapter build a new row each call, so the views found are
        // not the ones on screen.
        return listAdapter().getView(position, null, activity.findViewById(ResManager.id("tmsdk_wifi_mylistview")));
    }

    private List<String> rowTexts(WifiPinnedHeaderAdapter list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = rowView(i);
            TextView title = row.findViewById(ResManager.id("tmsdk_wifi_tv"));
            // Header rows use a different title id than network rows, so the other id is tried
            // when the first is missing.
            if (title == null) {
                title = row.findViewById(ResManager.id("tmsdk_wifi_main_title"));
            }
            texts.add(title.getText().toString());
        }
        return texts;
    }

    private void clickRow(int position) {
        ListView listView = activity.findViewById(ResManager.id("tmsdk_wifi_mylistview"));
        // The position is also passed as the row id; idling runs the work the click posts to the
        // main looper.
        listView.performItemClick(rowView(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's word on the connection: NETWORK_STATE_CHANGED with this state for this SSID. */
    private void systemReports(NetworkInfo.State state, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // When connected, the connection info gets network id 1 and the COMPLETED state; otherwise
        // it gets -1 and DISCONNECTED, so both agree with the broadcast.
        shadowOf(info).setNetworkId(state == NetworkInfo.State.CONNECTED ? 1 : -1);
        shadowOf(info).setSupplicantState(state == NetworkInfo.State.CONNECTED
                ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
        // The NetworkInfo is of WiFi type and available, with the detailed state matching the
        // given state.
        NetworkInfo network = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        // Idling delivers the broadcast to the screen's receiver before the caller checks any
        // text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wifiStateChanged(int state, int previous) {
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long scanReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).count();
    }

    private boolean visible(String id) {
        return activity.findViewById(ResManager.id(id)).getVisibility() == View.VISIBLE;
    }

    private String text(String id) {
        return ((TextView) activity.findViewById(ResManager.id(id))).getText().toString();
    }

    private static String dialogText(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResManager.id(id))).getText().toString();
    }

    /** The scans run on the manager's own thread; its results reach the screen through the main looper. */
    public static void waitUntil(BooleanSupplier condition) {
        // Up to 1000 rounds of idling and a 10 ms sleep give the worker thread about ten seconds
        // before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }
}
