/*
 * Exercises CommonUtil's calls and the free-WiFi path end to end. Call-forwarding results become
 * login and logout broadcasts, and a WiFi scan becomes a count broadcast and a notification. The
 * notification's intent passes through RouterActivity and WrapperActivity's consent screen to
 * WifiSDKUIActivity. The external download opens a market intent and clears its flag once the
 * package is added. Every test starts after resetWifiSdk, and the WiFi tests end by destroying
 * WifiListManager's shared instance.
 */
package com.xiaomi.mimobile.noti;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raltara.ui.TMSDKWifiManager;
import com.raltara.ui.WifiSDKUIActivity;
import com.raltara.ui.WifiSDKUIActivityTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import calvilia.WifiListManager;

/** CommonUtil's entries for the host, and the way from the free-WiFi notification to the screen. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WifiSDKUIActivityTest.resetWifiSdk(app);
    }

    @Test
    public void callForwardingResultsBecomeLoginAndLogoutBroadcasts() {
        // With a null bundle both broadcasts go out; sent keeps send order, so the login intent
        // comes first, with result true, and the logout carries where=1.
        CommonUtil.setCallForwardingResult("true", null);
        List<Intent> sent = sent("android.intent.action.login", "android.intent.action.logout");
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).getBooleanExtra("result", false));
        assertEquals(1, sent.get(1).getIntExtra("where", 0));

        // Clears earlier broadcasts so the second call's output is counted on its own.
        shadowOf(app).clearBroadcastIntents();
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", false);
        bundle.putInt("action", 2);
        // With a bundle only the action it names is sent (action 2 gives a logout) and its result
        // flag is carried over.
        CommonUtil.setCallForwardingResult("true", bundle);
        sent = sent("android.intent.action.login", "android.intent.action.logout");
        assertEquals(1, sent.size());
        assertEquals("android.intent.action.logout", sent.get(0).getAction());
        assertFalse(sent.get(0).getBooleanExtra("result", true));
    }

    @Test
    public void wifiUpdatesBroadcastTheFreeCountAndNotify() {
        shadowOf(app).grantPermissions(ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(WifiSDKUIActivityTest.scan());
        CommonUtil.startWifiUpdate(app);
        // The update finishes off the test thread, so the test polls until the count broadcast
        // appears.
        WifiSDKUIActivityTest.waitUntil(() -> !sent("com.xiaomi.mimobile.noti.RET_FREE_WIFI_COUNT").isEmpty());
        // One free network is expected from the scan WifiSDKUIActivityTest.scan builds; -1 would
        // mean the extra is missing.
        assertEquals(1, sent("com.xiaomi.mimobile.noti.RET_FREE_WIFI_COUNT").get(0).getIntExtra("FREE_WIFI_COUNT", -1));

        // 100 is the id the notification is posted under, and its channel must already be
        // registered with NotificationManager.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        assertNotNull(notification);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertEquals("附近有1个免费WiFi", shadowOf(notification).getContentTitle().toString());
        assertEquals("点击查看并连接", shadowOf(notification).getContentText().toString());
        // The pending intent's saved intent shows where a tap goes: RouterActivity with the target
        // and launch-source extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RouterActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("FreeWifi", tap.getStringExtra(NotiConstants.KEY_TARGET));
        assertEquals("Notification", tap.getStringExtra(NotiConstants.KEY_LAUNCH_FROM));
        WifiListManager.getInstance().destroy(false);
    }

    @Test
    public void theNotificationLeadsToTheWifiScreenAfterConsent() {
        Intent tap = new Intent(app, RouterActivity.class)
                .putExtra(NotiConstants.KEY_LAUNCH_FROM, "Notification")
                .putExtra(NotiConstants.KEY_TARGET, "FreeWifi");
        // setup runs the router through create, start and resume; it stores the launch source in
        // preferences and starts WrapperActivity.
        Activity router = Robolectric.buildActivity(RouterActivity.class, tap).setup().get();
        assertEquals("Notification", UserPreferenceManager.getLaunchFrom(app));
        Intent wrapper = shadowOf(router).getNextStartedActivity();
        assertEquals(WrapperActivity.class.getName(), wrapper.getComponent().getClassName());

        // Built from the very intent the router started, so the wrapper sees the same extras.
        Activity welcome = Robolectric.buildActivity(WrapperActivity.class, wrapper).setup().get();
        TextView policy = welcome.findViewById(R.id.policy_text);
        assertEquals("使用前请阅读并同意《用户协议与隐私政策》", policy.getText().toString());
        // The first clickable span in the policy text opens LicenseActivity.
        ClickableSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class);
        links[0].onClick(policy);
        assertEquals(LicenseActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        Button agree = welcome.findViewById(R.id.btn_try_use);
        // The agree button stays disabled until the policy checkbox is checked.
        assertFalse(agree.isEnabled());
        ((CheckBox) welcome.findViewById(R.id.accept_policy)).setChecked(true);
        assertTrue(agree.isEnabled());
        agree.performClick();
        assertTrue(UserPreferenceManager.isPrivacyAccepted(welcome));
        // Agreeing stores consent, finishes this screen and starts a second WrapperActivity.
        assertTrue(welcome.isFinishing());

        // With consent stored, a new WrapperActivity goes straight on to WifiSDKUIActivity instead
        // of showing the policy.
        Activity consented = Robolectric.buildActivity(WrapperActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        assertEquals(WifiSDKUIActivity.class.getName(),
                shadowOf(consented).getNextStartedActivity().getComponent().getClassName());
        WifiListManager.getInstance().destroy(false);
    }

    @Test
    public void theWifiManagerDownloadOpensTheSignedMarketCardAndReportsTheInstall() {
        // Consent is stored first so WrapperActivity skips the policy screen; whatever it starts
        // is then dropped by clearNextStartedActivities.
        UserPreferenceManager.setPrivacyAccepted(app);
        Robolectric.buildActivity(WrapperActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        // Reporting the download event sets the click flag, which the package-added receiver later
        // clears.
        TMSDKWifiManager.getInstance().setReportEvent(TMSDKWifiManager.EventType.SPEED_DOWNLOAD);
        assertTrue(UserPreferenceManager.getBooleanFlag(app, NotiConstants.EVENT_CLICK_SPEED_DOWNLOAD));
        TMSDKWifiManager.getExternalInterface().startExternalActivity();
        Intent[] market = {null};
        // The market intent appears only after work off the test thread, so the test polls for it.
        WifiSDKUIActivityTest.waitUntil(() -> (market[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.xiaomi.market", market[0].getPackage());
        // The signature and nonce change from call to call, so the pattern checks only their form:
        // 64 and 32 hex digits.
        assertTrue(market[0].getDataString(), market[0].getDataString().matches("market://details/detailmini\\?id=com\\.tencent\\.wifimanager"
                + "&ref=MiMobileNoti&startDownload=true&appClientId=YOUR_APP_CLIENT_ID&&appSignature=[0-9a-f]{64}&nonce=[0-9a-f]{32}"));
        // The receiver is registered asynchronously too; a broadcast sent before it exists would
        // not reach it.
        WifiSDKUIActivityTest.waitUntil(() -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof PackageAddedReceiver));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.tencent.wifimanager")));
        // idle delivers the broadcast on the main looper, where the receiver clears the flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserPreferenceManager.getBooleanFlag(app, NotiConstants.EVENT_CLICK_SPEED_DOWNLOAD));

        // On this device the plain detail page opens, with no request.
        ShadowBuild.setDevice("clover");
        TMSDKWifiManager.getExternalInterface().startExternalActivity();
        assertEquals("market://details?id=com.tencent.wifimanager", shadowOf(app).getNextStartedActivity().getDataString());
        WifiListManager.getInstance().destroy(false);
    }

    /**
     * Collects the broadcasts sent so far whose action is among the given ones, in send order;
     * repeating an action in the arguments adds each match twice.
     */
    private List<Intent> sent(String... actions) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            for (String action : actions) {
                if (action.equals(intent.getAction())) {
                    found.add(intent);
                }
            }
        }
        return found;
    }
}
