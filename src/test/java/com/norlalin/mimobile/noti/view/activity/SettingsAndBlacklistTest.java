/*
 * Drives the settings screen and the blacklist screen in Robolectric against a running back end,
 * then checks the result both in the app's saved flags and in what the back end reports. The
 * settings tests click the pause and channel switches and the cancel-code rows, and confirm
 * warning dialogs through their latest-dialog button. The blacklist tests seed entries through the
 * BlackListOperate endpoint, drive the add dialog and row delete buttons, and read the list back
 * through GETBlackList. Every asynchronous outcome is handed to Phone.waitFor as a condition
 * rather than asserted at once.
 */
package com.norlalin.mimobile.noti.view.activity;

import static com.norlalin.mimobile.noti.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norlalin.mimobile.noti.Phone;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.view.views.MySwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J11 settings (pause, channel, cancel codes) and J12 the blacklist, against the back end. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndBlacklistTest {

    /**
     * Signs the account in with the number and sets the saved subscription permission, so the
     * screens start as for a subscribed user.
     */
    static void subscriber(String userId, String number) {
        Phone.subscriber(userId, number);
        PerminssionSp.savePermission(true);
    }

    @Test
    public void settingsPauseAndSwitchTheChannelAtTheBackEnd() {
        subscriber("21101", "13000003101");
        Settingactivity settings = Robolectric.buildActivity(Settingactivity.class).setup().get();
        settings.findViewById(R.id.sw_setting).performClick();
        // The pause click completes off the main thread, so the test waits for the saved
        // call-state flag before it touches the next switch.
        Phone.waitFor(PerminssionSp::getCallStatePermission);
        settings.findViewById(R.id.sw_changetype).performClick(); // asks first
        // Confirms the warning dialog that the channel switch opens. Without this click the switch
        // is never sent to the back end.
        ShadowDialog.getLatestDialog().findViewById(R.id.tuiding_warring_dialog).performClick();
        Phone.waitFor(PerminssionSp::getChannelStatePermission);
        // The back-end record for the user must now carry both the new status and the new entry
        // id.
        assertTrue(Phone.user("21101").contains("\"status\":1,\"entrID\":1"));
    }

    @Test
    public void settingsRevertARefusedSwitchAndDialCancelCodes() {
        Phone.signIn("21102");
        // The number is saved only locally, so the back end refuses the pause and the screen must
        // undo the switch.
        NumSp.saveNum("13000003102"); // not subscribed at the back end: 0001
        // A single SIM with no number means no SIM holds the saved number, which picks the
        // plain-call branch for the cancel codes.
        Phone.sims((String) null);
        Settingactivity settings = Robolectric.buildActivity(Settingactivity.class).setup().get();
        MySwitch pause = settings.findViewById(R.id.sw_setting);
        pause.performClick();
        Phone.waitFor(() -> "暂停服务操作失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // The refused pause leaves the saved flag false, which shows the switch state was rolled
        // back.
        assertFalse(PerminssionSp.getCallStatePermission());
        // Clears the toast so the second wait cannot be met by the toast from the first refusal.
        ShadowToast.reset();
        pause.performClick(); // turned back off: this click turns it on again and asks again
        Phone.waitFor(() -> "暂停服务操作失败，请重试".equals(ShadowToast.getTextOfLatestToast()));

        settings.findViewById(R.id.canceldowncall).performClick(); // no SIM holds the number: a plain call
        ShadowDialog.getLatestDialog().findViewById(R.id.tuiding_warring_dialog).performClick();
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // Each '#' is percent-encoded as %23 in the tel: URI.
        assertEquals("tel:%23%2367%23", dial.getDataString());
        settings.findViewById(R.id.cancelnohavecall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tuiding_warring_dialog).performClick();
        assertEquals("tel:%23%2361%23", shadowOf(app()).getNextStartedActivity().getDataString());

        Phone.activatedSim("13000003102"); // the SIM holds the number but offers no calling account
        // With no call-capable accounts, the dial intent must carry no phone-account extra even
        // though the SIM holds the number.
        shadowOf(app().getSystemService(TelecomManager.class)).clearAccounts();
        settings.findViewById(R.id.canceldowncall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tuiding_warring_dialog).performClick();
        dial = shadowOf(app()).getNextStartedActivity();
        assertEquals("tel:%23%2367%23", dial.getDataString());
        assertEquals(null, dial.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    static int rows(BlackActivity black) {
        ListView list = black.findViewById(R.id.lv_black);
        // Counts zero when the list has no adapter or is hidden (GONE or INVISIBLE), so an empty
        // list shown as the no-message view also counts as zero.
        return list.getAdapter() == null || list.getVisibility() != View.VISIBLE ? 0 : list.getAdapter().getCount();
    }

    /**
     * Opens the add dialog, types the number and confirms. It returns without waiting, so callers
     * wait for the row count or a toast themselves.
     */
    static void add(BlackActivity black, String number) {
        black.findViewById(R.id.add_black).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edtnumber_black_dialog)).setText(number);
        input.findViewById(R.id.ok_addblack_dialog).performClick();
    }

    @Test
    public void blacklistListsAddsAndDeletes() {
        subscriber("21201", "13000003201");
        // Seeds one blacklisted caller for this user at the back end before any screen opens, so
        // the first load must show exactly one row.
        Phone.send("https://service.example/yh5/BlackListOperate",
                "caller=13900012001&miid=21201&called=13000003201&operate=1", null);
        Settingactivity settings = Robolectric.buildActivity(Settingactivity.class).setup().get();
        settings.findViewById(R.id.black_setting).performClick(); // the settings row is the way in
        // Builds the blacklist screen from the intent that the settings row started, which proves
        // that the row starts it.
        BlackActivity black = Robolectric.buildActivity(BlackActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        Phone.waitFor(() -> rows(black) == 1);
        add(black, "13900012002");
        Phone.waitFor(() -> rows(black) == 2);
        ListView list = black.findViewById(R.id.lv_black);
        View first = list.getAdapter().getView(0, null, list);
        // Binding row 1 after row 0 matters because the delete handler of a bound row may depend
        // on later binds. The test keeps the first view bound first.
        list.getAdapter().getView(1, null, list); // the second row is bound after it
        first.findViewById(R.id.ivdelet_blackiteam).performClick();
        // Waits for both the success toast and the shrink to one row, because either can come
        // first.
        Phone.waitFor(() -> "移除黑名单成功".equals(ShadowToast.getTextOfLatestToast()) && rows(black) == 1);
        // Only the number added through the dialog is left at the back end, which proves the
        // delete removed the seeded entry.
        assertEquals("{\"blackList\":[{\"blackPhoneNo\":\"13900012002\"}]}",
                Phone.send("https://service.example/yh5/GETBlackList", "miid=21201&phoneNo=13000003201", null));
    }

    /** Waits, without running the app, until the back end's blacklist for query does (or does not) hold number. */
    static void backEndLists(String query, String number, boolean listed) throws InterruptedException {
        // Polls at most 500 times with 20 ms sleeps, so it gives up after about 10 s of sleeping.
        // It returns quietly even when the state never matches, which leaves the failure to later
        // asserts.
        for (int i = 0; i < 500 && Phone.send("https://service.example/yh5/GETBlackList", query, null).contains(number) != listed; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void blacklistFailuresKeepTheRowAndCloseTheSpinner() throws Exception {
        subscriber("21203", "13000003203");
        String query = "miid=21203&phoneNo=13000003203";
        // Seeds one entry and keeps the query string so backEndLists can check the back end
        // directly.
        Phone.send("https://service.example/yh5/BlackListOperate", "caller=13900012004&miid=21203&called=13000003203&operate=1", null);
        BlackActivity black = Robolectric.buildActivity(BlackActivity.class).setup().get();
        Phone.waitFor(() -> rows(black) == 1);
        ListView list = black.findViewById(R.id.lv_black);
        // The outage is armed just before the delete click and cleared only after the spinner
        // closes, so only the removal is affected and later steps reach the back end.
        Phone.send("https://api.example/stub/outage", "requests=5", null); // the removal does not reach the server
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivdelet_blackiteam).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog has to close even when the request fails.
        Phone.waitFor(() -> !loading.isShowing());
        Phone.send("https://api.example/stub/outage", "requests=0", null);
        assertEquals("网络访问失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(black)); // still listed, as at the server

        list.getAdapter().getView(0, null, list).findViewById(R.id.ivdelet_blackiteam).performClick();
        // Waits until the removal has really reached the back end before arming the error, so the
        // one failing answer hits the list reload, not the removal.
        backEndLists(query, "13900012004", false);
        Phone.send("https://api.example/stub/outage", "requests=1&code=500", null); // the reload answers an error
        Phone.waitFor(() -> !loading.isShowing());
        // After the reload error the list shows no rows, which matches the back end, where the
        // entry is gone.
        assertEquals(0, rows(black));

        add(black, "13900012005");
        backEndLists(query, "13900012005", true);
        // Arms the outage only after the add has reached the back end, so only the reload that
        // follows goes unanswered.
        Phone.send("https://api.example/stub/outage", "requests=5", null); // the reload goes unanswered
        Phone.waitFor(() -> !loading.isShowing());
        Phone.send("https://api.example/stub/outage", "requests=0", null);
        // A reload with no answer gives a different toast from the failed removal earlier.
        assertEquals("网络访问错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blacklistEmptyAndAlreadyListed() {
        subscriber("21202", "13000003202");
        BlackActivity black = Robolectric.buildActivity(BlackActivity.class).setup().get();
        // A user with no entries gets the no-message view once the first load completes.
        Phone.waitFor(() -> black.findViewById(R.id.noMessage_black).getVisibility() == View.VISIBLE);
        add(black, "13900012003");
        Phone.waitFor(() -> rows(black) == 1);
        // Adding the same number again must give the duplicate toast and leave the row count at
        // one.
        add(black, "13900012003");
        Phone.waitFor(() -> "该号码已在你的黑名单中，无需重复添加".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rows(black));
    }
}
