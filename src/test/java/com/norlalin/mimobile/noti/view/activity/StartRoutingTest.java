/*
 * Covers what StartActivity does after the agreement: it authenticates the signed-in account at
 * the back end and routes to the list screen, the offer screen, or closes with a toast. Each test
 * pre-seeds the account and the back-end state through Phone, builds the screen and captures the
 * first activity it starts. The routing result is checked together with the flags and numbers the
 * app saved.
 */
package com.norlalin.mimobile.noti.view.activity;

import static com.norlalin.mimobile.noti.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.norlalin.mimobile.noti.CallFlags;
import com.norlalin.mimobile.noti.Phone;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J2: start-up after the agreement: account, authentication at the back end, routing. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    @Before
    public void agreed() {
        // Marks the agreement as already accepted, so each test starts past the first-run page.
        PerminssionSp.savefirstHave(false);
    }

    private static Intent startAndWait() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes it from the queue. The wait also stops when the screen finishes, and then null
        // is returned.
        Phone.waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null || start.isFinishing());
        return next[0];
    }

    @Test
    public void subscriberIsAuthenticatedAndGoesToTheList() {
        Phone.signIn("20201");
        // The account is subscribed at the back end with this number, so authentication should
        // restore the number and the permission flags locally.
        Phone.subscribed("20201", "13000002201");
        Intent next = startAndWait();
        assertEquals(MostActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isGoChange", true)); // the first notice is still to come
        assertEquals("13000002201", NumSp.getNum());
        assertTrue(PerminssionSp.getPermission());
        assertTrue(PerminssionSp.getMiIdPermission());
        // A fresh start leaves the call-state (pause) flag false even though the account is
        // subscribed.
        assertFalse(PerminssionSp.getCallStatePermission());
        assertEquals("13000000001", CallFlags.callerName); // the unicom entry of the forward numbers
    }

    @Test
    public void aNumberOfNoKnownCarrierGoesToTheListOnlineAndOffline() {
        Phone.signIn("20204");
        // The caller name stays null for this prefix, yet routing still goes to the list screen.
        Phone.subscribed("20204", "19100002204"); // 191: no carrier the forward numbers name
        Intent next = startAndWait();
        assertEquals(MostActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isGoChange", true));
        assertEquals(null, CallFlags.callerName);

        // With no active network the same account still reaches the list screen, using what the
        // first run saved.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        next = startAndWait();
        assertEquals(MostActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isGoChange", true));
    }

    @Test
    public void othersGoToTheOfferAndPushLaunchesMarkIt() {
        Phone.signIn("20202");
        // A push_type extra in the launch intent is what this test adds to a plain start.
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(app(), StartActivity.class).putExtra("push_type", 3)).setup().get();
        Intent[] next = new Intent[1];
        Phone.waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(OpenUpActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(4, next[0].getIntExtra("where", 0));
        assertFalse(PerminssionSp.getPermission());
        // The start screen stays open after starting the offer screen.
        assertFalse(start.isFinishing());
    }

    @Test
    public void anUnreadableAuthenticationReplyCloses() {
        Phone.signIn("20205");
        // One reply that parses as no JSON is enough to close the screen with the
        // authentication-error toast.
        Phone.send("https://api.example/stub/outage", "requests=1&code=200", null); // a reply that is no JSON
        assertEquals(null, startAndWait());
        assertEquals("用户鉴权返回异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedAuthenticationOrNoNetworkCloses() {
        Phone.signIn("20203");
        // Dropping the account's token makes the back end refuse authentication, which ends in the
        // network-error toast and no next screen.
        app().getSystemService(android.accounts.AccountManager.class)
                .invalidateAuthToken("com.xiaomi", "token20203,security"); // no service token: the server refuses
        assertEquals(null, startAndWait());
        assertEquals("网络连接异常", ShadowToast.getTextOfLatestToast());

        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(null, startAndWait());
        // Without a network the screen closes with the net_work string rather than trying the back
        // end.
        assertEquals(app().getString(com.norlalin.mimobile.noti.R.string.net_work), ShadowToast.getTextOfLatestToast());
    }
}
