/*
 * Walks the subscription flow through the offer screen, the SIM picker and MaddingActivity,
 * against the back end and the SIM content provider that Phone sets up. CallFlags carries the
 * chosen SIM slot and number from the picker into MaddingActivity, and the tests either read them
 * after the picker or set them directly before building MaddingActivity with a "from" extra. The
 * tests use from 1 for subscribing and from 2 for unsubscribing, and check the next started
 * activity, saved flags and the back-end user record. Injected outages and busy answers exercise
 * the refusals and the polling that follows.
 */
package com.norlalin.mimobile.noti.view.activity;

import static com.norlalin.mimobile.noti.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norlalin.mimobile.noti.CallFlags;
import com.norlalin.mimobile.noti.Phone;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.model.sp.ImsiSp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J5 offer, J6 subscribe, J7 unsubscribe: OpenUp → SIM choice → Madding, against the back end and the virtual-SIM provider. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    static Intent nextActivity() {
        Intent[] next = new Intent[1];
        // The started intent is captured inside the condition because getNextStartedActivity
        // removes it from the queue.
        Phone.waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    static Activity madding(int from) {
        // The "from" extra selects the flow: the tests pass 1 to subscribe and 2 to unsubscribe.
        return Robolectric.buildActivity(MaddingActivity.class, new Intent(app(), MaddingActivity.class).putExtra("from", from))
                .setup().get();
    }

    static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is showing, so callers can compare with "text".equals(...)
        // inside a wait without a null check.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(id)).getText().toString() : null;
    }

    @Test
    public void offerSubscribesWithTheActivatedSim() {
        Phone.signIn("20501");
        // One activated SIM means the offer skips the picker and fills CallFlags from slot 0.
        Phone.activatedSim("13000002501");
        OpenUpActivity offer = Robolectric.buildActivity(OpenUpActivity.class).setup().get();
        // Scrolling 400 px passes the 65 dp threshold, and back to top clears the title again.
        offer.findViewById(R.id.scallview_openup).scrollTo(0, 400); // past 65 dp: the title shows
        TextView title = offer.findViewById(R.id.tv_title_openup);
        assertEquals("来电留言", title.getText().toString());
        offer.findViewById(R.id.bt_totop_openUp).performClick();
        assertEquals("", title.getText().toString());
        offer.findViewById(R.id.openup1).performClick();
        // The first link opens HelpUsActivity, the second asks for page 5 and the agreement for
        // page 1, each through the "where" extra.
        assertEquals(HelpUsActivity.class.getName(), nextActivity().getComponent().getClassName());
        offer.findViewById(R.id.openup2).performClick();
        assertEquals(5, nextActivity().getIntExtra("where", 0));
        offer.findViewById(R.id.agreement_openup).performClick();
        assertEquals(1, nextActivity().getIntExtra("where", 0));
        offer.findViewById(R.id.cb_openop).performClick(); // not agreed: nothing happens
        offer.findViewById(R.id.bt_openup).performClick();
        // With the box unticked the subscribe button starts nothing, so the queue stays empty.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        offer.findViewById(R.id.cb_openop).performClick();
        offer.findViewById(R.id.bt_openup).performClick();
        Intent next = nextActivity();
        assertEquals(MaddingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("from", 0));
        // The offer stores the activated slot and its number in CallFlags before it starts
        // MaddingActivity with from 1.
        assertEquals(0, CallFlags.simIndex);
        assertEquals("13000002501", CallFlags.simNumber);
    }

    @Test
    public void offerWithTwoSimsLetsThePickerChoose() {
        Phone.signIn("20503");
        Phone.sims("13000002503", "15500002504");
        app().getContentResolver().call(Phone.SIM, "activateSim", "0", null);
        // Both slots are activated through the provider's activateSim call, so the offer must open
        // the picker rather than pick a slot itself.
        app().getContentResolver().call(Phone.SIM, "activateSim", "1", null);
        OpenUpActivity offer = Robolectric.buildActivity(OpenUpActivity.class).setup().get();
        offer.findViewById(R.id.bt_openup).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("15500002504", ((TextView) picker.findViewById(R.id.number2_dialog_sim)).getText().toString());
        View card2 = picker.findViewById(R.id.llCard2_simdialog_sim);
        // Only ACTION_DOWN is sent first: the card turns to the pressed colour, but no choice is
        // made yet and isDefaultSim stays false.
        card2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(0xff45b8ee, ((TextView) picker.findViewById(R.id.card2_dialog_sim)).getCurrentTextColor()); // simdialogColorProgress
        assertFalse(CallFlags.isDefaultSim);
        // The ACTION_UP completes the choice, so CallFlags then holds slot 1 and its number.
        card2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(MaddingActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(1, CallFlags.simIndex);
        assertEquals("15500002504", CallFlags.simNumber);
    }

    @Test
    public void offerRefusesVirtualOrMissingSims() {
        Phone.signIn("20502");
        // Three refusals follow on the same screen: no card at all, a card with no number (nosim),
        // and an embedded subscription (virtualsim).
        Phone.sims(); // no SIM slot: the provider lists no card
        OpenUpActivity offer = Robolectric.buildActivity(OpenUpActivity.class).setup().get();
        offer.findViewById(R.id.bt_openup).performClick();
        assertEquals("手机中没有电话卡，请检查后重试", ShadowToast.getTextOfLatestToast());
        Phone.sims((String) null);
        offer.findViewById(R.id.bt_openup).performClick();
        assertEquals(app().getString(R.string.nosim), ShadowToast.getTextOfLatestToast());
        shadowOf(app().getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfoList(
                java.util.Collections.singletonList(org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setSimSlotIndex(0).setNumber("13000002502").setIsEmbedded(true).buildSubscriptionInfo()));
        offer.findViewById(R.id.bt_openup).performClick();
        assertEquals(app().getString(R.string.virtualsim), ShadowToast.getTextOfLatestToast());
        // None of the three refusals starts an activity.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void subscribeForwardsCallsAndRegistersAtTheBackEnd() {
        Phone.signIn("20601");
        Phone.activatedSim("13000002601");
        // MaddingActivity reads the slot and number from CallFlags, so they are set here as the
        // offer would set them.
        CallFlags.simIndex = 0;
        CallFlags.simNumber = "13000002601";
        Activity madding = madding(1);
        Phone.waitFor(() -> {
            try {
                return Phone.user("20601").contains("\"subscribed\":true");
            } catch (IllegalStateException notYetKnown) {
                return false;
            }
        });
        // The error is armed only after registration is seen, so it hits the first status poll,
        // and the flow must still reach the list screen.
        Phone.send("https://api.example/stub/outage", "requests=1&code=503", null); // the first status poll answers an error
        Intent next = nextActivity();
        assertEquals(MostActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(madding.isFinishing());
        assertTrue(PerminssionSp.getPermission());
        assertEquals("13000002601", NumSp.getNum());
        // The forward target for slot 0 is kept under forward0 in the virtualsim preferences.
        assertEquals("13000000001", app().getSharedPreferences("virtualsim", 0).getString("forward0", null)); // the unicom target
        assertTrue(Phone.user("20601").contains("\"mobile\":\"13000002601\",\"status\":2,\"entrID\":2,\"subscribed\":true"));
        // The back-end record carries the app's version code as versionNo.
        assertTrue(Phone.user("20601").contains("\"versionNo\":\"" + com.norlalin.mimobile.noti.utils.DeviceUtils.getVersionCode(app()) + "\""));
    }

    @Test
    public void aTelecomSimDialsTheForwardCodeOnItsOwnSlot() {
        Phone.signIn("20603");
        Phone.activatedSim("13300002603"); // 电信
        CallFlags.simIndex = 0;
        CallFlags.simNumber = "13300002603";
        madding(1);
        // Confirms the activation dialog, which makes the app dial the forward code itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_setting_jihuo).performClick();
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:*9215500000001", dial.getDataString());
        // The call goes out on the first call-capable account rather than on the default one.
        assertEquals(app().getSystemService(TelecomManager.class).getCallCapablePhoneAccounts().get(0),
                dial.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        // After dialing, the flow still goes on to the list screen.
        assertEquals(MostActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void subscribeRefusals() {
        Phone.signIn("20602");
        // The number is registered to another account, so the subscribe must end in a
        // duplicate-registration prompt with the permission still false.
        Phone.subscribed("20699", "13000002602"); // the number is another account's
        Phone.activatedSim("13000002602");
        CallFlags.simIndex = 0;
        CallFlags.simNumber = "13000002602";
        madding(1);
        Phone.waitFor(() -> "重复注册".equals(dialogText(R.id.tv_prompt)));
        assertFalse(PerminssionSp.getPermission());

        // One busy answer makes MaddingActivity finish with the busy toast instead of showing a
        // prompt.
        Phone.send("https://api.example/stub/busy", "requests=1", null); // the back end is busy
        Activity busy = madding(1);
        Phone.waitFor(busy::isFinishing);
        assertEquals("服务器访问量过大,请过段时间再试", ShadowToast.getTextOfLatestToast());

        CallFlags.isDefaultSim = true;
        // Slot 1 has no SIM, so setting up forwarding fails and the carrier-failure prompt is
        // shown.
        CallFlags.simIndex = 1; // no SIM there: forwarding fails
        madding(1);
        Phone.waitFor(() -> "呼叫转移设置失败，请联系您的运营商客服".equals(dialogText(R.id.tv_prompt)));
    }

    @Test
    public void unsubscribeCancelsForwardingAndLeavesTheBackEnd() {
        Phone.subscriber("20701", "13000002701");
        Phone.activatedSim("13000002701");
        // The saved permission is set so the app starts as a subscriber before unsubscribing.
        PerminssionSp.savePermission(true);
        madding(2);
        Intent next = nextActivity();
        assertEquals(OpenUpActivity.class.getName(), next.getComponent().getClassName());
        // Unsubscribing clears the saved permission and routes back to the offer.
        assertFalse(PerminssionSp.getPermission());
        assertTrue(Phone.user("20701").contains("\"subscribed\":false"));
    }

    @Test
    public void leavingWhileTheStatusPollFailsEndsThePolling() throws Exception {
        Phone.subscriber("20703", "13000002703");
        Phone.sims((String) null);
        // The flag starts false, so the wait below can see it turn true once the unsubscribe has
        // gone through.
        ImsiSp.saveisFirst(false);
        ActivityController<MaddingActivity> madding = Robolectric.buildActivity(MaddingActivity.class,
                new Intent(app(), MaddingActivity.class).putExtra("from", 2)).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.tuiding_warring_dialog).performClick();
        Phone.waitFor(ImsiSp::getisFirst); // unsubscribed: the status poll is due in 2 s
        Phone.send("https://api.example/stub/outage", "requests=2", null);
        // Advancing the main looper by 2 s lets the scheduled status poll go out into the outage
        // of two requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the poll goes out and fails
        // Destroying the screen before the retry is the point of the test: any later poll would
        // start an activity.
        madding.pause().stop().destroy(); // the user has left meanwhile
        // Up to 100 rounds, each advancing the looper 100 ms and sleeping 20 ms, which gives about
        // 10 s of looper time. The peek leaves the intent queued so the final assert still sees
        // it.
        for (int i = 0; i < 100 && shadowOf(app()).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        Phone.send("https://api.example/stub/outage", "requests=0", null);
        assertEquals(null, shadowOf(app()).getNextStartedActivity()); // no poll after the screen is gone
    }

    @Test
    public void unsubscribeWithoutTheSimAsksFirst() {
        Phone.subscriber("20702", "13000002702");
        Phone.sims((String) null);
        // The number is in no SIM, so unsubscribing first warns that forwarding will stay set.
        madding(2);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("开通业务号码不在当前手机中，注销将不会取消呼叫转移号码，是否继续注销？",
                ((TextView) warning.findViewById(R.id.tv_warring)).getText().toString());
        warning.findViewById(R.id.tuiding_warring_dialog).performClick();
        assertEquals(OpenUpActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Confirming the warning still unsubscribes at the back end.
        assertTrue(Phone.user("20702").contains("\"subscribed\":false"));
    }
}
