package com.xiaomi.passport.ui;

import static com.xiaomi.passport.PassportTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.xiaomi.passport.PassportTestHost;
import com.xiaomi.passport.R;
import com.xiaomi.passport.ShadowAuthenticatingAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The login screen as the app reaches it (AccountManager.addAccount for com.xiaomi), against the
 * sign-in stand-in (accounts in stubs/server/data/passport.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAuthenticatingAccountManager.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        PassportTestHost.install();
    }

    /** The host's XiaomiAccount.login reaches this app's authenticator, which opens the login screen. */
    static ActivityController<LoginActivity> openLoginFromHost(AtomicReference<Bundle> answer) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        XiaomiAccount.getInstance().login(host, future -> answer.set(getResult(future)));
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("passportapi", intent.getStringExtra("extra_service_id"));
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    static Bundle getResult(AccountManagerFuture<Bundle> future) {
        try {
            return future.getResult();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void typeAndLogin(LoginBaseFragment f, String name, String password) {
        f.mAccountNameView.setText(name);
        f.mAccountPwdView.setText(password);
        f.mLoginButton.performClick();
    }

    static LoginBaseFragment loginFragment(Activity a) {
        Fragment f = a.getFragmentManager().findFragmentById(android.R.id.content);
        return (LoginBaseFragment) f;
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null
                : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void wrongPasswordThenRightOneAddsTheAccountWhoseServiceTokenTheAppGets() throws Exception {
        AtomicReference<Bundle> answer = new AtomicReference<>();
        ActivityController<LoginActivity> login = openLoginFromHost(answer);
        LoginBaseFragment f = loginFragment(login.get());
        // Robolectric's locale is en-US: the login screen outside China
        assertTrue(f instanceof PhoneAccountLoginFragment);

        typeAndLogin(f, "erin", "wrong2024x");
        String wrong = login.get().getString(R.string.passport_bad_authentication);
        await(() -> wrong.equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        f.mAccountPwdView.setText("erin2024pw");
        f.mLoginButton.performClick();
        await(() -> answer.get() != null);
        assertTrue(login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertEquals("10005", answer.get().getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.xiaomi", answer.get().getString(AccountManager.KEY_ACCOUNT_TYPE));
        Account account = AccountManager.get(login.get()).getAccountsByType("com.xiaomi")[0];
        assertEquals("10005", account.name);
        assertEquals(answer.get().getString(AccountManager.KEY_AUTHTOKEN),
                AccountManager.get(login.get()).peekAuthToken(account, "passportapi"));

        // the app's own service token comes through the authenticator's getAuthToken
        XiaomiAccount xa = XiaomiAccount.getInstance();
        String serviceToken = xa.getServiceTokenSync();
        assertNotNull(serviceToken);
        assertEquals(xa.getAuthToken(), AccountManager.get(login.get()).peekAuthToken(account, "norlalin"));
        assertEquals(serviceToken + "," + xa.getSecurity(), xa.getAuthToken());
    }
}
