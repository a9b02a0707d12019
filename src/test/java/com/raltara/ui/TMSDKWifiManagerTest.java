/*
 * Drives the WiFi manager singleton's listener API against a Robolectric WifiManager that holds
 * the shared four-entry scan. setUp clears the SDK statics through the activity test's helper,
 * grants the WiFi and location permissions, and installs the scan. One listener appends every
 * list-check state and every connection result to its own list, so the tests can assert on both
 * order and count. Results arrive from the manager's worker thread, so the tests poll with
 * waitUntil, which idles the main looper between checks.
 */
package com.raltara.ui;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static com.raltara.ui.WifiSDKUIActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calvilia.AccessPointInfo;
import calvilia.WifiListManager;

/** The host's calls: background updates, the free check and the connection result. */
@RunWith(RobolectricTestRunner.class)
public class TMSDKWifiManagerTest {
    private WifiManager wifi;
    /**
     * Both lists are per-instance and start empty for each test, because JUnit builds a new test
     * object for every method.
     */
    private final List<Integer> lists = new ArrayList<>();
    private final List<Integer> connections = new ArrayList<>();
    private final TMSDKWifiManager.TMSDKWifiResultListener listener = new TMSDKWifiManager.TMSDKWifiResultListener() {
        @Override
        public void onConnectionFinish(int result) {
            connections.add(result);
        }

        @Override
        public void onWifiListCheckFinish(int state) {
            lists.add(state);
        }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        WifiSDKUIActivityTest.resetWifiSdk(app);
        shadowOf(app).grantPermissions(ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        wifi = app.getSystemService(WifiManager.class);
        // The results must be set before any update or check starts, since the manager reads them
        // from the shadow WifiManager.
        shadowOf(wifi).setScanResults(WifiSDKUIActivityTest.scan());
    }

    @Test
    public void backgroundUpdatesCountTheFreeNetworksAndAConnectTimesOut() {
        TMSDKWifiManager manager = TMSDKWifiManager.getInstance();
        manager.registerListener(listener);
        manager.startUpdateTask();
        // The wait is for 1 and not for any value, because the -7 state arrives first and would
        // end a looser wait too early.
        waitUntil(() -> lists.contains(1));
        // The system's last results first (-7, raw only), then the free check: one open SSID.
        assertEquals(Integer.valueOf(-7), lists.get(0));
        // CafeFree appears twice in the scan under two BSSIDs, and the fourth open entry has an
        // empty SSID, so one open SSID remains.
        assertEquals(Integer.valueOf(1), lists.get(lists.size() - 1));

        WifiListManager.getInstance().connectWifi(new AccessPointInfo("CafeFree", -45), null);
        // Connecting to the open network saves one configuration with the system before any result
        // is reported.
        assertEquals(1, wifi.getConfiguredNetworks().size());
        // This advances the main looper's clock by 30 s with no connected broadcast sent, which is
        // enough for the timeout to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Exactly one connection callback arrived, and it reports the timeout.
        assertEquals(Arrays.asList(WifiStateCode.TIME_OUT), connections);
        // After the timeout, the saved configuration has been removed again.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        manager.unRegisterListener(listener);
    }

    @Test
    public void theFreeCheckKeepsToTheThresholds() {
        TMSDKWifiManager manager = TMSDKWifiManager.getInstance();
        HashMap<Integer, Double[]> thresholds = new HashMap<>();
        // With a range of -40 to 0, the strongest CafeFree entry at -45 falls below -40, and the
        // -70 entry does too, so no open network passes.
        thresholds.put(TMSDKWifiManager.FILTER_SIGNAL_STRENGTH, new Double[] {-40.0, 0.0});
        manager.setThresholds(thresholds, false);
        manager.startCheckFreeWifi(listener);
        waitUntil(() -> !lists.isEmpty());
        assertEquals(Arrays.asList(WifiStateCode.UPDATE_HAS_FREE_NO_IN_THRESHOLD), lists);

        // The list is cleared so the next wait cannot pass on the earlier state.
        lists.clear();
        // Lowering the bound to -50 lets the -45 entry into the range of -50 to 0, so the check
        // reports 1.
        thresholds.put(TMSDKWifiManager.FILTER_SIGNAL_STRENGTH, new Double[] {-50.0, 0.0});
        manager.setThresholds(thresholds, false);
        manager.startCheckFreeWifi(listener);
        waitUntil(() -> !lists.isEmpty());
        assertEquals(Arrays.asList(1), lists);
    }
}
