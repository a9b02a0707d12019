/*
 * Runs PassportApi's login, registration, password and user-info calls against the sign-in server
 * and checks each answer or typed exception. Outcomes depend on the server's fixed accounts and
 * rules: set user ids, a captcha after three wrong passwords, and a second step for one account.
 * The test reads captcha text and sent codes back with userReads. Registration uses random
 * six-digit parts so repeated runs avoid earlier accounts, and one test changes a stored password.
 */
package com.xiaomi.passport.api;

import static com.xiaomi.passport.PassportTestHost.userReads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.util.Pair;

import com.xiaomi.passport.api.model.LoginResult;
import com.xiaomi.passport.api.model.PassportInfo;
import com.xiaomi.passport.api.model.RegPhoneInfo;
import com.xiaomi.passport.api.model.UserCoreInfo;
import com.xiaomi.passport.exception.AccountException;
import com.xiaomi.passport.exception.CaptchaRequiredException;
import com.xiaomi.passport.exception.ErrorResultException;
import com.xiaomi.passport.exception.ParamException;
import com.xiaomi.passport.exception.PasswordRequiredException;
import com.xiaomi.passport.exception.TicketException;
import com.xiaomi.passport.exception.UserNotFoundException;
import com.xiaomi.passport.exception.UserRestrictedException;
import com.xiaomi.passport.exception.VerificationRequiredException;
import com.xiaomi.passport.http.AccessDeniedException;
import com.xiaomi.passport.http.ExpiredTokenException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/**
 * The account calls the login, registration and password screens make, against the sign-in
 * stand-in (stubs/server/stubserver/PassportServer.java, accounts in stubs/server/data/passport.json).
 */
@RunWith(RobolectricTestRunner.class)
public class PassportApiTest {
    private static final String SID = "passportapi";
    private static final String DEVICE = "test-device";

    /**
     * Password login with the fixed sid and device; the last argument is always null here.
     */
    private static LoginResult login(String user, String password, String captCode, String ick) throws Exception {
        return PassportApi.loginWithPassword(user, SID, DEVICE, password, captCode, ick, null);
    }

    private static String unique() {
        // Six digits, 100000 to 999999, so "137" + digits + "00" is always 3+6+2 = 11 digits, and
        // each run usually gets fresh names.
        return String.valueOf(100000 + new Random().nextInt(900000));
    }

    @Test
    public void passwordLoginGivesTheServiceTokenAndRefusesWrongPasswordsAndUnknownUsers() throws Exception {
        LoginResult r = login("alice", "alice2024", null, null);
        assertEquals("10001", r.getUserId());
        assertFalse(r.getPassToken().isEmpty());
        assertFalse(r.getServiceToken().isEmpty());
        assertFalse(r.getSecurity().isEmpty());
        assertFalse(r.getSlh().isEmpty());
        assertFalse(r.getPh().isEmpty());
        assertFalse(r.getEncryptedUserId().isEmpty());

        try {
            // A wrong password raises PasswordRequiredException with a signed account info and, on
            // a first failure, no reason.
            login("alice@mail.example", "wrong2024", null, null);
            fail();
        } catch (PasswordRequiredException e) {
            assertNotNull(e.getAccountInfo().sign);
            assertNull(e.getReason());
        }
        try {
            login("nobody", "alice2024", null, null);
            fail();
        } catch (UserNotFoundException expected) {
        }
    }

