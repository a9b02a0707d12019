/*
 * Checks three entry points of the host app under Robolectric: a record-fetch service started
 * through MutualWithMi, a status service started by a country-code change, and an account-change
 * receiver. Robolectric only records the intents passed to startService, so each service test
 * takes the intent from the shadow application and builds and starts that service by hand. Results
 * come through work the services do off the test's own call, so the tests poll with Phone.waitFor
 * on shared preferences or on the user record the Phone helper keeps. The receiver test calls
 * onReceive directly and then reads back the preferences and the account singleton.
 */
package com.norlalin.mimobile.noti.view.service;

import static com.norlalin.mimobile.noti.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norlalin.mimobile.noti.Phone;
import com.norlalin.mimobile.noti.account.AccountsChangedReceiver;
import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.exit.UserNameManager;
import com.norlalin.mimobile.noti.model.sp.LinerLineSp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.model.task.UserName;
import com.norlalin.mimobile.noti.net.MutualWithMi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The host's entries: NumberService, SetStatusService (through MutualWithMi) and AccountsChangedReceiver. */
@RunWith(RobolectricTestRunner.class)
public class HostEntriesTest {

    @Test
    public void numberServiceFetchesTheNewRecords() {
        Phone.subscriber("21301", "13000003301");
        Phone.call("13900013301", "13000003301", 0);
        MutualWithMi.doObtainItem();
        // getNextStartedService pops the oldest queued start, and the class-name check pins that
        // the fetch asked for NumberService and not some other service.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(NumberService.class.getName(), started.getComponent().getClassName());
        // Without this step the service would never run, and the wait below would time out.
        Robolectric.buildService(NumberService.class, started).create().startCommand(0, 1);
        Phone.waitFor(() -> LinerLineSp.getLinerLine() != 0); // advanced once the records are stored
        List<UserName> rows = new UserNameManager().loadUserNames(); // the list's own query
        assertEquals(1, rows.size());
        assertEquals("13900013301", rows.get(0).getCaller());
        // With one stored row, the saved mark equals that row's time, so the mark is taken from
        // the stored record rather than set independently.
        assertEquals(rows.get(0).getTime(), LinerLineSp.getLinerLine());
    }

    @Test
    public void countryCodeGoesToTheBackEndOnlyWithANumber() {
        Phone.signIn("21302");
        MutualWithMi.notifyCountryCodeChanged("852"); // no number stored yet: dropped
        // A null here means nothing was queued, so the first change, made before any number was
        // saved, started no service at all.
        assertEquals(null, shadowOf(app()).getNextStartedService());
        // Both the back end's subscription and the locally saved number are set, and only after
        // both does the same notification queue a start.
        Phone.subscribed("21302", "13000003302");
        NumSp.saveNum("13000003302");
        MutualWithMi.notifyCountryCodeChanged("852");
        Intent started = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(SetStatusService.class, started).create().startCommand(0, 1);
        // The back end's user record is matched as JSON text, so the country code must have
        // reached it through SetStatusService.
        Phone.waitFor(() -> Phone.user("21302").contains("\"countryCode\":\"852\""));
    }

    @Test
    public void accountRemovalForgetsTheAccount() {
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof AccountsChangedReceiver
                && w.intentFilter.hasAction("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED"))); // by the Application's set-up
        Phone.signIn("21303");
        // These two calls fill the singleton's cached account and token, so the removal below has
        // something to clear.
        XiaomiAccount.getInstance().getAccount(app());
        XiaomiAccount.getInstance().getServiceTokenSync();
        // The flag is set to true first so that its reset to false is visible.
        PerminssionSp.saveMiIdPermission(true);
        Intent removed = new Intent("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED").putExtra("extra_update_type", 1);
        new AccountsChangedReceiver().onReceive(app(), removed); // the platform tells no sender: dropped
        // The flag is still true, so the broadcast without a known sender changed nothing.
        assertTrue(PerminssionSp.getMiIdPermission());
        // The anonymous subclass overrides only getSender and keeps the real onReceive, so the
        // same intent now takes the removal path.
        new AccountsChangedReceiver() {
            @Override
            public String getSender(Intent intent) { // the OS's hidden sender of the broadcast
                return "com.xiaomi.account";
            }
        }.onReceive(app(), removed);
        assertFalse(PerminssionSp.getMiIdPermission());
        // After the removal, the cached account and the token both read as null.
        assertEquals(null, XiaomiAccount.getInstance().getAccount());
        assertEquals(null, XiaomiAccount.getInstance().getAuthToken());
    }
}
