/*
 * Runs VerifyRegisterPhoneTask under Robolectric for two phone numbers and checks where the task
 * sends the user. A registered number leads to a login intent, started for result, that carries
 * the account's id, name and a non-empty ticket token. A restricted number shows a dialog fragment
 * instead. Each test runs the task and then polls with await, because the task answers
 * asynchronously.
 */
package com.xiaomi.passport.task;

import static com.xiaomi.passport.PassportTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;

import com.xiaomi.passport.api.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone check before an uplink registration (SIM id, no ticket), against the sign-in stand-in
 * (accounts in stubs/server/data/passport.json).
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyRegisterPhoneTaskTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The application context is set through AppContextHolder before any task is built, so the
        // task can look it up.
        AppContextHolder.setApplicationContext(RuntimeEnvironment.getApplication()); // as the passport screens do
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void verify(String phone) {
        // Both tests use the same builder flags, package name and hashed SIM id "sim-1" and differ
        // only in the number, so the server's data for that number decides which branch the task
        // takes.
        new VerifyRegisterPhoneTask.Builder(activity, true, false, "com.xiaomi.mimobile.noti")
                .setRegPhoneNum(phone).setHashedSimId("sim-1").build().execute();
    }

    @Test
    public void registeredPhoneGoesToLoginWithItsAccount() {
        verify("13800000001");
        // peek leaves the intent in the queue so the next line can take it, and polling is needed
        // because the answer arrives off the test thread.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN", login.getAction());
        assertEquals("10001", login.getStringExtra("extra_user_id"));
        assertEquals("alice", login.getStringExtra("extra_username"));
        // This extra tells the login screen that the number still belongs to an existing account.
        assertTrue(login.getBooleanExtra("registered_but_not_recycled_phone", false));
        assertTrue(!login.getStringExtra("extra_ticket_token").isEmpty());
    }

    @Test
    public void restrictedPhoneShowsTheRestrictedDialog() {
        verify("13800000099");
        // The dialog is found by its tag, and await is needed because the fragment is only added
        // once the task's answer comes back.
        await(() -> activity.getFragmentManager().findFragmentByTag("Register restricted") != null);
        assertTrue(((DialogFragment) activity.getFragmentManager().findFragmentByTag("Register restricted"))
                .getDialog().isShowing());
    }
}