    @Test
    public void captchaIsAskedAfterThreeWrongPasswordsAndLetsTheRightOneIn() throws Exception {
        String captchaPath = null;
        // Only the reason from the third attempt is kept; it is expected to be the captcha path.
        for (int i = 0; i < 3; i++) {
            try {
                login("dave", "guess" + i + "x1", null, null);
                fail();
            } catch (PasswordRequiredException e) {
                captchaPath = e.getReason();
            }
        }
        assertEquals("/pass/getCode?icodeType=login", captchaPath);
        // After three failures even the right password is refused until a captcha answer comes
        // with it.
        try {
            login("dave", "dave2024pw", null, null);
            fail();
        } catch (CaptchaRequiredException e) {
            assertEquals(captchaPath, e.getCaptchaUrl());
        }
        // The image and its ick come from the captcha path; userReads fetches the captcha's text
        // for that ick, as a user would read it.
        Pair<Bitmap, String> captcha = PassportApi.getCaptchaImageAndIck(captchaPath);
        assertNotNull(captcha.first);
        String code = userReads("captcha?ick=" + captcha.second);
        assertEquals("10004", login("dave", "dave2024pw", code, captcha.second).getUserId());
    }

    @Test
    public void step2AsksForTheSentCodeAndTrustsTheDevice() throws Exception {
        VerificationRequiredException step2 = null;
        try {
            login("bob", "bob2024pw", null, null);
            fail();
        } catch (VerificationRequiredException e) {
            step2 = e;
        }
        // As this test reads them, getVerifyToken holds the user id and getVerifyUrl holds the
        // step-one token passed on below.
        assertEquals("10002", step2.getVerifyToken());
        String step1Token = step2.getVerifyUrl();
        try {
            // A wrong code is refused again with VerificationRequiredException, now without a
            // step-one token.
            PassportApi.loginWithSignature("bob", SID, DEVICE, "000000x", step2.getAccountInfo(), true, step1Token);
            fail();
        } catch (VerificationRequiredException wrongCode) {
            assertNull(wrongCode.getVerifyUrl());
        }
        String code = userReads("outbox?to=18900000002");
        // The true flag trusts this device, so the plain password login that follows skips the
        // second step.
        LoginResult r = PassportApi.loginWithSignature("bob", SID, DEVICE, code, step2.getAccountInfo(), true, step1Token);
        assertFalse(r.getServiceToken().isEmpty());
        assertEquals("10002", login("bob", "bob2024pw", null, null).getUserId());
    }

    @Test
    public void passTokenGivesAnotherServicesTokenAndHandsOnANotice() throws Exception {
        LoginResult first = login("alice", "alice2024", null, null);
        // A pass token from one login yields a token for another sid, different from the first; an
        // unknown pass token asks for the password again.
        LoginResult other = PassportApi.loginWithPassToken("10001", "norlalin", DEVICE, first.getPassToken());
        assertFalse(other.getServiceToken().isEmpty());
        assertFalse(other.getServiceToken().equals(first.getServiceToken()));
        try {
            PassportApi.loginWithPassToken("10001", "norlalin", DEVICE, "stolen");
            fail();
        } catch (PasswordRequiredException expected) {
        }

        LoginResult frank = login("frank", "frank2024", null, null);
        try {
            // This account's login carries a notice: the call fails with ErrorResultException, and
            // its error code holds the notification page URL.
            PassportApi.loginWithServiceUrlDefault("10006", "norlalin", DEVICE, frank.getPassToken());
            fail();
        } catch (ErrorResultException notice) {
            assertTrue(notice.getErrorCode().startsWith("https://account.passport.example/pass/notification?"));
        }
    }

    @Test
    public void phoneRegistrationByTicketTokenThenLogin() throws Exception {
        String phone = "137" + unique() + "00";
        // Status 0 means a free number with a ticket token, and status 1 a number already tied to
        // an account. A restricted number raises UserRestrictedException, and a missing sim id
        // raises TicketException.
        RegPhoneInfo info = PassportApi.verifyRegisterPhone(phone, null, "sim-1", DEVICE);
        assertEquals(0, info.getStatus());
        RegPhoneInfo recycled = PassportApi.verifyRegisterPhone("13800000003", null, "sim-1", DEVICE);
        assertEquals(1, recycled.getStatus());
        assertEquals("carol", recycled.getUserName());
        try {
            PassportApi.verifyRegisterPhone("13800000099", null, "sim-1", DEVICE);
            fail();
        } catch (UserRestrictedException expected) {
        }
        try {
            PassportApi.verifyRegisterPhone(phone, null, null, DEVICE);
            fail();
        } catch (TicketException expected) {
        }

        try {
            // A wrong ticket token is refused with ParamException, and the same number still
            // registers below.
            PassportApi.registerByPhoneTicketToken(phone, "phone2024", "stale", "CN");
            fail();
        } catch (ParamException expected) {
        }
        String userId = PassportApi.registerByPhoneTicketToken(phone, "phone2024", info.getTicketToken(), "CN");
        assertEquals(userId, login(phone, "phone2024", null, null).getUserId());
    }

