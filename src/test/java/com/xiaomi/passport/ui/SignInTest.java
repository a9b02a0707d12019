/*
 * End-to-end UI tests of the sign-in and registration screens: each test opens a screen the way a
 * caller would, drives its views with text and clicks, and polls with await until an asynchronous
 * answer changes the UI or delivers the AccountManager result. Most tests reach the login screen
 * through the host app's XiaomiAccount.login, which goes through AccountManager to the
 * authenticator. The static helpers chain together: openLoginFromHost builds LoginActivity from
 * the intent the host started, loginFragment and typeAndLogin drive it, and dialogMessage and
 * awaitStarted observe what it showed or started. Codes and captchas a user would read are fetched
 * with PassportTestHost.userReads. XiaomiAccount is process-wide state, so the tests that fill it
 * clear it before returning.
 */
package com.xiaomi.passport.ui;

import static com.xiaomi.passport.PassportTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlalin.mimobile.noti.Phone;
import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.view.activity.MostActivity;
import com.norlalin.mimobile.noti.view.activity.StartActivity;
import com.xiaomi.passport.LocalFeatures.GetStsUrlActivity;
import com.xiaomi.passport.LocalFeatures.LocalFeaturesManagerResponse;
import com.xiaomi.passport.PassportTestHost;
import com.xiaomi.passport.R;
import com.xiaomi.passport.RegisterType;
import com.xiaomi.passport.ShadowAuthenticatingAccountManager;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.data.SetupData;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.activate.ActivateInfoStore;