    @Test
    public void emailRegistrationAsksForACaptcha() throws Exception {
        String email = "reg" + unique() + "@mail.example";
        assertTrue(PassportApi.checkEmailAvailability(email));
        assertFalse(PassportApi.checkEmailAvailability("alice@mail.example"));
        try {
            // Email registration without a captcha answer fails and names REGISTER_ICODE_URL as
            // where to get one.
            PassportApi.registerByEmail(email, "email2024", null, null);
            fail();
        } catch (CaptchaRequiredException e) {
            assertEquals(PassportApi.REGISTER_ICODE_URL, e.getCaptchaUrl());
        }
        Pair<Bitmap, String> captcha = PassportApi.getCaptchaImageAndIckFromUrl(PassportApi.REGISTER_ICODE_URL);
        String code = userReads("captcha?ick=" + captcha.second);
        String userId = PassportApi.registerByEmail(email, "email2024", code, captcha.second);
        assertFalse(PassportApi.checkEmailAvailability(email));
        assertEquals(userId, login(email, "email2024", null, null).getUserId());
    }

    @Test
    public void resetPasswordWithTheServiceTokensIdentity() throws Exception {
        LoginResult r = login("grace", "grace2024", null, null);
        try {
            // A too-short password is refused with AccountException and a forged service token
            // with ExpiredTokenException; neither changes the password.
            PassportApi.resetPassword("10007", "short", r.getServiceToken(), r.getPh(), r.getSlh());
            fail();
        } catch (AccountException expected) {
        }
        try {
            PassportApi.resetPassword("10007", "grace2025", "forged", r.getPh(), r.getSlh());
            fail();
        } catch (ExpiredTokenException expected) {
        }
        // After the change only the new password logs in.
        PassportApi.resetPassword("10007", "grace2025", r.getServiceToken(), r.getPh(), r.getSlh());
        assertEquals("10007", login("grace", "grace2025", null, null).getUserId());
        try {
            login("grace", "grace2024", null, null);
            fail();
        } catch (PasswordRequiredException expected) {
        }
    }

    @Test
    public void randomPasswordHasLettersAndDigits() throws Exception {
        String pwd = PassportApi.getRandomPassword();
        // 8 to 16 lowercase letters and digits, and the lookaheads require at least one of each.
        assertTrue(pwd, pwd.matches("(?=.*[a-z])(?=.*\\d)[a-z\\d]{8,16}"));
    }

    @Test
    public void userInfoIsASignedCallWithTheServiceToken() throws Exception {
        LoginResult r = login("alice", "alice2024", null, null);
        // The last argument is the security value from the same login, which the server checks
        // with the service token.
        PassportInfo passportInfo = new PassportInfo(r.getUserId(), SID, r.getEncryptedUserId(),
                r.getServiceToken(), r.getSecurity());
        UserCoreInfo info = PassportApi.getUserInfo(passportInfo).coreInfo;
        assertEquals("alice", info.userName);
        assertEquals("13800000001", info.phone);
        assertEquals("alice@mail.example", info.email);
        try {
            // The same service token with a different security value is refused with
            // AccessDeniedException.
            PassportApi.getUserInfo(new PassportInfo(r.getUserId(), SID, null, r.getServiceToken(), "other"));
            fail();
        } catch (AccessDeniedException expected) {
        }
    }
}