import stubphone.VirtualSimProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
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
        // The host is a plain activity, and login's callback stores the AccountManager result
        // Bundle in answer, which the tests poll to learn that the login has ended.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        XiaomiAccount.getInstance().login(host, future -> answer.set(getResult(future)));
        // The authenticator answers addAccount with an intent that the host starts, and await is
        // needed because that start happens asynchronously.
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // passportapi is the token type whose stored token the first test compares against the
        // returned one.
        assertEquals("passportapi", intent.getStringExtra("extra_service_id"));
        // The screen is built from the started intent itself, so it gets every extra the
        // authenticator put there.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    static Bundle getResult(AccountManagerFuture<Bundle> future) {
        // getResult blocks until the future is done, and its checked exceptions are wrapped in
        // IllegalStateException so the login callback lambda and the tests can call it without a
        // throws clause.
        try {
            return future.getResult();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void typeAndLogin(LoginBaseFragment f, String name, String password) {
        // The click only starts the asynchronous login, so every caller awaits its effect
        // afterwards.
        f.mAccountNameView.setText(name);
        f.mAccountPwdView.setText(password);
        f.mLoginButton.performClick();
    }

    static LoginBaseFragment loginFragment(Activity a) {
        // The login fragment is whichever fragment occupies the content view, so the cast throws
        // ClassCastException once the screen has moved on, for example to LoginStep2InputFragment.
        Fragment f = a.getFragmentManager().findFragmentById(android.R.id.content);
        return (LoginBaseFragment) f;
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one is dismissed, so await(() ->
        // wrong.equals(dialogMessage())) passes only while an error dialog is up; dismissing
        // between tries makes the next try wait for a fresh dialog.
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

        // A wrong password is answered with the bad-authentication dialog, and the screen stays
        // open.
        typeAndLogin(f, "erin", "wrong2024x");
        String wrong = login.get().getString(R.string.passport_bad_authentication);
        await(() -> wrong.equals(dialogMessage()));
        // Dismissed so that dialogMessage returns null until the next dialog appears.
        ShadowDialog.getLatestDialog().dismiss();

        // Only the password changes, and the name typed before stays in its field.
        f.mAccountPwdView.setText("erin2024pw");
        f.mLoginButton.performClick();
        await(() -> answer.get() != null);
        assertTrue(login.get().isFinishing());
        // A finishing screen with RESULT_OK, together with answer being set, shows that the login
        // completed the addAccount call.
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        // The account name is the numeric user id, not the name typed at login.
        assertEquals("10005", answer.get().getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.xiaomi", answer.get().getString(AccountManager.KEY_ACCOUNT_TYPE));
        Account account = AccountManager.get(login.get()).getAccountsByType("com.xiaomi")[0];
        assertEquals("10005", account.name);
        // The auth token returned for passportapi is the same one AccountManager now stores for
        // that service.
        assertEquals(answer.get().getString(AccountManager.KEY_AUTHTOKEN),
                AccountManager.get(login.get()).peekAuthToken(account, "passportapi"));

        // the app's own service token comes through the authenticator's getAuthToken
        XiaomiAccount xa = XiaomiAccount.getInstance();
        // Fetched synchronously through the authenticator's getAuthToken for the norlalin service.
        String serviceToken = xa.getServiceTokenSync();
        assertNotNull(serviceToken);
        assertEquals(xa.getAuthToken(), AccountManager.get(login.get()).peekAuthToken(account, "norlalin"));
        // The stored norlalin token is the service token and the security joined by a comma, so a
        // service token "tok" with security "sec" is stored as "tok,sec".
        assertEquals(serviceToken + "," + xa.getSecurity(), xa.getAuthToken());
        xa.clearAccountInfo(); // a process singleton: leave no token to the next test
    }

    @Test
    public void captchaAfterThreeWrongPasswordsIsShownReadAndSent() throws Exception {
        AtomicReference<Bundle> answer = new AtomicReference<>();
        LoginBaseFragment f = loginFragment(openLoginFromHost(answer).get());
        String wrong = f.getString(R.string.passport_bad_authentication);
        // Three refusals with distinct passwords "guess0pw1", "guess1pw1" and "guess2pw1"; each
        // pass waits for the refusal dialog and dismisses it so that the next pass waits for a new
        // one.
        for (int i = 0; i < 3; i++) {
            typeAndLogin(f, "dave", "guess" + i + "pw1");
            await(() -> wrong.equals(dialogMessage()));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // the third refusal carries the captcha: its area shows with the image and its ick
        await(() -> f.mIck != null);
        assertEquals(View.VISIBLE, f.mCaptchaLayoutView.getVisibility());
        assertNotNull(((BitmapDrawable) f.mCaptchaImageView.getDrawable()).getBitmap());
        // The answer is read from the server with the same ick the screen holds, as a user would
        // read it off the image, and it has to be typed before the click so the next login request
        // carries it.
        f.mCaptchaCodeView.setText(PassportTestHost.userReads("captcha?ick=" + f.mIck));
        // The right password plus the captcha answer succeeds, for account 10004.
        typeAndLogin(f, "dave", "dave2024pw");
        await(() -> answer.get() != null);
        assertEquals("10004", answer.get().getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void step2CodeFromThePhoneFinishesTheLogin() throws Exception {
        AtomicReference<Bundle> answer = new AtomicReference<>();
        LoginActivity login = openLoginFromHost(answer).get();
        // This account needs a second step, so the screen swaps its content fragment to
        // LoginStep2InputFragment instead of finishing.
        typeAndLogin(loginFragment(login), "bob", "bob2024pw");
        await(() -> login.getFragmentManager().findFragmentById(android.R.id.content) instanceof LoginStep2InputFragment);
        View step2 = login.getFragmentManager().findFragmentById(android.R.id.content).getView();
        EditText code = step2.findViewById(R.id.et_vcode);
        // A wrong code keeps the screen on step 2 and puts the wrong-code error on the field.
        code.setText("000000");
        step2.findViewById(R.id.btn_verify).performClick();
        await(() -> code.getError() != null);
        assertEquals(login.getString(R.string.passport_wrong_vcode), code.getError().toString());
        // The right code is the one sent to the account's phone number, read back from its outbox.
        code.setText(PassportTestHost.userReads("outbox?to=18900000002"));
        step2.findViewById(R.id.btn_verify).performClick();
        await(() -> answer.get() != null);
        assertEquals("10002", answer.get().getString(AccountManager.KEY_ACCOUNT_NAME));
        // Exactly one account exists, so step 2 added it only once.
        assertEquals(1, AccountManager.get(login).getAccountsByType("com.xiaomi").length);
    }

    @Test
    public void forgotPasswordOpensTheRecoveryPage() throws Exception {
        LoginActivity login = openLoginFromHost(new AtomicReference<>()).get();
        loginFragment(login).getView().findViewById(R.id.forgot_pwd).performClick();
        // The click starts an ACTION_VIEW intent, and its URL is fetched directly to check what
        // the page serves.
        Uri page = awaitStarted(login, Intent.ACTION_VIEW).getData();
        assertTrue(new String(new URL(page.toString()).openStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("Password recovery"));
    }

    /** The next activity the screen starts with this action or class (earlier starts are passed over). */
    static Intent awaitStarted(Activity activity, String action) {
        AtomicReference<Intent> found = new AtomicReference<>();
        await(() -> {
            // getNextStartedActivity removes each intent it returns, so non-matching starts are
            // consumed and skipped, and a matched intent cannot be found again by a later call.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Matches either the action or the component's class name, so callers can pass
            // LoginActivity.class.getName() as well as action strings; && binds tighter than ||,
            // so the class name is checked only when the action differs.
            if (next != null && (action.equals(next.getAction())
                    || next.getComponent() != null && action.equals(next.getComponent().getClassName()))) {
                found.set(next);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * The registration screen's action, used both to find its start and to build an intent to it
     * directly.
     */
    private static final String REG = "com.xiaomi.account.action.XIAOMI_ACCOUNT_REG";

    /** Registration with the phone's SIM: the login screen in China offers it when a SIM is in. */
    static Intent registerWithSim(String phone) {
        // The SIM is put in before the login screen opens, and the assertions right after check
        // the SIM button that this produces.
        Phone.sims(phone);
        ActivateInfoStore.getInstance(RuntimeEnvironment.getApplication()).insertSim(0, phone, "sim-" + phone); // the OS's SIM activation
        LoginActivity login = openLoginFromHost(new AtomicReference<>()).get();
        // Under zh-rCN with a SIM present, the uplink button shows and the downlink one stays
        // hidden.
        assertTrue(loginFragment(login) instanceof AccountLoginFragment);
        View sim = login.findViewById(R.id.btn_uplink_reg);
        assertTrue(sim.isShown());
        assertTrue(!login.findViewById(R.id.btn_downlink_reg).isShown());
        sim.performClick();
        return awaitStarted(login, REG);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simRegistrationOfANewNumberSetsThePassword() {
        // 10000000 + nextInt(89999999) falls between 10000000 and 99999998, so the suffix always
        // has eight digits and the number has eleven, and a random number keeps each run on an
        // unregistered number.
        Intent reg = registerWithSim("137" + (10000000 + new Random().nextInt(89999999)));
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, reg).setup().get();
        View v = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
        ((EditText) v.findViewById(R.id.et_account_password)).setText("newpass2024");
        v.findViewById(R.id.btn_password_confirm).performClick();
        await(() -> activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof AccountRegSuccessFragment);
        // The registration screen sets RESULT_OK by the time the success fragment shows.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The login-now button starts LoginActivity, and building that screen is enough to sign in
        // without typing, which one account in AccountManager confirms.
        activity.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.btn_login_now).performClick();
        Robolectric.buildActivity(LoginActivity.class, awaitStarted(activity, LoginActivity.class.getName())).setup();
        await(() -> AccountManager.get(activity).getAccountsByType("com.xiaomi").length == 1); // signed in
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void possiblyRecycledNumberShowsItsAccountAndOffersItsLogin() {
        // This number is already tied to an account in the server data, so registration opens
        // AccountRecycleFragment instead of the password step.
        Intent reg = registerWithSim("13800000003");
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, reg).setup().get();
        Fragment recycle = activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(recycle instanceof AccountRecycleFragment);
        View v = recycle.getView();
        // The fragment shows the existing account's name inside the registered-phone text, along
        // with a loaded avatar bitmap.
        assertEquals(activity.getString(R.string.passport_registered_phone_user_name, "carol"),
                ((TextView) v.findViewById(R.id.user_name)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) v.findViewById(R.id.avatar)).getDrawable()).getBitmap());
        // Confirming leads to a login intent with the registered-but-not-recycled flag, which
        // makes the login screen use RegisteredNotRecycledPhoneLoginFragment with the account id
        // filled in.
        v.findViewById(R.id.btn_confirm_account).performClick();
        Intent login = awaitStarted(activity, "com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN");
        assertTrue(login.getBooleanExtra("registered_but_not_recycled_phone", false));
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        LoginBaseFragment f = loginFragment(loginActivity);
        assertTrue(f instanceof RegisteredNotRecycledPhoneLoginFragment);
        assertEquals("10003", f.mAccountNameView.getText().toString());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void smsRegistrationProvesTheNumberWithTheSentCodeThenTakesAGeneratedPassword() {
        LoginActivity login = openLoginFromHost(new AtomicReference<>()).get();
        // the login screen has fetched its texts for the locale (passport.json's uiConfig)
        await(() -> AppConfigure.getInstance().getText(AppConfigure.ConfigureId.PASSWORD_RULES) != null);
        login.findViewById(R.id.btn_downlink_reg).performClick();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, awaitStarted(login, REG)).setup().get();
        View v = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
        // Same eleven-digit pattern as the SIM test, with prefix 135.
        String phone = "135" + (10000000 + new Random().nextInt(89999999));
        ((EditText) v.findViewById(R.id.et_phone)).setText(phone);
        v.findViewById(R.id.btn_send_ticket).performClick();
        AtomicReference<String> code = new AtomicReference<>();
        await(() -> {
            try {
                // userReads gives the text "null" while nothing has been sent to the number yet,
                // so the loop polls until the send request has reached the server.
                code.set(PassportTestHost.userReads("outbox?to=" + phone));
            } catch (Exception e) {
                // Wrapped because the await condition cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
            return !"null".equals(code.get());
        });
        ((EditText) v.findViewById(R.id.et_ticket)).setText(code.get());
        v.findViewById(R.id.btn_phone_next).performClick();
        await(() -> activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof InputRegisterPasswordFragment);
        View pwd = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
        // The rules text is the zh-rCN value fetched from uiConfig above.
        assertEquals("8-16位，须含字母和数字", ((TextView) pwd.findViewById(R.id.password_rules)).getText().toString());
        // the server's generated password, taken with "I know"
        pwd.findViewById(R.id.btn_auto_generate_password).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof AccountRegSuccessFragment);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void emailRegistrationAsksTheCaptchaThenLeavesTheAccountToActivate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Built directly from the action and package, as another app would build it;
        // register_type_index picks the email form by RegisterType ordinal.
        Intent reg = new Intent(REG).setPackage(app.getPackageName()).putExtra("register_type_index", RegisterType.EMAIL.ordinal());
        // The registration action resolves to an exported activity, so apps outside this package
        // can start it.
        assertTrue(app.getPackageManager().resolveActivity(reg, 0).activityInfo.exported); // other apps' registration action
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, reg).setup().get();
        InputRegisterEmailFragment f = (InputRegisterEmailFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        String email = "u" + new Random().nextInt(1000000) + "@mail.example";
        ((EditText) f.getView().findViewById(R.id.email)).setText(email);
        ((EditText) f.getView().findViewById(R.id.et_account_password)).setText("mail2024pw");
        f.getView().findViewById(R.id.btn_password_confirm).performClick();
        // Submitting first asks for a captcha in an AlertDialog, which is told apart from other
        // dialogs by its code field.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_captcha_code) != null);
        Dialog captcha = ShadowDialog.getLatestDialog();
        // mCaptchaDialogController is a private field, so it is read by reflection to get the ick
        // that the answer is fetched with.
        java.lang.reflect.Field controller = InputRegisterEmailFragment.class.getDeclaredField("mCaptchaDialogController");
        controller.setAccessible(true);
        // The ick is read only after the captcha image has been set on the dialog.
        await(() -> ((ImageView) captcha.findViewById(R.id.et_captcha_image)).getDrawable() != null);
        String ick = ((CaptchaDialogController) controller.get(f)).getIck();
        ((EditText) captcha.findViewById(R.id.et_captcha_code)).setText(PassportTestHost.userReads("captcha?ick=" + ick));
        ((android.app.AlertDialog) captcha).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An email account is left unactivated, so the screen starts the unactivated-account
        // action instead of finishing.
        Intent unactivated = awaitStarted(activity, "com.xiaomi.account.action.XIAOMI_ACCOUNT_UNACTIVATED");
        // SetupData holds the registered account, whose userId is compared below with the login
        // result.
        assertEquals(email, SetupData.getRegAccount().account);
        UnactivatedEmailActivity activate = Robolectric.buildActivity(UnactivatedEmailActivity.class, unactivated).setup().get();
        // Resending puts an activation message in the email's outbox, and the poll waits until
        // that message holds an activation link with the userId.
        activate.findViewById(R.id.btn_resend_email).performClick();
        await(() -> {
            try {
                return PassportTestHost.userReads("outbox?to=" + email).contains("/pass/activate?userId=");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String userId = SetupData.getRegAccount().userId;
        AtomicReference<Bundle> answer = new AtomicReference<>();
        // The still-unactivated account can log in with its email and password, and the result
        // names the userId from registration.
        typeAndLogin(loginFragment(openLoginFromHost(answer).get()), email, "mail2024pw");
        await(() -> answer.get() != null);
        assertEquals(userId, answer.get().getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void scannedLoginCodeIsConfirmedWithTheDevicesAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device account is added first, signed in by password for passportapi.
        AccountHelper.addOrUpdateAccountManager(app,
                AccountHelper.getServiceTokenByPassword("alice", "alice2024", null, null, "passportapi"));
        Intent scan = new Intent(app, LoginQRCodeScanResultActivity.class);
        // The activity is exported, so another app can hand it a scanned code.
        assertTrue(app.getPackageManager().resolveActivity(scan, 0).activityInfo.exported); // a scanner app hands it the code
        // A URL on a host the screen does not accept makes the confirm click show the invalid-code
        // prompt.
        LoginQRCodeScanResultActivity untrusted = Robolectric.buildActivity(LoginQRCodeScanResultActivity.class,
                new Intent(scan).putExtra("scan_code_url", "https://evil.example/login")).setup().get();
        untrusted.findViewById(R.id.btn_confirm_login).performClick();
        assertEquals(app.getString(R.string.passport_scan_code_invalid),
                ((TextView) untrusted.findViewById(R.id.scan_code_login_prompt)).getText().toString());

        // putExtra changes scan itself here, while the first activity got its own copy through new
        // Intent(scan); an accepted serviceLogin URL makes the screen finish with RESULT_OK after
        // the confirm.
        LoginQRCodeScanResultActivity activity = Robolectric.buildActivity(LoginQRCodeScanResultActivity.class,
                scan.putExtra("scan_code_url", "https://account.passport.example/pass/serviceLogin")).setup().get();
        activity.findViewById(R.id.btn_confirm_login).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void getStsScreenLogsInWithThePasswordAndAnswersTheStsUrl() {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Bundle> result = new AtomicReference<>();
        // The caller passes the credentials and a LocalFeaturesManagerResponse wrapping a
        // ResultReceiver, and the activity answers through that receiver, which stores the Bundle
        // in result.
        Intent intent = new Intent(app, GetStsUrlActivity.class).putExtra("service_id", "passportapi")
                .putExtra("userId", "alice").putExtra("password", "alice2024")
                .putExtra("local_feature_response", new LocalFeaturesManagerResponse(new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        result.set(resultData);
                    }
                }));
        assertTrue(app.getPackageManager().resolveActivity(intent, 0).activityInfo.exported); // the caller is another app
        GetStsUrlActivity activity = Robolectric.buildActivity(GetStsUrlActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_login).performClick();
        await(() -> result.get() != null);
        // booleanResult true and an sts_url on the account host show the login succeeded, and the
        // screen then finishes.
        assertTrue(result.get().getBoolean("booleanResult"));
        assertTrue(result.get().getString("sts_url").startsWith("https://account.passport.example/sts?"));
        assertTrue(activity.isFinishing());
    }

    /** A login of an account with a notice to read: the screen opens the notice page for a result. */
    static ShadowActivity.IntentForResult loginOpensNotice(LoginActivity login, String name, String password) {
        // An account with a notice makes the login screen start NotificationActivity for result
        // instead of finishing, and any other starts on the queue are consumed and skipped.
        typeAndLogin(loginFragment(login), name, password);
        AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
            if (next != null && NotificationActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                started.set(next);
            }
            return started.get() != null;
        });
        return started.get();
    }

    /** The user takes the page's first or last link; where it ends comes back to the web view. */
    static Uri followNotice(NotificationActivity page, boolean firstLink) throws Exception {
        // The notice page's URL is the one its web view last loaded, and its HTML is fetched
        // directly to find the links.
        String url = shadowOf(page.mWebView).getLastLoadedUrl();
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The lazy .*? stops at the first href and the greedy .* reaches the last, so on <a
        // href="a">…<a href="b"> firstLink gives "a" and otherwise "b"; the whole text is replaced
        // by group 1, and (?s) lets . cross line breaks.
        String href = html.replaceAll(firstLink ? "(?s).*?href=\"([^\"]+)\".*" : "(?s).*href=\"([^\"]+)\".*", "$1");
        // Resolved against the page URL, so a relative href works too.
        HttpURLConnection link = (HttpURLConnection) new URL(new URL(url), href).openConnection();
        link.getResponseCode(); // follows the page's redirect
        // After the request, getURL holds where any redirects ended, which is the address the web
        // view would have been sent to.
        Uri end = Uri.parse(link.getURL().toString());
        link.disconnect();
        // The end address is handed to the page's own WebViewClient as a main-frame user
        // navigation, and the assertion requires the client to take over that load.
        assertTrue(shadowOf(page.mWebView).getWebViewClient().shouldOverrideUrlLoading(page.mWebView,
                new WebResourceRequest() {
                    public Uri getUrl() { return end; }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return true; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
                }));
        return end;
    }

    @Test
    public void securityNoticeReadToTheEndFinishesTheLogin() throws Exception {
        AtomicReference<Bundle> answer = new AtomicReference<>();
        LoginActivity login = openLoginFromHost(answer).get();
        ShadowActivity.IntentForResult started = loginOpensNotice(login, "heidi", "heidi2024");
        NotificationActivity page = Robolectric.buildActivity(NotificationActivity.class, started.intent).setup().get();
        // The first link ends at an address carrying the account's userId 10008, after which the
        // page finishes with RESULT_OK.
        assertEquals("10008", followNotice(page, true).getQueryParameter("userId"));
        await(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Robolectric does not route results between built activities, so the page's result is
        // passed back to the login screen by hand, which then completes the addAccount answer.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        await(() -> answer.get() != null);
        assertEquals("10008", answer.get().getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void securityNoticePageTurnedDownAsksToSignInAgain() throws Exception {
        LoginActivity login = openLoginFromHost(new AtomicReference<>()).get();
        ShadowActivity.IntentForResult started = loginOpensNotice(login, "frank", "frank2024");
        NotificationActivity page = Robolectric.buildActivity(NotificationActivity.class, started.intent)
                .setup().get();
        // the user reads the notice and takes its "not me" link
        assertEquals("1", followNotice(page, false).getQueryParameter("relogin"));
        assertTrue(page.isFinishing());
        // The page's result code with null data makes the login screen show the relogin notice and
        // add no account.
        shadowOf(login).receiveResult(started.intent, shadowOf(page).getResultCode(), null);
        assertEquals(login.getString(R.string.passport_relogin_notice), dialogMessage());
        assertEquals(0, AccountManager.get(login).getAccountsByType("com.xiaomi").length);
    }

    @Test
    public void staleAccountAsksItsPasswordAgainWhenATokenIsWanted() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        Account account = new Account("10001", "com.xiaomi");
        AccountManager am = AccountManager.get(app);
        // The account is stored with a password the server no longer accepts, so getAuthToken
        // cannot get a token without the user.
        am.addAccountExplicitly(account, "expiredPassToken,security", null);
        AccountManagerFuture<Bundle> token = am.getAuthToken(account, "norlalin", null, app, null, null);
        Intent quick = awaitStarted(app, QuickLoginActivity.class.getName());
        // The refused password has already been cleared by the time the relogin screen is started.
        assertNull(am.getPassword(account));
        QuickLoginActivity relogin = Robolectric.buildActivity(QuickLoginActivity.class, quick).setup().get();
        ((TextView) relogin.findViewById(R.id.et_account_password)).setText("alice2024");
        relogin.findViewById(R.id.btn_login).performClick();
        await(token::isDone);
        // After the relogin the pending future completes with the newly stored norlalin token, and
        // a new password is saved.
        assertEquals(am.peekAuthToken(account, "norlalin"), getResult(token).getString(AccountManager.KEY_AUTHTOKEN));
        assertNotNull(am.getPassword(account));
    }

    @Test
    public void appStartWithoutAccountSignsInOnTheLoginScreenAndGoesOn() {
        Application app = RuntimeEnvironment.getApplication();
        PerminssionSp.savefirstHave(false);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the provider under its authority, so content queries to that authority reach
        // it in the test.
        Robolectric.setupContentProvider(VirtualSimProvider.class, VirtualSimProvider.AUTHORITY);
        Phone.contacts();
        // Cleared so the start screen finds no account and opens the login screen.
        XiaomiAccount.getInstance().clearAccountInfo();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent intent = awaitStarted(start, LoginActivity.class.getName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        typeAndLogin(loginFragment(login), "alice", "alice2024");
        // After sign-in the start activity moves on to MostActivity, and XiaomiAccount then holds
        // user 10001 and a service token.
        awaitStarted(start, MostActivity.class.getName());
        assertEquals("10001", XiaomiAccount.getInstance().getUserId());
        assertNotNull(XiaomiAccount.getInstance().getServiceToken());
        // Cleared again because XiaomiAccount lives for the whole process and would carry the
        // token into the next test.
        XiaomiAccount.getInstance().clearAccountInfo();
    }
}
