/*
 * Client for the account service's HTTP endpoints, covering login, registration, OAuth
 * authorization, profile and device settings, and phone, email and security-question binding.
 * Public methods build query, body and cookie maps with FluentMap and send them through
 * ServiceRequest, PassportHttp or SignedHttp. Signed calls are keyed by the caller's PassportInfo
 * security and carry the token fields from buildPassportParams. Replies are read by their numeric
 * code field and turned into a return value or a checked exception. Logins run through
 * performLogin, performUrlLogin or performSignatureLogin into handleLoginResponse, which on
 * success calls parseLoginResult. Endpoint addresses live in ServerUrls and switch as a group
 * between preview and production hosts when that class loads.
 */
package com.xiaomi.passport.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.xiaomi.base.fallback.LoginFallbackException;
import com.xiaomi.passport.exception.AccountLockedException;
import com.xiaomi.passport.exception.PasswordRequiredException;
import com.xiaomi.passport.exception.AccountException;
import com.xiaomi.passport.exception.UserNotFoundException;
import com.xiaomi.passport.exception.TicketException;
import com.xiaomi.passport.api.exception.LoginFailedException;
import com.xiaomi.passport.exception.CaptchaRequiredException;
import com.xiaomi.passport.exception.ErrorResultException;
import com.xiaomi.passport.exception.VerificationRequiredException;
import com.xiaomi.passport.api.exception.PhoneRegisteredException;
import com.xiaomi.passport.exception.ProtocolException;
import com.xiaomi.passport.exception.RequestException;
import com.xiaomi.passport.exception.ServiceException;
import com.xiaomi.passport.exception.SignatureException;
import com.xiaomi.passport.exception.ParamException;
import com.xiaomi.passport.api.exception.TooManyVerifyCodeException;
import com.xiaomi.passport.exception.UserRestrictedException;
import com.xiaomi.passport.account.AccountInfo;
import com.xiaomi.passport.api.model.BindingType;
import com.xiaomi.passport.api.model.DeviceModelInfo;
import com.xiaomi.passport.api.model.Gender;
import com.xiaomi.passport.api.model.IdentityAuthReason;
import com.xiaomi.passport.api.model.LoginResult;
import com.xiaomi.passport.api.model.OAuthResult;
import com.xiaomi.passport.api.model.PassportInfo;
import com.xiaomi.passport.api.model.PhoneInfo;
import com.xiaomi.passport.api.model.RegPhoneInfo;
import com.xiaomi.passport.api.model.SecurityQuestion;
import com.xiaomi.passport.api.model.UserCoreInfo;
import com.xiaomi.passport.api.model.UserInfo;
import com.xiaomi.passport.api.model.UserProfile;
import com.xiaomi.passport.http.AccessDeniedException;
import com.xiaomi.passport.http.ApiRequestException;
import com.xiaomi.passport.http.ExpiredTokenException;
import com.xiaomi.passport.http.PassportHttp;
import com.xiaomi.passport.http.RequestConfig;
import com.xiaomi.passport.http.ResponseContent;
import com.xiaomi.passport.http.ServerException;
import com.xiaomi.passport.http.ServiceRequest;
import com.xiaomi.passport.http.SignedHttp;
import com.xiaomi.passport.multipart.ByteArrayPartSource;
import com.xiaomi.passport.multipart.FilePart;
import com.xiaomi.passport.multipart.MultipartEntity;
import com.xiaomi.passport.multipart.Part;
import com.xiaomi.d.support.FluentMap;
import com.xiaomi.passport.support.LocaleUtils;
import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.support.SecurityUtils;
import com.xiaomi.passport.support.UserSpaceUtils;
import com.xiaomi.passport.support.ValueConverter;
import com.xiaomi.passport.utils.HashedDeviceIdUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassportApi {
    private static final String LOG_TAG = "XMPassport";
    public static final boolean IS_PREVIEW_ENV = ServerUrls.IS_PREVIEW;
    /**
     * These deprecated aliases copy the ServerUrls values when PassportApi initializes. Reading
     * them forces ServerUrls to load first, so they always match the preview-or-production choice
     * made there. Because they are final copies, they cannot follow any later reassignment of the
     * non-final mapped login URLs.
     */
    @Deprecated
    public static final String ACCOUNT_HOST = ServerUrls.ACCOUNT_BASE_URL;
    @Deprecated
    public static final String PASS_BASE_URL = ServerUrls.PASS_BASE_URL;
    @Deprecated
    static final String PASS_BASE_URL_HTTP = ServerUrls.PASS_BASE_URL_HTTP;
    @Deprecated
    public static final String API_PASS_URL_HTTP = ServerUrls.API_ACCOUNT_PASS_HTTP_URL;
    @Deprecated
    public static final String API_PASS_URL = ServerUrls.API_ACCOUNT_PASS_URL;
    @Deprecated
    public static final String API_PASS_V2_URL = ServerUrls.API_PASS_V2_BASE_URL;
    @Deprecated
    public static final String API_SAFE_URL = ServerUrls.API_PASS_V2_SAFE_URL;
    @Deprecated
    public static final String API_PASS_V2_URL_ALT = ServerUrls.API_PASS_V2_URL;
    @Deprecated
    public static final String API_PASS_V3_URL = ServerUrls.API_PASS_V3_URL;
    @Deprecated
    public static final String OAUTH2_URL = ServerUrls.OAUTH2_BASE_URL;
    @Deprecated
    public static final String DEVICE_API_URL = ServerUrls.DEVICE_API_BASE_URL;
    @Deprecated
    public static final String MODEL_INFOS_URL = ServerUrls.MODEL_INFOS_URL;
    /**
     * 获取单个设备信息时的地址
     */
    @Deprecated
    public static final String DEVICE_SETTING_URL = ServerUrls.DEVICE_SETTING_URL;
    @Deprecated
    public static final String SERVICE_LOGIN_AUTH2_URL = ServerUrls.SERVICE_LOGIN_AUTH2_URL;
    @Deprecated
    public static final String LOGIN_STEP2_URL = ServerUrls.LOGIN_STEP2_URL;
    @Deprecated
    public static final String USER_ID_URL = ServerUrls.USER_ID_URL;
    @Deprecated
    public static final String CORE_INFO_URL = ServerUrls.CORE_INFO_URL;
    @Deprecated
    public static final String OPEN_THIRD_URL = ServerUrls.OPEN_THIRD_URL;
    @Deprecated
    public static final String SEND_ACTIVATE_MESSAGE_URL = ServerUrls.SEND_ACTIVATE_MESSAGE_URL;
    /**
     * 注册界面获取验证码的地址
     */
    @Deprecated
    public static final String REGISTER_ICODE_URL = ServerUrls.REGISTER_ICODE_URL;
    @Deprecated
    public static final String SERVICE_LOGIN_URL = ServerUrls.SERVICE_LOGIN_URL;
    /**
     * 获取普通防刷验证码的地址
     */
    @Deprecated
    public static final String ANTISPAM_ICODE_URL = ServerUrls.ANTISPAM_ICODE_URL;
    @Deprecated
    public static final String CHANGE_PASSWORD_URL = ServerUrls.CHANGE_PASSWORD_URL;

    /**
     * This is the boxed form, compared with equals against the Object that MapContent.get returns.
     * SUCCESS_CODE.equals is false for null, for a Long 0 and for the string "0", so only an
     * Integer 0 counts as success in those checks.
     */
    private static final Integer SUCCESS_CODE = 0;
    /**
     * This primitive twin is used in switch statements, which need constant ints, and in
     * comparisons with JSONObject.getInt results.
     */
    private static final int CODE_SUCCESS = 0;
    /**
     * invalid user name
     */
    private static final int CODE_INVALID_USER_NAME = 20003;
    /**
     * invalid credential
     */
    private static final int CODE_INVALID_CREDENTIAL = 70016;
    /**
     * captcha required
     */
    private static final int CODE_NEED_CAPTCHA_URL = 87001;
    /**
     * security needed
     */
    private static final int CODE_NEED_VERIFICATION = 81003;
    /**
     * getRegisterVerifyCode turns this code into PhoneRegisteredException.
     */
    private static final int CODE_PHONE_REGISTERED = 25001;
    /**
     * For this captcha code the reply carries the captcha data in its info field, not in
     * captchaUrl. getRegisterVerifyCode, sendPhoneRegisterTicket, sendEmailActivateMessage and
     * changePassword read info for it. handleLoginResponse has no case for it, so at login it ends
     * in the unknown-code ServerException.
     */
    private static final int CODE_NEED_CAPTCHA_INFO = 20031;
    /**
     * user restricted
     */
    private static final int CODE_USER_RESTRICTED = 20023;
    /**
     * registerByPhoneTicketToken maps this code to ParamException("token expired") rather than to
     * ExpiredTokenException. A caller catching expired tokens generically will not see it as one.
     */
    private static final int CODE_PASS_TOKEN_EXPIRED = 21327;
    /**
     * setSecurityQuestions and postSignedRequest treat this second invalid-parameter code exactly
     * like CODE_INVALID_PARAMS, and both become AccountException. The other methods check only
     * CODE_INVALID_PARAMS, so this code falls into their default ServerException.
     */
    private static final int CODE_INVALID_PARAMS_SHORT = 10016;
    /**
     * invalid parameters
     */
    private static final int CODE_INVALID_PARAMS = 10017;
    /**
     * The meaning of these shared codes depends on the switch that reads them. For example,
     * CODE_EMAIL_NOT_AVAILABLE becomes AccountLockedException in sendEmailActivateMessage but a
     * false return in checkSafeEmailAvailability. Likewise, CODE_EMAIL_SEND_FAILED is a
     * RequestException in the binding calls.
     */
    private static final int CODE_EMAIL_NOT_AVAILABLE = 70013;
    private static final int CODE_EMAIL_BIND_PENDING = 70021;
    private static final int CODE_EMAIL_TOO_MANY = 70006;
    private static final int CODE_EMAIL_SEND_FAILED = 70008;
    private static final int CODE_PHONE_BIND_CONFLICT = 25009;
    private static final int CODE_PHONE_UPDATE_FAILED = 70014;
    private static final int CODE_TOO_MANY_VERIFY = 70022;
    /**
     * These are longs because resetPassword reads the result field with getLong. Either value
     * raises AccountException("invalid password"). Any other non-zero result raises
     * ServerException with the raw body.
     */
    private static final long PASSWORD_ERR_CODE_A = 110021001L;
    private static final long PASSWORD_ERR_CODE_B = 110071001L;
    /**
     * changePassword maps this code, together with CODE_INVALID_PARAMS, to AccountException.
     */
    private static final int CODE_PASSWORD_CHANGE_FAILED = 70003;
    /**
     * changePassword maps this code to PasswordRequiredException with the code and description in
     * the message.
     */
    private static final int CODE_PASSWORD_INVALID = 70001;

    /**
     * readResponseBody removes this marker once, and only when the body starts with it, so
     * JSONObject sees plain JSON. getModelInfos parses getBody() directly and does not strip it.
     */
    public static final String JSON_PREFIX = "&&&START&&&";
    /**
     * Both updateUserProfile, when formatting, and parseUserCoreInfo, when parsing, use this
     * pattern: a four-digit year, then two-digit month and day, joined by hyphens. Both run in the
     * device's default locale and time zone.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    /**
     * These are the only userId strings that checkEmailAvailability and checkPhoneAvailability
     * accept from the user@id lookup. "1" gives false (taken), "-1" gives true (free), and any
     * other value throws ServerException.
     */
    private static final String USER_EXISTS_VALUE = "1";
    private static final String USER_NOT_EXISTS_VALUE = "-1";
    /**
     * parseUserCoreInfo inserts this suffix before the last dot of the icon URL. For example,
     * icon.png becomes icon_320.png and a.b.jpg becomes a.b_320.jpg.
     */
    private static final String ICON_SIZE_SUFFIX = "_320";
    /**
     * These are the addressType values that parseUserCoreInfo distinguishes in userAddresses.
     * Items of any other type are read but contribute nothing.
     */
    private static final int ADDRESS_TYPE_PHONE = 1;
    private static final int ADDRESS_TYPE_EMAIL = 2;
    private static final int ADDRESS_TYPE_ALIAS = 9;

    /**
     * The deprecated Context-based authorizeOAuth reads this Bundle key. Only the exact string "3"
     * passes its check.
     */
    private static final String EXTRA_SCOPE_KEY = "extra_scope";
    /**
     * This service id replaces an empty or null sid in every login path. parseLoginResult also
     * treats it as the case that needs no second request for a service token.
     */
    private static final String DEFAULT_SID = "passport";

    static boolean sLogEnabled = false;

    /**
     * Holds the fixed endpoint addresses. Each is chosen between a preview and a production host
     * by IS_PREVIEW, or built by appending a path to such a base. Static fields initialize in
     * textual order, so each base must be declared above the URLs built from it, and URL_MAPPING
     * must come after the mapped URLs it stores.
     */
    public static class ServerUrls {
        /**
         * This is evaluated once, when ServerUrls loads: the existence of a marker file on the
         * device switches every address below to the preview hosts. Every preview value uses plain
         * http. The choice holds for the life of the loaded class.
         */
        private static final boolean IS_PREVIEW = new File("/data/system/passport_account_preview").exists();

        public static final String ACCOUNT_BASE_URL = IS_PREVIEW ? "http://account.preview.passport.example" : "https://account.passport.example";
        public static final String C_ID_BASE_URL = IS_PREVIEW ? "http://account.preview.passport.example" : "https://c.id.passport.example";

        public static final String PASS_BASE_URL = IS_PREVIEW ? "http://account.preview.passport.example/pass" : "https://account.passport.example/pass";
        /**
         * This is the base for the two CA login variants. In production it names a different host
         * from PASS_BASE_URL; in preview both share one value.
         */
        static final String PASS_BASE_URL_HTTP = IS_PREVIEW ? "http://account.preview.passport.example/pass" : "https://c.id.passport.example/pass";

        /**
         * This base stays plain http in production, unlike API_ACCOUNT_PASS_URL on the next line,
         * which uses https there.
         */
        public static final String API_ACCOUNT_PASS_HTTP_URL = IS_PREVIEW ? "http://api.account.preview.passport.example/pass" : "http://api.account.passport.example/pass";
        public static final String API_ACCOUNT_PASS_URL = IS_PREVIEW ? "http://api.account.preview.passport.example/pass" : "https://api.account.passport.example/pass";
        /**
         * API_PASS_V2_BASE_URL and API_PASS_V2_URL hold identical values in both environments.
         * FULL_USER_URL is built on the first.
         */
        public static final String API_PASS_V2_BASE_URL = IS_PREVIEW ? "http://api.account.preview.passport.example/pass/v2" : "https://api.account.passport.example/pass/v2";
        public static final String API_PASS_V2_SAFE_URL = IS_PREVIEW ? "http://api.account.preview.passport.example/pass/v2/safe" : "https://api.account.passport.example/pass/v2/safe";
        public static final String API_PASS_V2_URL = IS_PREVIEW ? "http://api.account.preview.passport.example/pass/v2" : "https://api.account.passport.example/pass/v2";
        public static final String API_PASS_V3_URL = IS_PREVIEW ? "http://api.account.preview.passport.example/pass/v3" : "https://api.account.passport.example/pass/v3";
        public static final String OAUTH2_BASE_URL = IS_PREVIEW ? "http://account.preview.passport.example/oauth2/" : "https://account.passport.example/oauth2/";

        /**
         * The device API base uses plain http in both environments. The model info and the single
         * and multi-device setting endpoints are appended to it.
         */
        public static final String DEVICE_API_BASE_URL = IS_PREVIEW ? "http://api.device.preview.passport.example" : "http://api.device.passport.example";
        public static final String MODEL_INFOS_URL = DEVICE_API_BASE_URL + "/modelinfos";
        public static final String DEVICE_SETTING_URL = DEVICE_API_BASE_URL + "/api/user/device/setting";
        public static final String DEVICES_SETTING_URL = DEVICE_API_BASE_URL + "/api/user/devices/setting";

        /**
         * This is the fixed public copy. performLogin reads the non-final
         * SERVICE_LOGIN_AUTH2_MAPPED_URL instead, so assigning that field redirects later password
         * logins. URL_MAPPING is keyed by the value held at class load, so getAlternateUrl returns
         * null for a newly assigned value.
         */
        @Deprecated
        public static final String SERVICE_LOGIN_AUTH2_URL = PASS_BASE_URL + "/serviceLoginAuth2";
        static String SERVICE_LOGIN_AUTH2_MAPPED_URL = PASS_BASE_URL + "/serviceLoginAuth2";
        /**
         * This address is reached only as the value URL_MAPPING stores for the password-login URL.
         */
        static final String SERVICE_LOGIN_AUTH2_CA_URL = PASS_BASE_URL_HTTP + "/serviceLoginAuth2CA";

        public static final String LOGIN_STEP2_URL = PASS_BASE_URL + "/loginStep2";
        public static final String USER_ID_URL = API_PASS_V3_URL + "/user@id";
        public static final String CORE_INFO_URL = API_PASS_V2_SAFE_URL + "/user/coreInfo";
        /**
         * The value ends with a slash, so GET_TOKEN_URL and REFRESH_TOKEN_URL append their names
         * without one.
         */
        public static final String OPEN_THIRD_URL = IS_PREVIEW ? "http://open.account.preview.passport.example/third/" : "https://open.account.passport.example/third/";
        private static final String UPDATE_ICON_REQUEST_URL = API_PASS_V2_SAFE_URL + "/user/updateIconRequest";
        private static final String UPDATE_ICON_COMMIT_URL = API_PASS_V2_SAFE_URL + "/user/updateIconCommit";
        private static final String FULL_USER_URL = API_PASS_V2_BASE_URL + "/user/full";
        private static final String FULL_USER_PHONE_URL = API_ACCOUNT_PASS_URL + "/user/full/@phone";
        public static final String SEND_ACTIVATE_MESSAGE_URL = API_ACCOUNT_PASS_URL + "/sendActivateMessage";
        private static final String SEND_PHONE_TICKET_URL = PASS_BASE_URL + "/sendPhoneTicket";
        /**
         * The URL carries its own query string selecting the register captcha. registerByEmail
         * hands it to CaptchaRequiredException when the server demands a captcha.
         */
        public static final String REGISTER_ICODE_URL = PASS_BASE_URL + "/getCode?icodeType=register";
        private static final String VERIFY_PHONE_REG_TICKET_URL = PASS_BASE_URL + "/verifyPhoneRegTicket";
        private static final String SEND_PHONE_REG_TICKET_URL = PASS_BASE_URL + "/sendPhoneRegTicket";
        private static final String VERIFY_REG_PHONE_URL = PASS_BASE_URL + "/verifyRegPhone";
        private static final String TOKEN_REGISTER_URL = PASS_BASE_URL + "/tokenRegister";
        private static final String RESET_PASSWORD_URL = PASS_BASE_URL + "/auth/resetPassword";
        private static final String OAUTH2_AUTHORIZE_URL = OAUTH2_BASE_URL + "authorize";
        /**
         * performUrlLogin callers pass SERVICE_LOGIN_MAPPED_URL below rather than this fixed copy.
         * Assigning the mapped field therefore changes the default pass-token login target, as
         * described for the auth2 pair above.
         */
        @Deprecated
        public static final String SERVICE_LOGIN_URL = PASS_BASE_URL + "/serviceLogin";
        static String SERVICE_LOGIN_MAPPED_URL = PASS_BASE_URL + "/serviceLogin";
        private static final String SERVICE_LOGIN_CA_URL = PASS_BASE_URL_HTTP + "/serviceLoginCA";
        /**
         * No slash is added here because OPEN_THIRD_URL already ends with one.
         */
        private static final String GET_TOKEN_URL = OPEN_THIRD_URL + "getToken";
        private static final String REFRESH_TOKEN_URL = OPEN_THIRD_URL + "refreshToken";
        private static final String USER_PROFILE_URL = API_PASS_V2_SAFE_URL + "/user/profile";

        /**
         * These are the action endpoints. checkSafeEmailAvailability, sendBindingVerifyCode,
         * bindingTypeToUrl, deleteBindedPhone, sendEmailActivateMessage and setSecurityQuestions
         * each pick one of them.
         */
        private static final String CHECK_SAFE_EMAIL_BIND_URL = API_PASS_V2_SAFE_URL + "/user/checkSafeEmailBindParams";
        private static final String SEND_BIND_SAFE_EMAIL_URL = API_PASS_V2_SAFE_URL + "/user/sendBindSafeEmailVerifyMessage";
        private static final String SEND_BIND_AUTH_PHONE_URL = API_PASS_V2_SAFE_URL + "/user/sendBindAuthPhoneVerifyMessage";
        private static final String ADD_PHONE_URL = API_PASS_V2_SAFE_URL + "/user/addPhone";
        private static final String UPDATE_PHONE_URL = API_PASS_V2_SAFE_URL + "/user/updatePhone";
        private static final String DELETE_PHONE_URL = API_PASS_V2_SAFE_URL + "/user/deletePhone";
        private static final String REPLACE_SAFE_EMAIL_URL = API_PASS_V2_SAFE_URL + "/user/replaceSafeEmailAddress";
        private static final String ADD_SAFE_EMAIL_URL = API_PASS_V2_SAFE_URL + "/user/addSafeEmailAddress";
        private static final String SEND_EMAIL_ACTIVATE_URL = API_PASS_V2_SAFE_URL + "/user/sendEmailActivateMessage";
        private static final String SET_SAFE_QUESTIONS_URL = API_PASS_V2_SAFE_URL + "/user/setSafeQuestions";

        /**
         * These are the Auth counterparts that identityReasonToUrl chooses. fetchIdentityAuthUrl
         * calls them to learn whether an extra identity step comes before the matching action
         * endpoint above.
         */
        private static final String ADD_PHONE_AUTH_URL = API_PASS_V2_SAFE_URL + "/user/addPhoneAuth";
        private static final String UPDATE_PHONE_AUTH_URL = API_PASS_V2_SAFE_URL + "/user/updatePhoneAuth";
        private static final String DELETE_PHONE_AUTH_URL = API_PASS_V2_SAFE_URL + "/user/deletePhoneAuth";
        private static final String REPLACE_SAFE_EMAIL_AUTH_URL = API_PASS_V2_SAFE_URL + "/user/replaceSafeEmailAddressAuth";
        private static final String ADD_SAFE_EMAIL_AUTH_URL = API_PASS_V2_SAFE_URL + "/user/addSafeEmailAddressAuth";
        private static final String SEND_EMAIL_ACTIVATE_AUTH_URL = API_PASS_V2_SAFE_URL + "/user/sendEmailActivateMessageAuth";
        private static final String SET_SAFE_QUESTIONS_AUTH_URL = API_PASS_V2_SAFE_URL + "/user/setSafeQuestionsAuth";
        /**
         * checkPhoneActivateStatus posts here with the address and the encoded sim and device ids,
         * and receives a key on success.
         */
        private static final String CHECK_PHONE_ACTIVATE_URL = API_PASS_V2_SAFE_URL + "/user/checkPhoneActivateStatus";

        /**
         * 获取普通防刷验证码的地址
         */
        public static final String ANTISPAM_ICODE_URL = PASS_BASE_URL + "/getCode?icodeType=antispam";
        /**
         * changePassword posts here. REGION_URL and the three set* URLs below go through
         * postSignedRequest.
         */
        public static final String CHANGE_PASSWORD_URL = API_PASS_V2_SAFE_URL + "/user/changePassword";
        public static final String REGION_URL = API_PASS_V2_SAFE_URL + "/user/region";
        public static final String SET_LOCATION_URL = API_PASS_V2_SAFE_URL + "/user/setLocation";
        public static final String SET_EDUCATION_URL = API_PASS_V2_SAFE_URL + "/user/setEducation";
        public static final String SET_INCOME_URL = API_PASS_V2_SAFE_URL + "/user/setIncome";
        /**
         * getRandomPassword fetches from here with no query and no token parameters.
         */
        private static final String RANDOM_PWD_URL = ACCOUNT_BASE_URL + "/appConf/randomPwd";

        // maps a login url to its CA variant
        private static final Map<String, String> URL_MAPPING = new HashMap<>();

        static {
            // Keys are the mapped URL values as they stand while this static block runs. The block
            // runs after the field initializers above because static initializers execute in
            // textual order.
            URL_MAPPING.put(SERVICE_LOGIN_MAPPED_URL, SERVICE_LOGIN_CA_URL);
            URL_MAPPING.put(SERVICE_LOGIN_AUTH2_MAPPED_URL, SERVICE_LOGIN_AUTH2_CA_URL);
        }

        /**
         * Returns the CA counterpart for either mapped login URL. It returns null for any other
         * address, including a mapped URL assigned a new value after class load.
         */
        public static String getAlternateUrl(String url) {
            return URL_MAPPING.get(url);
        }
    }

    /**
     * getUserIdByAddress sends EMAIL as type EM and PHONE as type PH.
     */
    private enum ContactType {
        EMAIL,
        PHONE
    }

    /**
     * With needProcessNotification false, handleLoginResponse computes needNotification as false
     * and so never raises ErrorResultException itself. Any ErrorResultException that still reaches
     * this catch is reported as ServerException.
     */
    public static LoginResult loginWithPassword(final String userName,
                                                final String sid,
                                                final String deviceId,
                                                final String password,
                                                final String captCode,
                                                final String ick, AccountInfo accountInfo) throws ServerException, PasswordRequiredException,
            UserNotFoundException, VerificationRequiredException, CaptchaRequiredException, IOException, AccessDeniedException, ExpiredTokenException {
        try {
            return loginWithPassword(userName, sid, deviceId, password, captCode, ick, accountInfo, false);
        } catch (ErrorResultException e) {
            throw new ServerException("Unexpected NeedNotificationException");
        }
    }

    /**
     * This passes env as null, so performLogin adds no env field to the body.
     */
    public static LoginResult loginWithPassword(final String userName,
                                                final String sid,
                                                final String deviceId,
                                                final String password,
                                                final String captCode,
                                                final String ick, AccountInfo accountInfo, boolean needProcessNotification) throws ServerException, PasswordRequiredException,
            UserNotFoundException, VerificationRequiredException, CaptchaRequiredException, IOException, AccessDeniedException, ExpiredTokenException, ErrorResultException {
        return loginWithPassword(userName, sid, deviceId, password, captCode, ick, accountInfo, needProcessNotification, null);
    }

    /**
     * Password login for regular callers. It uses LoginEnvironment.getDefault() and returnStsUrl
     * false, so a non-default sid triggers the second request for a service token in
     * parseLoginResult. LoginFallbackException is turned into IllegalStateException, whose message
     * ties that exception to a test-only switch.
     */
    public static LoginResult loginWithPassword(final String userName,
                                                final String sid,
                                                final String deviceId,
                                                final String password,
                                                final String captCode,
                                                final String ick, AccountInfo accountInfo, boolean needProcessNotification, String[] env) throws ServerException, PasswordRequiredException,
            UserNotFoundException, VerificationRequiredException, CaptchaRequiredException, IOException, AccessDeniedException, ExpiredTokenException, ErrorResultException {
        try {
            return performLogin(userName, sid, deviceId, password, captCode, ick, accountInfo, needProcessNotification, env, LoginEnvironment.getDefault(), false);
        } catch (LoginFallbackException e) {
            throw new IllegalStateException("this should never happen in product environment." +
                    "Have you set sDisableLoginFallbackForTest to be true? ");
        }
    }

    /**
     * In this signature the password comes second, unlike the AccountInfo overloads above. It
     * sends no AccountInfo, turns notification handling on and sets returnStsUrl true. As a
     * result, a non-default sid yields the auto-login location instead of a fetched service token.
     */
    public static LoginResult loginWithPasswordAndEnv(String userName, String password, String sid,
                                                      String deviceId, String captCode, String ick, String[] env) throws ServerException, PasswordRequiredException,
            UserNotFoundException, VerificationRequiredException, CaptchaRequiredException, IOException, AccessDeniedException, ExpiredTokenException, ErrorResultException {
        try {
            return performLogin(userName, sid, deviceId, password, captCode, ick, null, true, env, LoginEnvironment.getDefault(), true);
        } catch (LoginFallbackException e) {
            throw new IllegalStateException("this should never happen in product environment." +
                    "Have you set sDisableLoginFallbackForTest to be true? ");
        }
    }

    /**
     * Again the password is the second argument. Notification handling is off and returnStsUrl is
     * true. Both fallback and notification exceptions are converted, so callers see only the
     * declared login outcomes plus ServerException and IllegalStateException.
     */
    @Deprecated
    public static LoginResult loginWithPassword(final String userName,
                                                final String password,
                                                final String sid,
                                                final String deviceId,
                                                final String captCode,
                                                final String ick) throws ServerException, PasswordRequiredException,
            UserNotFoundException, VerificationRequiredException, CaptchaRequiredException, IOException, AccessDeniedException, ExpiredTokenException, ErrorResultException {
        try {
            return performLogin(userName, sid, deviceId, password, captCode, ick, null, false, null, LoginEnvironment.getDefault(), true);
        } catch (LoginFallbackException e) {
            throw new IllegalStateException("this should never happen in product environment." +
                    "Have you set sDisableLoginFallbackForTest to be true? ");
        } catch (ErrorResultException e) {
            throw new ServerException("Unexpected NeedNotificationException");
        }
    }

    /**
     * Shared password-login path. The query holds the user name, the hashed password, sid, an
     * optional captcha code and _json. The body holds the device id, user space id, ick and the
     * optional env. Both are posted through ServiceRequest.AuthRequest to the mapped
     * serviceLoginAuth2 address, and the reply goes to handleLoginResponse.
     */
    static LoginResult performLogin(final String userName,
                                    final String sid,
                                    final String deviceId,
                                    final String password,
                                    final String captCode,
                                    final String ick,
                                    final AccountInfo accountInfo,
                                    final boolean needProcessNotification,
                                    String[] env,
                                    LoginEnvironment loginEnv,
                                    boolean returnStsUrl) throws ServerException, PasswordRequiredException,
            UserNotFoundException, VerificationRequiredException, CaptchaRequiredException, IOException, AccessDeniedException, ExpiredTokenException, ErrorResultException, LoginFallbackException {
        // Only nulls are rejected here; empty strings are sent as given. A NullPointerException,
        // not a checked exception, signals the missing argument.
        if (null == userName || null == password) {
            throw new NullPointerException("invalid params");
        }

        // The substituted sid is used for both the request and the parsing, so parseLoginResult
        // sees DEFAULT_SID and skips the service token request.
        String sidAlt = sid;
        if (TextUtils.isEmpty(sidAlt)) {
            sidAlt = DEFAULT_SID;
        }

        // The password never goes into the request as typed. Only
        // SecurityUtils.hashString(password) is sent, under the hash key.
        FluentMap<String, String> query = new FluentMap<String, String>().with("user", userName)
                .with("hash", SecurityUtils.hashString(password))
                .withNonEmpty("sid", sidAlt)
                .withNonEmpty("captCode", captCode)
                .with("_json", "true");

        FluentMap<String, String> body = new FluentMap<String, String>()
                .withNonEmpty("deviceId", deviceId)
                .withNonEmpty("userSpaceId", UserSpaceUtils.getUserSpaceId())
                .withNonEmpty("ick", ick);
        // Entries are joined with colons, so {"a", "b"} is sent as a:b. A null array leaves the
        // field out entirely.
        if (null != env) {
            body.withNonEmpty("env", TextUtils.join(":", env));
        }

        RequestConfig config = new RequestConfig();
        config.setQuery(query);
        config.setBody(body);
        config.setUrl(ServerUrls.SERVICE_LOGIN_AUTH2_MAPPED_URL);
        config.setSecure(true);

        // AuthRequest receives the user name, the effective sid and the optional AccountInfo
        // alongside the config. A null reply becomes IOException before any parsing.
        ResponseContent.StringContent response = new ServiceRequest.AuthRequest(
                config, userName, sidAlt, accountInfo).execute();
        if (null == response) {
            throw new IOException("failed to get response from server");
        }

        // This passes readFromBody false, so on success userId and passToken are read from the
        // response headers.
        return handleLoginResponse(response, sidAlt, needProcessNotification, returnStsUrl);
    }

    /**
     * Delegates to loginWithUrl against the mapped serviceLogin address. getAccountInfoForLogin
     * calls it with a null pass token to obtain the login parameters.
     */
    public static LoginResult loginWithPassToken(String userId,
                                                 String sid,
                                                 String deviceId,
                                                 String passToken) throws ServerException, PasswordRequiredException,
            IOException, AccessDeniedException, ExpiredTokenException, UserNotFoundException {
        return loginWithUrl(userId, sid, deviceId, passToken, ServerUrls.SERVICE_LOGIN_MAPPED_URL);
    }

    /**
     * Trusted variant: returnStsUrl true makes parseLoginResult skip the second request and return
     * the location as the auto-login URL, even for a non-default sid.
     */
    public static LoginResult loginWithServiceTrusted(String userId,
                                                      String sid,
                                                      String deviceId,
                                                      String passToken) throws ServerException, PasswordRequiredException, IOException,
            AccessDeniedException, ExpiredTokenException, UserNotFoundException, ErrorResultException {
        return performUrlLogin(userId, sid, deviceId, passToken, ServerUrls.SERVICE_LOGIN_MAPPED_URL, true);
    }

    /**
     * Same as loginWithUrlUntrusted against the mapped serviceLogin address, letting
     * ErrorResultException reach the caller.
     */
    public static LoginResult loginWithServiceUrlDefault(String userId,
                                                         String sid,
                                                         String deviceId,
                                                         String passToken) throws ServerException, PasswordRequiredException,
            IOException, AccessDeniedException, ExpiredTokenException, UserNotFoundException, ErrorResultException {
        return loginWithUrlUntrusted(userId, sid, deviceId, passToken, ServerUrls.SERVICE_LOGIN_MAPPED_URL);
    }

    /**
     * performUrlLogin always asks for notification processing, so ErrorResultException can occur
     * here. This overload hides it behind ServerException for callers that do not declare it.
     */
    public static LoginResult loginWithUrl(String userId,
                                           String sid,
                                           String deviceId,
                                           String passToken,
                                           String url) throws ServerException, PasswordRequiredException,
            IOException, AccessDeniedException, ExpiredTokenException, UserNotFoundException {
        try {
            return loginWithUrlUntrusted(userId, sid, deviceId, passToken, url);
        } catch (ErrorResultException e) {
            throw new ServerException("Unexpected NeedNotificationException");
        }
    }

    public static LoginResult loginWithUrlUntrusted(String userId,
                                                    String sid,
                                                    String deviceId,
                                                    String passToken,
                                                    String url) throws ServerException, PasswordRequiredException,
            IOException, AccessDeniedException, ExpiredTokenException, UserNotFoundException, ErrorResultException {
        return performUrlLogin(userId, sid, deviceId, passToken, url, false);
    }

    /**
     * Pass-token login against a given address. Unlike password login, it sends userId and
     * passToken in the body and uses a plain ServiceRequest. The userId argument is forwarded so
     * handleLoginResponse can apply the reply's switch for turning notification handling off.
     */
    private static LoginResult performUrlLogin(String userId,
                                               String sid,
                                               String deviceId,
                                               String passToken,
                                               String url,
                                               boolean returnStsUrl) throws ServerException, PasswordRequiredException,
            IOException, AccessDeniedException, ExpiredTokenException,
            UserNotFoundException, ErrorResultException {

        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url can not be empty");
        }

        String sidAlt = sid;
        if (TextUtils.isEmpty(sidAlt)) {
            sidAlt = DEFAULT_SID;
        }

        // No user name, hash or captcha goes into the query here; the identity travels only in the
        // body.
        FluentMap<String, String> query = new FluentMap<String, String>()
                .withNonEmpty("sid", sidAlt)
                .with("_json", "true");

        FluentMap<String, String> body = new FluentMap<String, String>()
                .with("userId", userId)
                .withNonEmpty("deviceId", deviceId)
                .withNonEmpty("userSpaceId", UserSpaceUtils.getUserSpaceId())
                .withNonEmpty("passToken", passToken);

        RequestConfig config = new RequestConfig();
        config.setUrl(url);
        config.setBody(body);
        config.setQuery(query);
        config.setSecure(true);

        // The request object is kept so isSecure() can be read after execute. That value becomes
        // readFromBody: when it is true, userId and passToken are read from the JSON body;
        // otherwise they come from headers.
        ServiceRequest request = new ServiceRequest.PlainRequest(config);
        try {
            ResponseContent.StringContent response = request.execute();
            if (null == response) {
                throw new IOException("failed to get response from service server");
            }
            // needProcessNotification is fixed to true here, so a non-zero securityStatus stops
            // the login with ErrorResultException unless the reply turns notification handling
            // off.
            return handleLoginResponse(userId, response, sidAlt, true, request.isSecure(), returnStsUrl);
        } catch (VerificationRequiredException e) {
            throw new ServerException("Unexpected NeedVerificationException");
        } catch (CaptchaRequiredException e) {
            throw new ServerException("Unexpected NeedCaptchaException");
        } catch (LoginFallbackException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Second login step. verifyCode is the code the user entered; accountInfo and step1Token are
     * the values handleLoginResponse places in VerificationRequiredException. returnStsUrl false
     * means a non-default sid triggers the service token request.
     */
    public static LoginResult loginWithSignature(String userId,
                                                 String sid,
                                                 String deviceId,
                                                 String verifyCode,
                                                 AccountInfo accountInfo, boolean isCaTrust, String step1Token)
            throws VerificationRequiredException, IOException,
            AccessDeniedException, ExpiredTokenException, ServerException {
        return performSignatureLogin(userId, sid, deviceId, verifyCode, accountInfo, isCaTrust, step1Token, false);
    }

    /**
     * Same second step with returnStsUrl true, so the result carries the auto-login location
     * instead of a service token.
     */
    public static LoginResult loginWithSignatureTrusted(String userId,
                                                        String sid,
                                                        String deviceId,
                                                        String verifyCode,
                                                        AccountInfo accountInfo, boolean isCaTrust, String step1Token)
            throws VerificationRequiredException, IOException,
            AccessDeniedException, ExpiredTokenException, ServerException {
        return performSignatureLogin(userId, sid, deviceId, verifyCode, accountInfo, isCaTrust, step1Token, true);
    }

    /**
     * The _sign, qs and callback from accountInfo go back in the query together with the code, the
     * trust flag as "true" or "false", sid and _json. The request is posted to the login-step-two
     * address. It is parsed with headers as the source and notification handling off.
     */
    private static LoginResult performSignatureLogin(String userId,
                                                     String sid,
                                                     String deviceId,
                                                     String verifyCode,
                                                     AccountInfo accountInfo, boolean isCaTrust,
                                                     String step1Token, boolean returnStsUrl) throws VerificationRequiredException, IOException,
            AccessDeniedException, ExpiredTokenException, ServerException {
        // userId, verifyCode and accountInfo are required. deviceId and step1Token may be null and
        // are still passed to the body builder.
        if (null == userId || null == verifyCode || null == accountInfo) {
            throw new NullPointerException("invalid params");
        }

        String sidAlt = sid;
        if (TextUtils.isEmpty(sidAlt)) {
            sidAlt = DEFAULT_SID;
        }

        FluentMap<String, String> query;
        FluentMap<String, String> body;

        query = new FluentMap<String, String>().with("user", userId)
                .with("code", verifyCode)
                .with("_sign", accountInfo.sign)
                .with("qs", accountInfo.qs)
                .with("callback", accountInfo.callback)
                .with("trust", isCaTrust ? "true" : "false")
                .withNonEmpty("sid", sidAlt)
                .with("_json", "true");
        body = new FluentMap<String, String>()
                .withNonEmpty("deviceId", deviceId)
                .withNonEmpty("userSpaceId", UserSpaceUtils.getUserSpaceId())
                .with("step1Token", step1Token);

        // The deprecated PassportApi.LOGIN_STEP2_URL alias holds the same value as
        // ServerUrls.LOGIN_STEP2_URL.
        ResponseContent.StringContent response = PassportHttp.submit(LOGIN_STEP2_URL, query, body, true);
        if (null == response) {
            throw new IOException("failed to get response from service server");
        }
        // Step two should not produce step-one outcomes, so captcha, unknown-user, password and
        // notification results are each rewrapped as ServerException.
        // VerificationRequiredException is not caught and reaches the caller unchanged.
        try {
            return handleLoginResponse(response, sidAlt, false, returnStsUrl);
        } catch (CaptchaRequiredException e) {
            throw new ServerException("Unexpected NeedCaptchaException");
        } catch (UserNotFoundException e) {
            throw new ServerException("Unexpected InvalidUserNameException");
        } catch (PasswordRequiredException e) {
            throw new ServerException("Unexpected InvalidCredentialException");
        } catch (ErrorResultException e) {
            throw new ServerException("Unexpected NeedNotificationException");
        }
    }

    public static Pair<Bitmap, String> getCaptchaImageAndIck(String path) {
        // The path is appended directly to the account host, which has no trailing slash, so it
        // must begin with a slash.
        return getCaptchaImageAndIckFromUrl(ACCOUNT_HOST + path);
    }

    public static Pair<Bitmap, String> getCaptchaImageAndIckFromUrl(String url) {
        // Network and token errors are logged and produce a null return instead of an exception.
        // When content is fetched, its stream is closed in finally whether or not decoding
        // succeeds. The Bitmap inside the pair is null when BitmapFactory cannot decode the
        // stream.
        Pair<Bitmap, String> pair = null;
        ResponseContent.StreamContent content;
        try {
            content = PassportHttp.fetchStream(url, null, null);
        } catch (IOException e) {
            Logger.info(LOG_TAG, "getCaptchaImageAndIck", e);
            content = null;
        } catch (AccessDeniedException e) {
            Logger.info(LOG_TAG, "getCaptchaImageAndIck", e);
            content = null;
        } catch (ExpiredTokenException e) {
            Logger.info(LOG_TAG, "getCaptchaImageAndIck", e);
            content = null;
        }
        if (content != null) {
            try {
                // The ick header identifies this captcha instance. Callers send it back, for
                // example as the ick argument of the login and registration calls, together with
                // the typed code.
                pair = Pair.create(BitmapFactory.decodeStream(content.getStream()), content.getHeader("ick"));
            } finally {
                content.closeStream();
            }
        }
        return pair;
    }

    /**
     * Signs a single parameter, nonce, with the ssecurity value, passing null for the method and
     * path. For nonce 42 the signed map is {nonce=42}. parseLoginResult sends the result as
     * clientSign and fails the login when it is null.
     */
    protected static String getClientSign(Long nonce, String security) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("nonce", String.valueOf(nonce));
        return SecurityUtils.generateSignature(null, null, params, security);
    }

    /**
     * Obtains the sign, qs and callback triple without a password by making a pass-token login
     * with no token. The invalid-credential reply becomes PasswordRequiredException, whose
     * AccountInfo is returned. If the login unexpectedly succeeds, that is reported as
     * ServerException.
     */
    public static AccountInfo getAccountInfoForLogin(String userId, String sid) throws IOException, ServerException,
            AccessDeniedException, ExpiredTokenException, UserNotFoundException {
        try {
            loginWithPassToken(userId, sid, null, null);
        } catch (PasswordRequiredException e) {
            // a login without pass token is expected to be rejected with the login data
            return e.getAccountInfo();
        }
        throw new ServerException("Unexpected login success with empty pass token");
    }

    private static LoginResult handleLoginResponse(ResponseContent.StringContent response,
                                                   String sid,
                                                   boolean needProcessNotification,
                                                   boolean returnStsUrl) throws ServerException, PasswordRequiredException,
            IOException, AccessDeniedException, VerificationRequiredException, CaptchaRequiredException,
            UserNotFoundException, ErrorResultException {
        return handleLoginResponse(response, sid, needProcessNotification, false, returnStsUrl);
    }

    /**
     * Defaults userId to null. This keeps the reply's switch for turning notification handling off
     * inactive for password and signature logins.
     */
    private static LoginResult handleLoginResponse(ResponseContent.StringContent response,
                                                   String sid,
                                                   boolean needProcessNotification,
                                                   boolean readFromBody,
                                                   boolean returnStsUrl) throws ServerException, PasswordRequiredException,
            IOException, AccessDeniedException, VerificationRequiredException, CaptchaRequiredException,
            UserNotFoundException, ErrorResultException {
        return handleLoginResponse(null, response, sid, needProcessNotification, readFromBody, returnStsUrl);
    }

    /**
     * Reads the JSON code and dispatches on it. Code 0 returns a LoginResult once the
     * notification, userId and passToken checks pass. Each known failure becomes a typed exception
     * carrying what the next attempt needs: an AccountInfo for retry or verification, a captcha
     * URL, or a step1Token. Any JSON error, including a missing required field, becomes
     * ServerException("JSONException").
     */
    private static LoginResult handleLoginResponse(String userId,
                                                   ResponseContent.StringContent response,
                                                   String sid,
                                                   boolean needProcessNotification,
                                                   boolean readFromBody,
                                                   boolean returnStsUrl) throws ServerException, PasswordRequiredException,
            IOException, AccessDeniedException, VerificationRequiredException, CaptchaRequiredException,
            UserNotFoundException, ErrorResultException {
        try {
            String body = readResponseBody(response);
            JSONObject jo = new JSONObject(body);
            int code = jo.getInt("code");
            switch (code) {
                case CODE_SUCCESS: {
                    String resultUserId;
                    String passToken;
                    // The source of userId and passToken must match the readFromBody value later
                    // handed to parseLoginResult, so both read passToken from the same place.
                    if (readFromBody) {
                        resultUserId = jo.optString("userId");
                        passToken = jo.optString("passToken");
                    } else {
                        resultUserId = response.getHeader("userId");
                        passToken = response.getHeader("passToken");
                    }
                    // the server may switch off the notification check for a known user
                    boolean needNotification = needProcessNotification && userId != null
                            && jo.optBoolean("disableHotfixMiui73508", false) ? false : needProcessNotification;
                    // needNotification parses as (need && userId != null && flag) ? false : need.
                    // The reply's boolean can therefore only turn processing off, and only for
                    // logins that supplied a userId. For example, need true, userId set and flag
                    // true gives false; need true with a null userId gives true. A missing
                    // securityStatus counts as 0 and lets the login continue.
                    int securityStatus = jo.optInt("securityStatus", 0);
                    if (needNotification && securityStatus != 0) {
                        String notificationUrl = jo.getString("notificationUrl");
                        if (notificationUrl == null) {
                            throw new ServerException("noticationUrl is null");
                        }
                        // An absolute notification address is used as is. A relative one such as
                        // /notice is prefixed with ACCOUNT_HOST. Both forms are thrown with the
                        // userId so the caller can show the notice and retry.
                        if (notificationUrl.startsWith("http")) {
                            throw new ErrorResultException(resultUserId, notificationUrl);
                        }
                        throw new ErrorResultException(resultUserId, ACCOUNT_HOST + notificationUrl);
                    }
                    // These checks run after the notification branch, so an ErrorResultException
                    // may carry an empty or null userId.
                    if (TextUtils.isEmpty(resultUserId)) {
                        throw new ServerException("no user Id");
                    }
                    if (TextUtils.isEmpty(passToken)) {
                        throw new ServerException("no passToken in login response");
                    }
                    // serviceTokenUrl null makes parseLoginResult take the address for the service
                    // token request from the JSON location field.
                    return parseLoginResult(resultUserId, response, sid, null, readFromBody, returnStsUrl);
                }
                case CODE_INVALID_USER_NAME:
                    throw new UserNotFoundException();
                // All four fields must exist, or JSONException ends as ServerException. A
                // captchaUrl holding the literal string "null" is turned into a real null. The
                // AccountInfo triple is what getAccountInfoForLogin returns to its caller.
                case CODE_INVALID_CREDENTIAL: {
                    String sign = jo.getString("_sign");
                    String qs = jo.getString("qs");
                    String callback = jo.getString("callback");
                    String captchaUrl = jo.getString("captchaUrl");
                    String resultCaptchaUrl = !TextUtils.equals("null", captchaUrl) ? captchaUrl : null;
                    throw new PasswordRequiredException(new AccountInfo(sign, qs, callback), resultCaptchaUrl);
                }
                // step1Token comes from a response header while userId comes from the JSON body.
                // Both feed the later loginWithSignature call.
                case CODE_NEED_VERIFICATION: {
                    String sign = jo.getString("_sign");
                    String qs = jo.getString("qs");
                    String callback = jo.getString("callback");
                    String step1Token = response.getHeader("step1Token");
                    String resultUserId = jo.optString("userId");
                    throw new VerificationRequiredException(new AccountInfo(sign, qs, callback), step1Token, resultUserId);
                }
                case CODE_NEED_CAPTCHA_URL: {
                    String captchaUrl = jo.getString("captchaUrl");
                    throw new CaptchaRequiredException(captchaUrl);
                }
                // Unhandled codes, including CODE_NEED_CAPTCHA_INFO, end as ServerException with
                // the numeric code in the message.
                default:
                    throw new ServerException("Unknown result code " + code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ServerException("JSONException");
        }
    }

    /**
     * This header-based variant passes returnStsUrl false. A non-null serviceTokenUrl replaces the
     * JSON location as the address for the service token request.
     */
    public static LoginResult parseLoginResult(String userId, ResponseContent.StringContent response, String sid,
                                               String serviceTokenUrl) throws ServerException, PasswordRequiredException,
            IOException, AccessDeniedException, VerificationRequiredException, CaptchaRequiredException, UserNotFoundException {
        return parseLoginResult(userId, response, sid, serviceTokenUrl, false, false);
    }

    public static LoginResult parseLoginResult(String userId, ResponseContent.StringContent response, String sid,
                                               String serviceTokenUrl, boolean readFromBody, boolean returnStsUrl)
            throws ServerException, PasswordRequiredException, IOException, AccessDeniedException,
            VerificationRequiredException, CaptchaRequiredException, UserNotFoundException {
        try {
            String body = readResponseBody(response);
            JSONObject jo = new JSONObject(body);
            String passToken;
            if (readFromBody) {
                passToken = jo.optString("passToken");
            } else {
                passToken = response.getHeader("passToken");
            }
            String extensionPragma = response.getHeader("extension-pragma");
            if (TextUtils.isEmpty(extensionPragma)) {
                throw new ServerException("empty extension-pragma");
            }
            String security = null;
            Long nonce = null;
            String psecurity = null;
            try {
                JSONObject pragma = new JSONObject(extensionPragma);
                security = pragma.optString("ssecurity");
                nonce = pragma.optLong("nonce");
                psecurity = pragma.optString("psecurity");
            } catch (JSONException e) {
                // reported by the null check below
            }
            if (security == null || nonce == null || psecurity == null) {
                throw new ServerException("security, nonce or psecurity is null");
            }
            // The re-pass-token header is copied into either kind of result unchanged.
            String rePassToken = response.getHeader("re-pass-token");
            LoginResult result;
            // The second request runs only for a non-empty sid other than DEFAULT_SID, and only
            // when returnStsUrl is false. For example, sid "music" with returnStsUrl false fetches
            // a token, while sid "passport", or any sid with returnStsUrl true, takes the else
            // branch.
            if (!TextUtils.isEmpty(sid) && !DEFAULT_SID.equals(sid) && !returnStsUrl) {
                String clientSign = getClientSign(nonce, security);
                if (clientSign == null) {
                    Logger.warn(LOG_TAG, "failed to get client sign");
                    throw new ServerException("sign parameters failure");
                }
                FluentMap<String, String> params = new FluentMap<String, String>()
                        .with("clientSign", clientSign)
                        .with("_userIdNeedEncrypt", "true");
                ResponseContent.StringContent serviceTokenResponse = null;
                String url = serviceTokenUrl == null ? jo.getString("location") : serviceTokenUrl;
                try {
                    // An ExpiredTokenException from this fetch is only logged and then surfaces as
                    // the no-response ServerException below. Other IOException and
                    // AccessDeniedException errors propagate.
                    serviceTokenResponse = PassportHttp.fetch(url, params, null, false);
                } catch (ExpiredTokenException e) {
                    Logger.info(LOG_TAG, "parseLoginResult", e);
                }
                if (serviceTokenResponse == null) {
                    throw new ServerException("no response when get service token");
                }
                String serviceToken = serviceTokenResponse.getHeader("serviceToken");
                String encryptedUserId = serviceTokenResponse.getHeader("cUserId");
                if (TextUtils.isEmpty(serviceToken)) {
                    throw new ServerException("no service token contained in response");
                }
                // Header names are built from the service id, so sid "music" reads music_slh and
                // music_ph. The values are stored in the result without checks.
                String slh = serviceTokenResponse.getHeader(sid + "_slh");
                String ph = serviceTokenResponse.getHeader(sid + "_ph");
                result = new LoginResult.Builder().setUserId(userId).setServiceId(sid).setPassToken(passToken)
                        .setEncryptedUserId(encryptedUserId).setServiceToken(serviceToken).setSecurity(security)
                        .setPsecurity(psecurity).setSlh(slh).setPh(ph).setRePassToken(rePassToken).build();
            } else {
                // location is mandatory in this branch too. A missing key raises JSONException,
                // which the outer catch turns into ServerException.
                String location = jo.getString("location");
                result = new LoginResult.Builder().setUserId(userId).setServiceId(sid).setPassToken(passToken)
                        .setPsecurity(psecurity).setAutoLoginUrl(location).setRePassToken(rePassToken).build();
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ServerException("JSONException");
        }
    }

    /**
     * Registers with phone, password and ticket in the body, and the hashed device id plus user
     * space id as cookies. Access and expired-token errors are printed and then surface as the
     * IOException for a missing response. Success needs code Integer 0 and a data map containing
     * userId. Anything else is ServerException, with code and description logged only in the
     * preview environment.
     */
    public static String registerByPhone(String phone, String password, String ticket) throws IOException, ServerException {
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("phone", phone)
                .with("password", password)
                .with("ticket", ticket);
        FluentMap<String, String> cookies = new FluentMap<String, String>()
                .withNonEmpty("deviceId", new HashedDeviceIdUtil().getHashedDeviceIdNoThrow())
                .withNonEmpty("userSpaceId", UserSpaceUtils.getUserSpaceId());
        ResponseContent.MapContent content = null;
        try {
            content = PassportHttp.submitMap(ServerUrls.FULL_USER_PHONE_URL, params, cookies, true);
        } catch (AccessDeniedException e) {
            e.printStackTrace();
        } catch (ExpiredTokenException e) {
            e.printStackTrace();
        }
        if (content == null) {
            throw new IOException("failed to register, no response");
        }
        Object code = content.get("code");
        if (SUCCESS_CODE.equals(code)) {
            Object data = content.get("data");
            if (data instanceof Map) {
                Object userId = ((Map<?, ?>) data).get("userId");
                if (userId != null) {
                    return userId.toString();
                }
            }
        }
        if (IS_PREVIEW_ENV) {
            Logger.info(LOG_TAG,
                    String.format("register failed, code: %s, description: %s", code, content.get("description")));
        }
        throw new ServerException("failed to register due to invalid response from server");
    }

    /**
     * A non-null captCode is sent as inputcode, and ick travels as a cookie. CODE_NEED_CAPTCHA_URL
     * yields CaptchaRequiredException pointing at REGISTER_ICODE_URL, so the caller can fetch that
     * captcha and retry with its code and ick. Success returns data.userId in string form.
     */
    public static String registerByEmail(String email, String password, String captCode, String ick)
            throws IOException, ServerException, CaptchaRequiredException {
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("email", email)
                .with("password", password);
        if (captCode != null) {
            params.with("inputcode", captCode);
        }
        FluentMap<String, String> cookies = new FluentMap<String, String>()
                .withNonEmpty("ick", ick)
                .withNonEmpty("deviceId", new HashedDeviceIdUtil().getHashedDeviceIdNoThrow())
                .withNonEmpty("userSpaceId", UserSpaceUtils.getUserSpaceId());
        ResponseContent.MapContent content = null;
        try {
            content = PassportHttp.submitMap(ServerUrls.FULL_USER_URL, params, cookies, true);
        } catch (AccessDeniedException e) {
            e.printStackTrace();
        } catch (ExpiredTokenException e) {
            e.printStackTrace();
        }
        if (content == null) {
            throw new IOException("failed to register, no response");
        }
        int code = (Integer) content.get("code");
        if (code == CODE_NEED_CAPTCHA_URL) {
            throw new CaptchaRequiredException(REGISTER_ICODE_URL);
        }
        if (code == CODE_SUCCESS) {
            Object data = content.get("data");
            if (data instanceof Map) {
                Object userId = ((Map<?, ?>) data).get("userId");
                if (userId != null) {
                    return userId.toString();
                }
            }
        }
        throw new ServerException("failed to register due to invalid response from server");
    }

    /**
     * Asks the server to send a registration ticket to the phone. Code 0 returns normally.
     * CODE_NEED_CAPTCHA_INFO throws CaptchaRequiredException with the info field, and
     * CODE_PHONE_REGISTERED throws PhoneRegisteredException. Every other code, and unparseable
     * JSON, ends in ServerException.
     */
    public static void getRegisterVerifyCode(String phone, String captCode, String ick) throws IOException,
            AccessDeniedException, ExpiredTokenException, ServerException, PhoneRegisteredException, CaptchaRequiredException {
        FluentMap<String, String> params = new FluentMap<String, String>().with("phone", phone);
        if (captCode != null) {
            params.with("icode", captCode);
        }
        // ick is sent as a cookie only when given; with a null ick no cookie map is passed at all.
        FluentMap<String, String> cookies = ick != null ? new FluentMap<String, String>().withNonEmpty("ick", ick) : null;
        ResponseContent.StringContent response = PassportHttp.submit(ServerUrls.SEND_PHONE_TICKET_URL, params, cookies, true);
        try {
            String body = readResponseBody(response);
            JSONObject jo = new JSONObject(body);
            switch (jo.getInt("code")) {
                case CODE_SUCCESS:
                    return;
                case CODE_NEED_CAPTCHA_INFO:
                    throw new CaptchaRequiredException(jo.getString("info"));
                case CODE_PHONE_REGISTERED:
                    throw new PhoneRegisteredException("phone is registered");
                default:
                    break;
            }
        } catch (JSONException e) {
            Logger.warn(LOG_TAG, "getRegisterVerifyCode ", e);
            throw new ServerException("process result is failed");
        }
        throw new ServerException("process result is failed");
    }

    /**
     * Confirms that the ticket matches the phone. Any non-zero code raises ServerException, and
     * success returns nothing. A null response reaches readResponseBody, which raises IOException.
     */
    public static void checkRegisterVerifyCode(String phone, String ticket) throws IOException,
            AccessDeniedException, ExpiredTokenException, ServerException {
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("phone", phone)
                .with("ticket", ticket);
        ResponseContent.StringContent response = PassportHttp.fetch(ServerUrls.VERIFY_PHONE_REG_TICKET_URL, params, null, true);
        try {
            String body = readResponseBody(response);
            if (new JSONObject(body).getInt("code") != CODE_SUCCESS) {
                throw new ServerException("invalid response, failed to check register verify code");
            }
            return;
        } catch (JSONException e) {
            throw new ServerException("invalid response, fail to convert to JSON");
        }
    }

    /**
     * There are three outcomes: "1" returns false, "-1" returns true, and any other userId throws
     * ServerException naming USER_ID_URL.
     */
    public static boolean checkEmailAvailability(String email) throws IOException, ServerException {
        boolean available = false;
        String userId = getUserIdByAddress(email, ContactType.EMAIL);
        if (!USER_EXISTS_VALUE.equals(userId)) {
            if (!USER_NOT_EXISTS_VALUE.equals(userId)) {
                throw new ServerException(String.format("url %s should only return 1 or -1 as user id, but actually return %s", USER_ID_URL, userId));
            }
            available = true;
        }
        return available;
    }

    /**
     * Applies the same "1" and "-1" rule as checkEmailAvailability, with the phone number as the
     * external id.
     */
    public static boolean checkPhoneAvailability(Context context, String phone, String reserved) throws IOException, ServerException {
        boolean available = false;
        String userId = getUserIdByAddress(phone, ContactType.PHONE);
        if (!USER_EXISTS_VALUE.equals(userId)) {
            if (!USER_NOT_EXISTS_VALUE.equals(userId)) {
                throw new ServerException(String.format("url %s should only return 1 or -1 as user id, but actually return %s", USER_ID_URL, userId));
            }
            available = true;
        }
        return available;
    }

    /**
     * Queries the user@id endpoint with type EM or PH and the address as externalId. userId is
     * returned in its string form, so Integer 1 and the string "1" both yield "1". Access and
     * token errors are swallowed and become the IOException below. A non-success code or a missing
     * userId becomes ServerException carrying reason, description and code.
     */
    private static String getUserIdByAddress(String address, ContactType type) throws IOException, ServerException {
        ResponseContent.MapContent content = null;
        String typeValue = type == ContactType.EMAIL ? "EM" : "PH";
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("type", typeValue)
                .with("externalId", address);
        try {
            content = PassportHttp.fetchMap(USER_ID_URL, params, null, true);
        } catch (AccessDeniedException e) {
            e.printStackTrace();
        } catch (ExpiredTokenException e) {
            e.printStackTrace();
        }
        if (content == null) {
            throw new IOException("failed to get response when getting user id");
        }
        Object code = content.get("code");
        if (SUCCESS_CODE.equals(code)) {
            Object data = content.get("data");
            if (data instanceof Map) {
                Object userId = ((Map<?, ?>) data).get("userId");
                if (userId != null) {
                    return userId.toString();
                }
            }
        }
        throw new ServerException(String.format("server error when getting user id, reason:%s, description:%s, code:%s",
                content.get("reason"), content.get("description"), content.get("code")));
    }

    /**
     * Requests an activation message to the email with addressType EM. Access and token errors
     * become the IOException for a missing response, and only code Integer 0 counts as success.
     */
    public static void sendActivateEmail(String userId, String email) throws IOException, ServerException {
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", userId)
                .with("addressType", "EM")
                .with("address", email);
        ResponseContent.MapContent content;
        try {
            content = PassportHttp.fetchMap(SEND_ACTIVATE_MESSAGE_URL, params, null, true);
        } catch (AccessDeniedException e) {
            e.printStackTrace();
            content = null;
        } catch (ExpiredTokenException e) {
            e.printStackTrace();
            content = null;
        }
        if (content == null) {
            throw new IOException("failed to register, no response");
        }
        Object code = content.get("code");
        if (!SUCCESS_CODE.equals(code)) {
            throw new ServerException("invalid response, failed to send activate email");
        }
    }

    /**
     * Sends a registration ticket to the phone. Unlike getRegisterVerifyCode, both captcha codes
     * map to CaptchaRequiredException with the info field, and CODE_TOO_MANY_VERIFY has its own
     * TooManyVerifyCodeException. Any other code raises ServerException carrying the whole body.
     */
    public static void sendPhoneRegisterTicket(String phone, String deviceId, String captCode, String ick)
            throws CaptchaRequiredException, ServerException, AccessDeniedException, ExpiredTokenException, IOException,
            TooManyVerifyCodeException {
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("phone", phone)
                .with("deviceId", deviceId)
                .withNonEmpty("userSpaceId", UserSpaceUtils.getUserSpaceId())
                .with("icode", captCode);
        FluentMap<String, String> cookies = ick != null ? new FluentMap<String, String>().withNonEmpty("ick", ick) : null;
        ResponseContent.StringContent response = PassportHttp.submit(ServerUrls.SEND_PHONE_REG_TICKET_URL, params, cookies, true);
        try {
            String body = readResponseBody(response);
            JSONObject jo = new JSONObject(body);
            switch (jo.getInt("code")) {
                case CODE_SUCCESS:
                    break;
                case CODE_NEED_CAPTCHA_INFO:
                case CODE_NEED_CAPTCHA_URL:
                    throw new CaptchaRequiredException(jo.getString("info"));
                case CODE_TOO_MANY_VERIFY:
                    throw new TooManyVerifyCodeException("get verify code for too many times");
                default:
                    throw new ServerException("unexpected result: " + body);
            }
            return;
        } catch (JSONException e) {
            throw new ServerException("process result is failed", e);
        }
    }

    /**
     * Verifies a phone for registration; ticket and simId are both optional. On success the
     * ticketToken header is mandatory and is returned in RegPhoneInfo with status and the optional
     * data fields. CODE_INVALID_PARAMS becomes TicketException and CODE_USER_RESTRICTED becomes
     * UserRestrictedException.
     */
    public static RegPhoneInfo verifyRegisterPhone(String phone, String ticket, String simId, String deviceId)
            throws IOException, AccessDeniedException, TicketException, ExpiredTokenException,
            ServerException, UserRestrictedException {
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("phone", phone)
                .withNonEmpty("ticket", ticket)
                .withNonEmpty("simId", simId)
                .withNonEmpty("deviceId", deviceId)
                .withNonEmpty("userSpaceId", UserSpaceUtils.getUserSpaceId());
        ResponseContent.StringContent response = PassportHttp.submit(ServerUrls.VERIFY_REG_PHONE_URL, params, null, true);
        try {
            String body = readResponseBody(response);
            JSONObject jo = new JSONObject(body);
            int code = jo.getInt("code");
            if (code == CODE_SUCCESS) {
                JSONObject data = jo.getJSONObject("data");
                String ticketToken = response.getHeader("ticketToken");
                if (ticketToken == null) {
                    throw new ServerException("fail to get ticketToken");
                }
                // status is required, so a missing key ends in ServerException. userId, userName
                // and portraitUrl use a null default, so missing fields stay null rather than
                // becoming empty strings.
                return new RegPhoneInfo(data.getInt("status"), data.optString("userId", null),
                        data.optString("userName", null), data.optString("portraitUrl", null), ticketToken);
            }
            if (code == CODE_INVALID_PARAMS) {
                throw new TicketException();
            }
            if (code == CODE_USER_RESTRICTED) {
                throw new UserRestrictedException();
            }
            throw new ServerException("unexpected result: " + body);
        } catch (JSONException e) {
            throw new ServerException("process result is failed", e);
        }
    }

    /**
     * Final registration step. It takes the ticketToken that verifyRegisterPhone returns in
     * RegPhoneInfo and sends it as a cookie with the hashed device id and user space id. The body
     * carries the default Locale's key and an optional region. It returns the new userId from the
     * JSON, and a missing userId key ends in ServerException.
     */
    public static String registerByPhoneTicketToken(String phone, String password, String ticketToken, String region)
            throws IOException, AccessDeniedException, ExpiredTokenException, ServerException, AccountException,
            ParamException {
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("phone", phone)
                .with("password", password)
                .with("_locale", LocaleUtils.getLocaleKey(Locale.getDefault()))
                .withNonEmpty("region", region)
                .with("_json", "true");
        FluentMap<String, String> cookies = new FluentMap<String, String>()
                .withNonEmpty("ticketToken", ticketToken)
                .withNonEmpty("deviceId", new HashedDeviceIdUtil().getHashedDeviceIdNoThrow())
                .withNonEmpty("userSpaceId", UserSpaceUtils.getUserSpaceId());
        ResponseContent.StringContent response = PassportHttp.submit(ServerUrls.TOKEN_REGISTER_URL, params, cookies, true);
        try {
            String body = readResponseBody(response);
            JSONObject jo = new JSONObject(body);
            int code = jo.getInt("code");
            if (code == CODE_SUCCESS) {
                return jo.getString("userId");
            }
            if (code == CODE_INVALID_PARAMS) {
                throw new AccountException("invalid params");
            }
            if (code == CODE_PASS_TOKEN_EXPIRED) {
                throw new ParamException("token expired");
            }
            throw new ServerException("unexpected result: " + body);
        } catch (JSONException e) {
            throw new ServerException("process result is failed", e);
        }
    }

    /**
     * Reads a numeric result field instead of code: 0 succeeds, the two PASSWORD_ERR codes raise
     * AccountException, and anything else raises ServerException with the body. The ph value is
     * sent in both the body and the cookies, while slh and serviceToken go only as cookies. A
     * missing result key ends as ServerException through JSONException.
     */
    public static void resetPassword(String userId, String password, String serviceToken, String securityPh,
                                     String securitySlh) throws ServerException, AccessDeniedException,
            ExpiredTokenException, IOException, AccountException {
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", userId)
                .with("password", password)
                .with("_json", "true")
                .withNonEmpty("passportsecurity_ph", securityPh);
        FluentMap<String, String> cookies = new FluentMap<String, String>()
                .with("userId", userId)
                .withNonEmpty("serviceToken", serviceToken)
                .withNonEmpty("passportsecurity_ph", securityPh)
                .withNonEmpty("passportsecurity_slh", securitySlh);
        ResponseContent.StringContent response = PassportHttp.submit(ServerUrls.RESET_PASSWORD_URL, params, cookies, true);
        try {
            String body = readResponseBody(response);
            long result = new JSONObject(body).getLong("result");
            if (result == 0L) {
                return;
            }
            if (result != PASSWORD_ERR_CODE_A && result != PASSWORD_ERR_CODE_B) {
                throw new ServerException("reset password fail: " + body);
            }
            throw new AccountException("invalid password");
        } catch (JSONException e) {
            throw new ServerException("process result is failed", e);
        }
    }

    /**
     * These older overloads build a PassportInfo without an encrypted user id, so
     * buildPassportParams sends the plain userId.
     */
    @Deprecated
    public static UserInfo getUserInfo(String userId, String serviceToken, String security) throws ServerException,
            ApiRequestException, IOException, ExpiredTokenException, AccessDeniedException {
        return getUserInfo(new PassportInfo(userId, null, null, serviceToken, security));
    }

    @Deprecated
    public static UserInfo getUserInfo(String userId, String sid, String serviceToken, String security)
            throws ServerException, ApiRequestException, IOException, ExpiredTokenException, AccessDeniedException {
        return getUserInfo(new PassportInfo(userId, sid, null, serviceToken, security));
    }

    /**
     * Asks for the BASE_INFO and BIND_ADDRESS parts of the core info with a null sid. The result
     * is wrapped together with the caller's userId.
     */
    public static UserInfo getUserInfo(PassportInfo passportInfo) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException {
        List<UserCoreInfo.InfoFlag> flags = new ArrayList<>();
        flags.add(UserCoreInfo.InfoFlag.BASE_INFO);
        flags.add(UserCoreInfo.InfoFlag.BIND_ADDRESS);
        UserCoreInfo coreInfo = getUserCoreInfo(passportInfo, null, flags);
        return new UserInfo(passportInfo.getUserId(), coreInfo);
    }

    @Deprecated
    public static UserProfile getUserProfile(String userId, String sid, String encryptedUserId, String serviceToken,
                                             String security) throws ServerException, ApiRequestException, IOException,
            ExpiredTokenException, AccessDeniedException {
        // This overload passes encryptedUserId through, so cUserId replaces userId in the token
        // parameters whenever the value is non-empty.
        return getUserProfile(new PassportInfo(userId, sid, encryptedUserId, serviceToken, security));
    }

    /**
     * Requests BASE_INFO and EXTRA_INFO, but copies only the user name, birthday and gender into
     * the returned UserProfile.
     */
    public static UserProfile getUserProfile(PassportInfo passportInfo) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException {
        UserProfile profile = null;
        List<UserCoreInfo.InfoFlag> flags = new ArrayList<>();
        flags.add(UserCoreInfo.InfoFlag.BASE_INFO);
        flags.add(UserCoreInfo.InfoFlag.EXTRA_INFO);
        UserCoreInfo coreInfo = getUserCoreInfo(passportInfo, null, flags);
        if (coreInfo != null) {
            profile = new UserProfile(passportInfo.getUserId());
            profile.setUserName(coreInfo.userName);
            profile.setBirthday(coreInfo.birthday);
            profile.setGender(coreInfo.gender);
        }
        return profile;
    }

    /**
     * @return may contain access_token, expires_in, scope, code, token_type
     */
    public static OAuthResult authorizeOAuth(String userId, String clientId, String redirectUrl, String deviceId,
                                             String scope, String serviceToken, String responseType)
            throws IOException, ServerException, AccessDeniedException, LoginFailedException, ExpiredTokenException {
        return authorizeOAuth(userId, clientId, redirectUrl, deviceId, scope, serviceToken, responseType, false, null);
    }

    /**
     * Obtains an OAuth token or code for clientId using the caller's serviceToken. The identity is
     * sent as cUserId only when useCloudId is set and cUserId is non-empty; otherwise it is sent
     * as userId. skip_confirm and _json are always true, and a null responseType becomes token
     * before it is sent and used for parsing.
     */
    public static OAuthResult authorizeOAuth(String userId,
                                             String clientId,
                                             String redirectUrl,
                                             String deviceId,
                                             String scope,
                                             String serviceToken, String responseType, boolean useCloudId, String cUserId)
            throws IOException, ServerException, AccessDeniedException, LoginFailedException, ExpiredTokenException {

        FluentMap<String, String> query = new FluentMap<String, String>();
        query.with("serviceToken", serviceToken);

        if (useCloudId && !TextUtils.isEmpty(cUserId)) {
            query.with("cUserId", cUserId);
        } else {
            query.with("userId", userId);
        }

        if (!TextUtils.isEmpty(deviceId)) {
            query.put("deviceId", deviceId);
        }
        query.withNonEmpty("userSpaceId", UserSpaceUtils.getUserSpaceId());

        // The defaulted value is also the one parseOAuthResponse compares with the reply's result
        // field, so the request and the check always agree.
        if (null == responseType) {
            responseType = "token";
        }

        FluentMap<String, String> body = new FluentMap<String, String>()
                .with("client_id", clientId)
                .with("redirect_uri", redirectUrl)
                .with("response_type", responseType)
                .with("scope", scope)
                .with("skip_confirm", "true")
                .with("_json", "true");
        ResponseContent.StringContent response = PassportHttp.fetch(ServerUrls.OAUTH2_AUTHORIZE_URL, body, query, true);

        return parseOAuthResponse(responseType, response);
    }

    /**
     * Accepts only extras whose extra_scope is the string "3", and always requests scope 3 with
     * response type token. Any other scope, and any ServerException, becomes LoginFailedException.
     * A null extras Bundle throws NullPointerException at the getString call.
     */
    @Deprecated
    public static OAuthResult authorizeOAuth(Context context,
                                             String userId,
                                             String clientId,
                                             String redirectUrl,
                                             String deviceId,
                                             Bundle extras,
                                             String serviceToken, String responseType)
            throws LoginFailedException, IOException, ExpiredTokenException, AccessDeniedException {
        String scope = extras.getString(EXTRA_SCOPE_KEY);
        if (scope == null || !scope.equals("3")) {
            throw new LoginFailedException();
        }
        try {
            return authorizeOAuth(userId, clientId, redirectUrl, deviceId, "3", serviceToken, "token");
        } catch (ServerException e) {
            throw new LoginFailedException();
        }
    }

    /**
     * The Content-Type header must contain json, compared case-insensitively, before any parsing.
     * CODE_INVALID_CREDENTIAL becomes ExpiredTokenException with the body. A non-zero code, or a
     * result field that differs from responseType, gives LoginFailedException. A JSON error
     * becomes LoginFailedException with its message.
     */
    static OAuthResult parseOAuthResponse(String responseType, ResponseContent.StringContent response)
            throws IOException, ServerException, LoginFailedException, ExpiredTokenException {
        String contentType;
        if (null == responseType) {
            throw new IllegalArgumentException("response type is null");
        }
        if (null == response) {
            throw new IOException("failed to get response to get Auth2 auth info");
        }
        // The header is looked up under the exact key Content-Type in the map that getHeaders
        // returns. A missing header counts as a wrong type.
        contentType = response.getHeaders().get("Content-Type");
        if (contentType == null || !contentType.toLowerCase().contains("json")) {
            throw new LoginFailedException("contentType error : " + contentType);
        }

        JSONObject jo;
        String code = null;
        String accessToken = null;
        String expiresIn = null;
        String scope = null;
        String tokenType = null;
        String macAlgorithm = null;
        String macKey = null;

        String responseBody;
        try {
            responseBody = readResponseBody(response);
            if (null == responseBody) {
                throw new ServerException("empty response");
            }
            jo = new JSONObject(responseBody);
            int errorCode = jo.getInt("code");
            if (errorCode == CODE_INVALID_CREDENTIAL) {
                throw new ExpiredTokenException(responseBody);
            } else if (errorCode != CODE_SUCCESS ||
                    !responseType.equals(jo.getString("result"))) {
                throw new LoginFailedException();
            } else {
                JSONObject data = jo.getJSONObject("data");
                if ("code".equals(responseType)) {
                    // The code is the code query parameter of data.redirectUrl. For example, a
                    // redirect URL ending in ?code=abc yields abc. An absent parameter makes Uri
                    // return null, which raises LoginFailedException.
                    code = Uri.parse(data.getString("redirectUrl")).getQueryParameter("code");
                    if (TextUtils.isEmpty(code)) {
                        throw new LoginFailedException();
                    }
                } else {
                    // For every type other than code, all six token fields are required. A missing
                    // one raises JSONException and ends as LoginFailedException.
                    accessToken = data.getString("access_token");
                    if (TextUtils.isEmpty(accessToken)) {
                        throw new LoginFailedException();
                    }
                    expiresIn = data.getString("expires_in");
                    scope = data.getString("scope");
                    tokenType = data.getString("token_type");
                    macKey = data.getString("mac_key");
                    macAlgorithm = data.getString("mac_algorithm");
                }
            }
        } catch (JSONException e) {
            throw new LoginFailedException(e.getMessage());
        }
        // For a code reply all token fields stay null; for a token reply code stays null.
        OAuthResult result = new OAuthResult();
        result.setAccessToken(accessToken);
        // expires_in arrives as a string and goes through Integer.valueOf outside the try block. A
        // non-numeric value therefore leaves this method as NumberFormatException.
        if (null != expiresIn) {
            result.setExpiresIn(Integer.valueOf(expiresIn));
        }
        result.setScope(scope);
        result.setTokenType(tokenType);
        result.setMacKey(macKey);
        result.setMacAlgorithm(macAlgorithm);
        result.setCode(code);
        return result;
    }

    /**
     * Used by the JSON-parsing calls in this class. A null response becomes IOException, and a
     * leading JSON_PREFIX is removed. For example, &&&START&&&{"code":0} becomes {"code":0}.
     */
    public static String readResponseBody(ResponseContent.StringContent response) throws IOException {
        if (null == response) {
            throw new IOException("failed to get response to check register verify code");
        }
        String responseBody = response.getBody();
        if (responseBody.startsWith(JSON_PREFIX)) {
            responseBody = responseBody.substring(JSON_PREFIX.length());
        }
        return responseBody;
    }

    /**
     * Returns the response's toString() form rather than getBody(). userId travels in both maps,
     * and serviceToken only in the second.
     */
    public static String getSnsAccessToken(String userId,
                                           String sid,
                                           String snsType,
                                           String serviceToken)
            throws IOException, AccessDeniedException, ExpiredTokenException {
        FluentMap<String, String> query = new FluentMap<String, String>()
                .with("userId", userId)
                .with("snsType", snsType)
                .with("sid", sid);
        FluentMap<String, String> body = new FluentMap<String, String>()
                .with("userId", userId)
                .with("serviceToken", serviceToken);

        ResponseContent.StringContent response = PassportHttp.fetch(ServerUrls.GET_TOKEN_URL, query, body, true);
        if (null == response) {
            throw new IOException("failed to get response to get access token");
        }
        return response.toString();
    }

    /**
     * Same request shape as getSnsAccessToken, sent to the refreshToken endpoint.
     */
    public static String refreshSnsAccessToken(String userId,
                                               String sid,
                                               String snsType,
                                               String serviceToken)
            throws IOException, AccessDeniedException, ExpiredTokenException {
        FluentMap<String, String> query = new FluentMap<String, String>()
                .with("userId", userId)
                .with("snsType", snsType)
                .with("sid", sid);
        FluentMap<String, String> body = new FluentMap<String, String>()
                .with("userId", userId)
                .with("serviceToken", serviceToken);

        ResponseContent.StringContent response = PassportHttp.fetch(ServerUrls.REFRESH_TOKEN_URL, query, body, true);
        if (null == response) {
            throw new IOException("failed to get response to refresh access token");
        }
        return response.toString();
    }

    /**
     * Reads the named settings of one device. The names go as a JSON array string in meta, and the
     * reply's list of name and value maps is flattened into one map keyed by name. The _phoneInfo
     * and model_info strings are then replaced by parsed objects. A reply without code 0 and a
     * settings list throws ServerException with the whole response.
     */
    public static HashMap<String, Object> getDeviceInfo(PassportInfo passportInfo,
                                                        String devId,
                                                        List<String> devInfoNames) throws IOException,
            AccessDeniedException, ApiRequestException, ServerException, ExpiredTokenException {
        // parameter check
        if (null == passportInfo) {
            throw new IllegalArgumentException("null passportInfo");
        }

        // An empty or null name list returns null without any request, even though a list was
        // asked for.
        if (null == devInfoNames || devInfoNames.size() == 0) {
            return null;
        }

        // convert query params
        JSONArray keys = new JSONArray();
        for (String key : devInfoNames) {
            keys.put(key.toString());
        }

        // do http get
        FluentMap<String, String> query = new FluentMap<String, String>().with("userId", passportInfo.getUserId())
                .with("devId", devId)
                .with("meta", keys.toString());
        ResponseContent.MapContent responseData = SignedHttp.getSigned(ServerUrls.DEVICE_SETTING_URL, query,
                buildPassportParams(passportInfo), true, passportInfo.getSecurity());

        // parse the response
        if (null != responseData) {
            Object code = responseData.get("code");
            Logger.info(LOG_TAG, "getDeviceInfo code : " + code);
            if (SUCCESS_CODE.equals(code)) {
                // check if data is included
                Object dataObj = responseData.get("data");
                if (dataObj instanceof Map<?, ?>) {
                    Map<?, ?> data = (Map<?, ?>) dataObj;
                    // check settings array
                    Object settingsObj = data.get("settings");
                    if (settingsObj instanceof ArrayList<?>) {
                        @SuppressWarnings("unchecked")
                        ArrayList<HashMap<String, Object>> settings = (ArrayList<HashMap<String, Object>>) settingsObj;
                        HashMap<String, Object> deviceInfo = new HashMap<String, Object>();
                        // A later entry with the same name overwrites an earlier one. A setting
                        // without a name is stored under the null key, which HashMap allows.
                        for (HashMap<String, Object> setting : settings) {
                            deviceInfo.put((String) setting.get("name"), setting.get("value"));
                        }
                        parseDeviceInfoFields(deviceInfo);
                        return deviceInfo;
                    }
                }
            }
            throw new ServerException("failed to get device info : " + responseData.toString());
        }
        throw new IOException("failed to get device info");
    }

    /**
     * Unlike getDeviceInfo, an empty name list still makes the request. A reply without code 0 or
     * without the all_device_settings list returns null instead of throwing. Each device map in
     * the server's list is parsed in place, and that list itself is returned.
     */
    public static ArrayList<HashMap<String, Object>> getDeviceList(PassportInfo passportInfo,
                                                                   ArrayList<String> devInfoNames) throws IOException,
            AccessDeniedException, ExpiredTokenException, ApiRequestException, ServerException {
        // parameter check
        if (null == passportInfo) {
            throw new IllegalArgumentException("null passportInfo");
        }

        if (null == devInfoNames) {
            return null;
        }

        // convert query params
        JSONArray keys = new JSONArray();
        for (String key : devInfoNames) {
            keys.put(key.toString());
        }

        // do http get
        FluentMap<String, String> query = new FluentMap<String, String>().with("userId", passportInfo.getUserId())
                .with("meta", keys.toString());

        ResponseContent.MapContent responseData = SignedHttp.getSigned(ServerUrls.DEVICES_SETTING_URL, query,
                buildPassportParams(passportInfo), true, passportInfo.getSecurity());

        // parse the response
        if (null != responseData) {
            Object code = responseData.get("code");
            Logger.info(LOG_TAG, "getDeviceList code : " + code);
            if (SUCCESS_CODE.equals(code)) {
                // check if data is included
                Object dataObj = responseData.get("data");
                if (dataObj instanceof Map<?, ?>) {
                    Map<?, ?> data = (Map<?, ?>) dataObj;
                    // check settings array
                    Object settingsObj = data.get("all_device_settings");
                    if (settingsObj instanceof ArrayList<?>) {
                        @SuppressWarnings("unchecked")
                        ArrayList<HashMap<String, Object>> deviceList = (ArrayList<HashMap<String, Object>>) settingsObj;
                        for (HashMap<String, Object> device : deviceList) {
                            parseDeviceInfoFields(device);
                        }
                        return deviceList;
                    }
                }
            }
            return null;
        }
        throw new IOException("failed to get devices list");
    }

    /**
     * Changes the map in place. _phoneInfo becomes an ArrayList of PhoneInfo, and model_info
     * becomes a DeviceModelInfo; both are parsed from the value's string form. model_info is
     * replaced only when model is present too, and the replacement may be null for empty strings.
     */
    private static void parseDeviceInfoFields(HashMap<String, Object> info) {
        if (info != null) {
            // handle phone info
            Object phoneInfo = info.get("_phoneInfo");
            if (phoneInfo != null) {
                info.put("_phoneInfo", parsePhoneInfo(phoneInfo.toString()));
            }

            // handle model info
            Object modelId = info.get("model");
            Object modelInfo = info.get("model_info");
            if (modelId != null && modelInfo != null) {
                info.put("model_info", parseDeviceModelInfo(modelId.toString(), modelInfo.toString()));
            }
        }
    }

    /**
     * Parse phone info from json string
     *
     * @param originalPhoneInfo json string
     * @return null for empty input, otherwise the entries parsed before any error
     */
    private static ArrayList<PhoneInfo> parsePhoneInfo(String originalPhoneInfo) {
        if (TextUtils.isEmpty(originalPhoneInfo)) {
            return null;
        }
        ArrayList<PhoneInfo> phoneInfoList = new ArrayList<PhoneInfo>();
        try {
            JSONArray phoneInfoJsonList = new JSONArray(originalPhoneInfo);
            for (int i = 0; i < phoneInfoJsonList.length(); i++) {
                JSONObject phoneInfoJson = phoneInfoJsonList.optJSONObject(i);
                // Missing simId or phone fields become empty strings through optString.
                phoneInfoList.add(new PhoneInfo(phoneInfoJson.optString("simId"),
                        phoneInfoJson.optString("phone")));
            }
        } catch (JSONException e) {
            // A string that is not a JSON array therefore yields an empty, non-null list.
            Logger.warn(LOG_TAG, "setPhoneInfo", e);
        }
        return phoneInfoList;
    }

    /**
     * Parse model info from model name and json string
     *
     * @param modelName         model name
     * @param originalModelInfo json string
     * @return null for empty input
     */
    private static DeviceModelInfo parseDeviceModelInfo(String modelName, String originalModelInfo) {
        if (TextUtils.isEmpty(modelName) || TextUtils.isEmpty(originalModelInfo)) {
            return null;
        }
        DeviceModelInfo deviceModelInfo = new DeviceModelInfo(modelName);
        try {
            JSONObject modelInfoJson = new JSONObject(originalModelInfo);
            deviceModelInfo.setFullImageUrl(modelInfoJson.optString("fullImageUrl"));
            // Localized names come from the entry keyed by the default Locale's key, falling back
            // to the entry named default. If neither exists, only the full image URL is set.
            JSONObject modelNameInfoJson = modelInfoJson.optJSONObject(LocaleUtils.getLocaleKey(Locale.getDefault()));
            if (modelNameInfoJson == null) {
                modelNameInfoJson = modelInfoJson.optJSONObject("default");
            }
            if (modelNameInfoJson != null) {
                deviceModelInfo.setModelName(modelNameInfoJson.optString("modelName"));
                deviceModelInfo.setDeviceName(modelNameInfoJson.optString("deviceName"));
            }
        } catch (JSONException e) {
            Logger.exception(LOG_TAG, e);
        }
        return deviceModelInfo;
    }

    @Deprecated
    public static boolean uploadDeviceSettings(String userId,
                                               String sid,
                                               String serviceToken,
                                               String security,
                                               String devId,
                                               Map<String, Object> devInfoSettings) throws IOException,
            AccessDeniedException, ServerException, ApiRequestException, ExpiredTokenException {
        // This older overload sends no encrypted user id, so the plain userId goes into the token
        // parameters.
        return uploadDeviceSettings(new PassportInfo(userId, sid, null, serviceToken, security), devId,
                devInfoSettings);
    }

    /**
     * Returns true only for code 0. Another code is logged and returns false, while a null reply
     * throws IOException. devId is placed in the map as given, even when null.
     */
    public static boolean uploadDeviceSettings(PassportInfo passportInfo,
                                               String devId,
                                               Map<String, Object> devInfoSettings) throws IOException,
            AccessDeniedException, ServerException, ApiRequestException, ExpiredTokenException {
        // parameter check
        if (null == passportInfo || null == devInfoSettings) {
            throw new IllegalArgumentException("invalid parameter");
        }

        // Convert settings to bundled json string
        JSONArray array = toDeviceSettingsJson(devInfoSettings);

        Map<String, String> params = new HashMap<>();
        params.put("userId", passportInfo.getUserId());
        params.put("devId", devId);
        params.put("content", array.toString());

        ResponseContent.MapContent responseData = SignedHttp.postSigned(ServerUrls.DEVICE_SETTING_URL, params,
                buildPassportParams(passportInfo), true, passportInfo.getSecurity());
        if (null != responseData) {
            Object code = responseData.get("code");
            if (SUCCESS_CODE.equals(code)) {
                return true;
            }

            Logger.error(LOG_TAG, "failed upload dev name, code: " + code);
        } else {
            throw new IOException("failed to upload device settings info");
        }

        return false;
    }

    /**
     * Each map entry becomes a name and value object, in the order the map iterates. The value is
     * converted by ValueConverter first. If put fails, the partly filled object is still appended
     * after the warning.
     */
    private static JSONArray toDeviceSettingsJson(Map<String, Object> devInfoSettings) {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Object> entry : devInfoSettings.entrySet()) {
            String key = entry.getKey();
            Object value = ValueConverter.convertValue(entry.getValue());

            JSONObject item = new JSONObject();

            try {
                item.put("name", key);
                item.put("value", value);
            } catch (JSONException e) {
                Logger.warn(LOG_TAG, "convertDevSettingValues", e);
            }

            array.put(item);
        }
        return array;
    }

    @Deprecated
    public static void updateUserProfile(String userId,
                                         String sid,
                                         String encryptedUserId,
                                         String serviceToken,
                                         String security,
                                         String userName)
            throws ServerException, ApiRequestException, IOException,
            ExpiredTokenException, AccessDeniedException, AccountException {
        updateUserProfile(userId, sid, encryptedUserId, serviceToken, security, userName, null, null);
    }

    @Deprecated
    public static void updateUserProfile(String userId,
                                         String sid,
                                         String encryptedUserId,
                                         String serviceToken,
                                         String security,
                                         Calendar birthday)
            throws ServerException, ApiRequestException, IOException,
            ExpiredTokenException, AccessDeniedException, AccountException {
        updateUserProfile(userId, sid, encryptedUserId, serviceToken, security, null, birthday, null);
    }

    @Deprecated
    public static void updateUserProfile(String userId,
                                         String sid,
                                         String encryptedUserId,
                                         String serviceToken,
                                         String security,
                                         Gender gender)
            throws ServerException, ApiRequestException, IOException,
            ExpiredTokenException, AccessDeniedException, AccountException {
        updateUserProfile(userId, sid, encryptedUserId, serviceToken, security, null, null, gender);
    }

    /**
     * The single-field overloads pass null for the fields they do not take, and this one wraps
     * everything into PassportInfo and UserProfile objects.
     */
    @Deprecated
    public static void updateUserProfile(String userId,
                                         String sid,
                                         String encryptedUserId,
                                         String serviceToken,
                                         String security,
                                         String userName,
                                         Calendar birthday,
                                         Gender gender)
            throws ServerException, ApiRequestException, IOException,
            ExpiredTokenException, AccessDeniedException, AccountException {
        updateUserProfile(
                new PassportInfo(userId, sid, encryptedUserId, serviceToken, security),
                new UserProfile(userId, userName, birthday, gender));
    }

    /**
     * Updates a user's name, birth date or gender; each of them may be null.
     */
    public static void updateUserProfile(PassportInfo passportInfo,
                                         UserProfile userProfile)
            throws ServerException, ApiRequestException, IOException,
            ExpiredTokenException, AccessDeniedException, AccountException {
        // parameter check
        if (null == passportInfo || null == userProfile) {
            throw new IllegalArgumentException("invalid parameter");
        }

        Calendar birthday = userProfile.getBirthday();

        String birthdayStr = null;
        // The birthday is formatted with DATE_PATTERN in the device's default locale and time
        // zone, so the sent day follows local time.
        if (null != birthday) {
            SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN);
            birthdayStr = df.format(birthday.getTime());
        }

        // This is a 15-character prefix of a random UUID: for 123e4567-e89b-12d3-a456-426614174000
        // it is 123e4567-e89b-1. A new one is drawn on every call.
        String transId = UUID.randomUUID().toString().substring(0, 15);

        // do http post
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("sid", passportInfo.getServiceId())
                .with("transId", transId)
                .with("userName", userProfile.getUserName())
                .with("birthday", birthdayStr)
                .with("gender",
                        userProfile.getGender() != null ? userProfile.getGender().getValue() : null);

        ResponseContent.MapContent responseData = SignedHttp.postSigned(ServerUrls.USER_PROFILE_URL, params,
                buildPassportParams(passportInfo), true, passportInfo.getSecurity());
        if (null != responseData) {
            Object code = responseData.get("code");
            if (SUCCESS_CODE.equals(code)) {
                return;
            }
            Object reason = responseData.get("reason");
            Object description = responseData.get("description");
            Logger.error(LOG_TAG, "failed to upload passport user info, code: " + code
                    + "; reason: " + reason + "; description: " + description);
            // code is compared as a boxed Integer, so only an Integer equal to CODE_INVALID_PARAMS
            // becomes AccountException with the reason. Every other code becomes ServerException
            // with the description.
            if (Integer.valueOf(CODE_INVALID_PARAMS).equals(code)) {
                throw new AccountException("reason: " + reason);
            } else {
                throw new ServerException("description: " + description);
            }
        }
        throw new IOException("failed to get passport user profile");
    }

    @Deprecated
    public static String uploadUserIcon(String userId,
                                        String sid,
                                        String encryptedUserId,
                                        String serviceToken,
                                        String security,
                                        Bitmap userIconBitmap)
            throws ServerException, ApiRequestException, IOException,
            ExpiredTokenException, AccessDeniedException, AccountException {
        // This older overload forwards encryptedUserId, so cUserId is used when it is non-empty.
        return uploadUserIcon(new PassportInfo(userId, sid, encryptedUserId, serviceToken, security),
                userIconBitmap);
    }

    /**
     * Three steps that must run in this order. First it asks for an upload address, then posts the
     * JPEG there, and finally commits the upload reply to get the download URL it returns. A
     * failure at any step throws, and the later steps do not run.
     */
    public static String uploadUserIcon(PassportInfo passportInfo,
                                        Bitmap userIconBitmap)
            throws ServerException, ApiRequestException, IOException,
            ExpiredTokenException, AccessDeniedException, AccountException {
        // parameter check
        if (null == passportInfo || null == userIconBitmap) {
            throw new AccountException("invalid parameter");
        }

        // upload step 1
        Logger.debug(LOG_TAG, "requestUploadUserIcon start: ");
        String uploadUrl = requestIconUploadUrl(passportInfo);

        // upload step 2
        Logger.debug(LOG_TAG, "uploadIconToServer start: ");
        JSONObject uploadResult = uploadIconFile(uploadUrl, userIconBitmap);

        // upload step 3
        Logger.debug(LOG_TAG, "commitUploadUserIcon start: ");
        return commitUserIcon(passportInfo, uploadResult);
    }

    /**
     * Sends method=json and returns data.uploadUrl as a string. Code 0 without a data map falls
     * through to the failure log and ServerException, just like a non-zero code.
     */
    private static String requestIconUploadUrl(PassportInfo passportInfo) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException {
        // do request
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("method", "json");
        ResponseContent.MapContent responseData = SignedHttp.getSigned(ServerUrls.UPDATE_ICON_REQUEST_URL, params,
                buildPassportParams(passportInfo), true, passportInfo.getSecurity());
        if (null != responseData) {
            Object code = responseData.get("code");
            if (SUCCESS_CODE.equals(code)) {
                Object dataObj = responseData.get("data");
                if (dataObj instanceof Map<?, ?>) {
                    Map<?, ?> data = (Map<?, ?>) dataObj;
                    Object uploadUrl = data.get("uploadUrl");
                    if (null == uploadUrl) {
                        throw new ServerException("uploadUrl is null");
                    }
                    return uploadUrl.toString();
                }
            }

            Object description = responseData.get("description");
            Logger.error(LOG_TAG, "requestUploadUserIcon failed, code: " + code + "; description: " + description);
            throw new ServerException("requestUploadUserIcon failed, description: " + description);
        }

        throw new IOException("failed to requestUploadUserIcon");
    }

    /**
     * Posts the bitmap as multipart field userfile named icon.jpg, compressed as JPEG at quality
     * 80. The fresh DefaultHttpClient is shut down in finally on every path. Only status 200 with
     * a JSON object body is accepted, and that object is passed whole to commitUserIcon.
     */
    private static JSONObject uploadIconFile(String uploadUrl,
                                             Bitmap userIconBitmap) throws IOException, ServerException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(uploadUrl);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        userIconBitmap.compress(Bitmap.CompressFormat.JPEG, 80, data);

        Part[] parts = new Part[]{
                new FilePart("userfile", new ByteArrayPartSource("icon.jpg", data.toByteArray()))
        };
        MultipartEntity multipartContent = new MultipartEntity(parts);
        post.setEntity(multipartContent);

        try {
            HttpResponse response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                JSONObject uploadResult = null;
                try {
                    String content = EntityUtils.toString(response.getEntity());
                    uploadResult = new JSONObject(content);
                } catch (ParseException e) {
                    Logger.warn(LOG_TAG, "uploadIconToServer error", e);
                } catch (JSONException e) {
                    Logger.warn(LOG_TAG, "uploadIconToServer error", e);
                }
                // A body that fails to parse, or is not JSON, leaves uploadResult null and is
                // reported here as ServerException.
                if (null == uploadResult) {
                    Logger.error(LOG_TAG, "uploadIconToServer uploadResult is null");
                    throw new ServerException("uploadIconToServer uploadResult is null");
                }
                return uploadResult;
            }

            throw new ServerException("uploadIconToServer failed, status code :" + String.valueOf(statusCode));
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    private static String commitUserIcon(PassportInfo passportInfo,
                                         JSONObject uploadResult) throws ServerException, ApiRequestException, IOException,
            ExpiredTokenException, AccessDeniedException {
        // The upload reply is sent back as Base64 with no line breaks. The input is the JSON
        // text's bytes in the platform default charset from getBytes().
        String transId = UUID.randomUUID().toString().substring(0, 15);

        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("sid", passportInfo.getServiceId())
                .with("transId", transId)
                .with("json", Base64.encodeToString(uploadResult.toString().getBytes(), Base64.NO_WRAP));
        ResponseContent.MapContent responseData = SignedHttp.postSigned(ServerUrls.UPDATE_ICON_COMMIT_URL, params,
                buildPassportParams(passportInfo), true, passportInfo.getSecurity());
        if (null != responseData) {
            Object code = responseData.get("code");
            if (SUCCESS_CODE.equals(code)) {
                Object dataObj = responseData.get("data");
                if (dataObj instanceof Map<?, ?>) {
                    Map<?, ?> data = (Map<?, ?>) dataObj;
                    Object downloadUrl = data.get("downloadUrl");
                    if (null == downloadUrl) {
                        throw new ServerException("downloadUrl is null");
                    }
                    return downloadUrl.toString();
                }
            }

            Object description = responseData.get("description");
            Logger.error(LOG_TAG, "commitUploadUserIcon failed, code: " + code + "; description: " + description);
            throw new ServerException("commitUploadUserIcon failed, description: " + description);
        }

        throw new IOException("failed to commitUploadUserIcon");
    }

    /**
     * Returns null when the server needs no extra identity step for the given reason. Otherwise it
     * returns the url field of the reply.
     */
    public static String getIdentityAuthUrl(PassportInfo passportInfo,
                                            String authST,
                                            IdentityAuthReason identityReason) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException {
        return fetchIdentityAuthUrl(passportInfo, authST, identityReasonToUrl(identityReason));
    }

    private static String fetchIdentityAuthUrl(PassportInfo passportInfo,
                                               String authST, String urlString) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException {
        // parameter check
        if (null == passportInfo) {
            throw new IllegalArgumentException("passportInfo is null");
        }

        ResponseContent.MapContent responseData = SignedHttp.getSigned(urlString,
                new FluentMap<String, String>()
                        .with("userId", passportInfo.getUserId())
                        .with("_json", String.valueOf(true))
                        .with("authST", authST),
                buildPassportParams(passportInfo),
                true, passportInfo.getSecurity());

        if (null == responseData) {
            throw new IOException("failed to getIdentityAuthUrl");
        }

        Object code = responseData.get("code");
        if (!(code instanceof Integer)) {
            throw new ServerException("failed to getBindingAddressAuthUrl");
        }

        // Code 0 returns null and code 2 returns the url field. A non-Integer code or any other
        // code throws ServerException.
        switch ((Integer) code) {
            case CODE_SUCCESS:
                // no further identity check needed
                return null;
            case 2:
                Object identityUrl = responseData.get("url");
                if (null == identityUrl) {
                    throw new ServerException("identityUrl is null");
                }
                return identityUrl.toString();
            default:
                throw new ServerException("failed to getBindingAddressAuthUrl");
        }
    }

    /**
     * Each handled IdentityAuthReason maps to its Auth endpoint. A null reason, or one without a
     * case, throws IllegalArgumentException.
     */
    private static String identityReasonToUrl(IdentityAuthReason identityReason) {
        if (null == identityReason) {
            throw new IllegalArgumentException("identityAuthReason is null");
        }
        switch (identityReason) {
            case ADD_SAFE_EMAIL:
                return ServerUrls.ADD_SAFE_EMAIL_AUTH_URL;
            case REPLACE_SAFE_EMAIL:
                return ServerUrls.REPLACE_SAFE_EMAIL_AUTH_URL;
            case ADD_PHONE:
                return ServerUrls.ADD_PHONE_AUTH_URL;
            case REPLACE_PHONE:
                return ServerUrls.UPDATE_PHONE_AUTH_URL;
            case DELETE_PHONE:
                return ServerUrls.DELETE_PHONE_AUTH_URL;
            case SEND_EMAIL_ACTIVATE_MESSAGE:
                return ServerUrls.SEND_EMAIL_ACTIVATE_AUTH_URL;
            case SET_SECURITY_QUESTIONS:
                return ServerUrls.SET_SAFE_QUESTIONS_AUTH_URL;
            default:
                throw new IllegalArgumentException("invalid identityAuthReason");
        }
    }

    /**
     * Null items are skipped, so the array may be shorter than the list; for example, [q1/a1,
     * null] yields a single object. A failed put still appends the partly filled object.
     */
    private static JSONArray securityQuestionsToJson(List<SecurityQuestion> securityQuestions) {

        JSONArray sqsJsonArray = new JSONArray();
        for (SecurityQuestion item : securityQuestions) {
            if (null != item) {
                JSONObject sqsJsonObj = new JSONObject();

                try {
                    sqsJsonObj.put("q", item.question);
                    sqsJsonObj.put("a", item.answer);
                } catch (JSONException e) {
                    Logger.warn(LOG_TAG, "convertSQsToJsonArray", e);
                }

                sqsJsonArray.put(sqsJsonObj);
            }
        }
        return sqsJsonArray;
    }

    /**
     * The questions are sent as [{"q": "q1", "a": "a1"}, {"q": "q2", "a": "a2"}, ...]
     */
    public static void setSecurityQuestions(PassportInfo passportInfo,
                                            List<SecurityQuestion> securityQuestions,
                                            String authST) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException, AccountException {
        // parameter check
        if (null == passportInfo || null == securityQuestions || securityQuestions.size() == 0) {
            throw new IllegalArgumentException("invalid param");
        }

        // convert sqs to jsonarray
        JSONArray sqsJsonArray = securityQuestionsToJson(securityQuestions);

        // Both invalid-parameter codes become AccountException, code 0 returns, and any other or
        // non-Integer code becomes ServerException.
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("questions", sqsJsonArray != null ? sqsJsonArray.toString() : null)
                .with("sid", passportInfo.getServiceId())
                .with("authST", authST);

        ResponseContent.MapContent responseData = SignedHttp.postSigned(ServerUrls.SET_SAFE_QUESTIONS_URL, params,
                buildPassportParams(passportInfo), true, passportInfo.getSecurity());
        if (null == responseData) {
            throw new IOException("failed to setSecurityQuestions");
        }

        Object code = responseData.get("code");
        Object description = responseData.get("description");

        if (code instanceof Integer) {
            switch ((Integer) code) {
                case CODE_SUCCESS:
                    return;
                case CODE_INVALID_PARAMS_SHORT:
                case CODE_INVALID_PARAMS:
                    throw new AccountException("code: " + code + " ;description: " + description);
                default:
                    break;
            }
        }
        throw new ServerException("code: " + code + " ;description: " + description);
    }

    /**
     * The device id is sent after SecurityUtils.encodeString. The captcha id ick joins the token
     * parameters on a copy from buildPassportParams, not the body. The reply codes then map to
     * captcha, request, locked-account or protocol exceptions.
     */
    public static void sendEmailActivateMessage(PassportInfo passportInfo,
                                                String address,
                                                String authST,
                                                String deviceId,
                                                String captcha,
                                                String icodeId) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException, RequestException, CaptchaRequiredException,
            AccountLockedException, ProtocolException {
        // parameter check
        if (null == passportInfo) {
            throw new IllegalArgumentException("passportInfo is null");
        }

        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("address", address)
                .with("sid", passportInfo.getServiceId())
                .with("deviceId", SecurityUtils.encodeString(deviceId))
                .withNonEmpty("userSpaceId", UserSpaceUtils.getUserSpaceId())
                .with("authST", authST)
                .with("icode", captcha);

        FluentMap<String, String> encryptParams = buildPassportParams(passportInfo);
        encryptParams.with("ick", icodeId);
        ResponseContent.MapContent responseData = SignedHttp.postSigned(ServerUrls.SEND_EMAIL_ACTIVATE_URL, params, encryptParams, true, passportInfo.getSecurity());

        if (null == responseData) {
            throw new IOException("failed to checkAvailabilityOfBindingEmail");
        } else {
            Object code = responseData.get("code");
            Object description = responseData.get("description");
            String errorString = "code: " + code + " ;description: " + description;

            // Both captcha codes pass info only when it is a String; otherwise the exception gets
            // null.
            if (code instanceof Integer) {
                switch ((Integer) code) {
                    case CODE_SUCCESS:
                        return;
                    case CODE_NEED_CAPTCHA_INFO:
                    case CODE_NEED_CAPTCHA_URL:
                        Object info = responseData.get("info");
                        throw new CaptchaRequiredException(info instanceof String ? (String) info : null);
                    case CODE_EMAIL_TOO_MANY:
                        throw new RequestException(errorString);
                    case CODE_EMAIL_NOT_AVAILABLE:
                    case CODE_EMAIL_BIND_PENDING:
                        throw new AccountLockedException(errorString);
                    case CODE_TOO_MANY_VERIFY:
                        throw new ProtocolException(errorString);
                    default:
                        break;
                }
            }

            throw new ServerException(errorString);
        }
    }

    /**
     * A boolean answer comes only from code 0, which returns true, and from the two not-available
     * codes, which return false. Too many requests and a captcha demand throw, as does any other
     * code.
     */
    public static boolean checkSafeEmailAvailability(PassportInfo passportInfo,
                                                     String address,
                                                     String captcha,
                                                     String icodeId) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException, RequestException, CaptchaRequiredException {
        // parameter check
        if (null == passportInfo) {
            throw new IllegalArgumentException("passportInfo is null");
        }

        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("address", address)
                .with("icode", captcha);

        FluentMap<String, String> encryptParams = buildPassportParams(passportInfo);
        encryptParams.with("ick", icodeId);
        ResponseContent.MapContent responseData = SignedHttp.postSigned(ServerUrls.CHECK_SAFE_EMAIL_BIND_URL, params, encryptParams, true, passportInfo.getSecurity());

        if (null == responseData) {
            throw new IOException("failed to checkAvailabilityOfBindingEmail");
        } else {
            Object code = responseData.get("code");
            Object description = responseData.get("description");

            if (code instanceof Integer) {
                switch ((Integer) code) {
                    case CODE_SUCCESS:
                        return true;
                    case CODE_EMAIL_TOO_MANY:
                        throw new RequestException("code: " + code + " ;description: " + description);
                    case CODE_EMAIL_NOT_AVAILABLE:
                    case CODE_EMAIL_BIND_PENDING:
                        return false;
                    case CODE_NEED_CAPTCHA_URL:
                        throw new CaptchaRequiredException("code: " + code + " ;description: " + description);
                    default:
                        break;
                }
            }

            throw new ServerException("code: " + code + " ;description: " + description);
        }
    }

    /**
     * Email binding types go to the safe-email sender and all others to the auth-phone sender, as
     * decided by BindingType.isEmail().
     */
    public static void sendBindingVerifyCode(PassportInfo passportInfo,
                                             String address,
                                             BindingType bindingType) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException, RequestException, TooManyVerifyCodeException {
        if (null == bindingType) {
            throw new IllegalArgumentException("type is null");
        }

        sendVerifyCode(passportInfo, address,
                bindingType.isEmail() ? ServerUrls.SEND_BIND_SAFE_EMAIL_URL : ServerUrls.SEND_BIND_AUTH_PHONE_URL);
    }

    /**
     * Posts userId and address to the chosen sender. Code 0 returns; the too-many and send-failed
     * codes become RequestException; CODE_TOO_MANY_VERIFY becomes TooManyVerifyCodeException;
     * everything else becomes ServerException.
     */
    private static void sendVerifyCode(PassportInfo passportInfo,
                                       String address,
                                       String urlString) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException, RequestException, TooManyVerifyCodeException {
        // parameter check
        if (null == passportInfo) {
            throw new IllegalArgumentException("passportInfo is null");
        }

        ResponseContent.MapContent responseData = SignedHttp.postSigned(urlString,
                new FluentMap<String, String>()
                        .with("userId", passportInfo.getUserId())
                        .with("address", address),
                buildPassportParams(passportInfo), true, passportInfo.getSecurity());
        if (null == responseData) {
            throw new IOException("failed to sendVerifyCode");
        } else {
            Object code = responseData.get("code");
            Object description = responseData.get("description");

            if (code instanceof Integer) {
                switch ((Integer) code) {
                    case CODE_SUCCESS:
                        return;
                    case CODE_EMAIL_TOO_MANY:
                    case CODE_EMAIL_SEND_FAILED:
                        throw new RequestException("code: " + code + " ;description: " + description);
                    case CODE_TOO_MANY_VERIFY:
                        throw new TooManyVerifyCodeException("code: " + code + " ;description: " + description);
                    default:
                        break;
                }
            }

            // 未处理的错误码
            throw new ServerException("code: " + code + "; description: " + description);
        }
    }

    /**
     * Builds the parameters, picks the action endpoint from the binding type and posts them. The
     * address echoed in data is returned. vkey and authST are sent unchanged.
     */
    public static String updateBindingAddress(PassportInfo passportInfo,
                                              String address,
                                              BindingType bindingType,
                                              String vkey,
                                              String authST,
                                              String oldAddress)
            throws ServerException, ApiRequestException, IOException, ExpiredTokenException, AccessDeniedException,
            ServiceException, RequestException, UserRestrictedException {
        FluentMap<String, String> params = buildBindingParams(passportInfo, address, bindingType, vkey, authST, oldAddress);

        return updateBindedAddress(passportInfo, bindingTypeToUrl(bindingType), params);
    }

    /**
     * Only the four add and replace types have endpoints. Any other type, including DELETE-like
     * values handled elsewhere, throws IllegalArgumentException.
     */
    private static String bindingTypeToUrl(BindingType bindingType) {
        if (null == bindingType) {
            throw new IllegalArgumentException("bindingType is null");
        }
        switch (bindingType) {
            case ADD_SAFE_EMAIL:
                return ServerUrls.ADD_SAFE_EMAIL_URL;
            case REPLACE_SAFE_EMAIL:
                return ServerUrls.REPLACE_SAFE_EMAIL_URL;
            case ADD_PHONE:
                return ServerUrls.ADD_PHONE_URL;
            case REPLACE_PHONE:
                return ServerUrls.UPDATE_PHONE_URL;
            default:
                throw new IllegalArgumentException("invalid bindingType");
        }
    }

    private static FluentMap<String, String> buildBindingParams(PassportInfo passportInfo,
                                                                String address,
                                                                BindingType bindingType,
                                                                String vkey,
                                                                String authST,
                                                                String oldAddress) {
        if (null == bindingType) {
            throw new IllegalArgumentException("type is null");
        }

        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("sid", passportInfo.getServiceId())
                .with("vkey", vkey)
                .with("authST", authST);

        // For REPLACE_PHONE the old and new numbers go as oldAuthPhone and newAuthPhone. For every
        // other type only address is sent, and oldAddress is not used.
        if (bindingType == BindingType.REPLACE_PHONE) {
            params.with("oldAuthPhone", oldAddress)
                    .with("newAuthPhone", address);
        } else {
            params.with("address", address);
        }

        return params;
    }

    /**
     * Code 0 must come with a data map holding address. Code 0 without a data map is reported as
     * RequestException, and a data map without address as ServerException.
     */
    private static String updateBindedAddress(PassportInfo passportInfo,
                                              String urlString,
                                              FluentMap<String, String> params) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException,
            ServiceException, RequestException, UserRestrictedException {
        // parameter check
        if (null == passportInfo) {
            throw new IllegalArgumentException("passportInfo is null");
        }

        ResponseContent.MapContent responseData = SignedHttp.postSigned(urlString, params, buildPassportParams(passportInfo), true, passportInfo.getSecurity());
        if (null == responseData) {
            throw new IOException("failed to updateBindedPhoneOrEmail");
        } else {
            Object code = responseData.get("code");
            Object description = responseData.get("description");
            if (code instanceof Integer) {
                switch ((Integer) code) {
                    case CODE_SUCCESS:
                        Object dataObj = responseData.get("data");
                        if (dataObj instanceof Map<?, ?>) {
                            Map<?, ?> data = (Map<?, ?>) dataObj;
                            Object address = data.get("address");
                            if (null == address) {
                                throw new ServerException("address is null");
                            }
                            return address.toString();
                        }
                        throw new RequestException("code: " + code + " ;description: " + description);
                    case CODE_USER_RESTRICTED:
                        throw new UserRestrictedException();
                    case CODE_EMAIL_TOO_MANY:
                    case CODE_EMAIL_SEND_FAILED:
                        throw new RequestException("code: " + code + " ;description: " + description);
                    case CODE_PHONE_UPDATE_FAILED:
                        throw new ServiceException("code: " + code + "; description: " + description);
                    default:
                        break;
                }
            }

            // 未处理的错误码
            throw new ServerException("code: " + code + "; description: " + description);
        }
    }

    /**
     * Code 0 returns. CODE_PHONE_BIND_CONFLICT becomes SignatureException and
     * CODE_EMAIL_SEND_FAILED becomes RequestException. A null reply is IOException and anything
     * else is ServerException.
     */
    public static void deleteBindedPhone(PassportInfo passportInfo,
                                         String address,
                                         String authST) throws ServerException, ApiRequestException,
            IOException, ExpiredTokenException, AccessDeniedException, RequestException, SignatureException {
        if (null == passportInfo) {
            throw new IllegalArgumentException("passportInfo is null");
        }

        // do http post
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("sid", passportInfo.getServiceId())
                .with("address", address)
                .with("authST", authST);

        ResponseContent.MapContent responseData = SignedHttp.postSigned(ServerUrls.DELETE_PHONE_URL, params,
                buildPassportParams(passportInfo), true, passportInfo.getSecurity());
        if (null != responseData) {
            Object code = responseData.get("code");
            Object description = responseData.get("description");

            if (code instanceof Integer) {
                switch ((Integer) code) {
                    case CODE_SUCCESS:
                        return;
                    case CODE_PHONE_BIND_CONFLICT:
                        throw new SignatureException("code: " + code + " ;description: " + description);
                    case CODE_EMAIL_SEND_FAILED:
                        throw new RequestException("code: " + code + " ;description: " + description);
                    default:
                        break;
                }
            }

            throw new ServerException("code: " + code + "; description: " + description);
        } else {
            throw new IOException("failed to deleteBindedPhone");
        }
    }

    /**
     * Both simId and deviceId pass through SecurityUtils.encodeString before sending. On success
     * data.key is returned. A null return covers CODE_INVALID_PARAMS and also code 0 without a
     * data map, through the fall-through below.
     */
    public static String checkPhoneActivateStatus(PassportInfo passportInfo,
                                                  String address,
                                                  String simId,
                                                  String deviceId)
            throws ServerException, ApiRequestException, IOException, ExpiredTokenException, AccessDeniedException, RequestException {
        if (null == passportInfo) {
            throw new IllegalArgumentException("passportInfo is null");
        }

        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("address", address)
                .with("simId", SecurityUtils.encodeString(simId))
                .withNonEmpty("userSpaceId", UserSpaceUtils.getUserSpaceId())
                .with("deviceId", SecurityUtils.encodeString(deviceId));

        ResponseContent.MapContent responseData = SignedHttp.postSigned(ServerUrls.CHECK_PHONE_ACTIVATE_URL, params,
                buildPassportParams(passportInfo), true, passportInfo.getSecurity());

        if (null == responseData) {
            throw new IOException("failed to checkPhoneActivateStatus");
        } else {
            Object code = responseData.get("code");
            Object description = responseData.get("description");

            if (code instanceof Integer) {
                switch ((Integer) code) {
                    case CODE_SUCCESS:
                        Object dataObj = responseData.get("data");
                        if (dataObj instanceof Map<?, ?>) {
                            Map<?, ?> data = (Map<?, ?>) dataObj;
                            Object resultKey = data.get("key");
                            if (null == resultKey) {
                                throw new ServerException("key is null");
                            }
                            return resultKey.toString();
                        }
                        // without data this is treated like an invalid-params answer
                    case CODE_INVALID_PARAMS:
                        return null;
                    case CODE_EMAIL_SEND_FAILED:
                        throw new RequestException("code: " + code + " ;description: " + description);
                    default:
                        break;
                }
            }

            throw new ServerException("code: " + code + "; description: " + description);
        }
    }

    /**
     * Old and new passwords go in the body, and ick joins the token parameters. Reply codes map to
     * account, restriction, captcha and password exceptions, and unhandled codes become
     * ServerException.
     */
    public static void changePassword(PassportInfo passportInfo,
                                      String oldPassword,
                                      String newPassword,
                                      String captcha,
                                      String iCodeId) throws AccessDeniedException, ExpiredTokenException,
            ServerException, ApiRequestException, IOException, CaptchaRequiredException, UserRestrictedException,
            AccountException, PasswordRequiredException {
        // parameter check
        if (null == passportInfo) {
            throw new IllegalArgumentException("passportInfo is null");
        }

        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("oldPassword", oldPassword)
                .with("password", newPassword)
                .with("icode", captcha);

        FluentMap<String, String> encryptParams = buildPassportParams(passportInfo);
        encryptParams.with("ick", iCodeId);

        ResponseContent.MapContent responseData = SignedHttp.postSigned(ServerUrls.CHANGE_PASSWORD_URL, params, encryptParams, true, passportInfo.getSecurity());
        if (null == responseData) {
            throw new IOException("failed to changePassword");
        } else {
            Object code = responseData.get("code");
            Object description = responseData.get("description");

            if (code instanceof Integer) {
                switch ((Integer) code) {
                    case CODE_SUCCESS:
                        return;
                    case CODE_INVALID_PARAMS:
                    case CODE_PASSWORD_CHANGE_FAILED:
                        throw new AccountException("code: " + code + " ;description: " + description);
                    case CODE_USER_RESTRICTED:
                        throw new UserRestrictedException();
                    case CODE_NEED_CAPTCHA_INFO:
                    case CODE_NEED_CAPTCHA_URL:
                        Object info = responseData.get("info");
                        throw new CaptchaRequiredException(info instanceof String ? (String) info : null);
                    case CODE_PASSWORD_INVALID:
                        throw new PasswordRequiredException("code: " + code + " ;description: " + description);
                    default:
                        break;
                }
            }

            // 未处理的错误码
            throw new ServerException("code: " + code + " ;description: " + description);
        }
    }

    /**
     * Builds the token parameters for every signed call: serviceToken plus cUserId when an
     * encrypted id is known, otherwise userId. Each call gets a fresh map, so a caller that adds
     * ick changes only its own copy.
     */
    private static FluentMap<String, String> buildPassportParams(PassportInfo passportInfo) {
        // parameter check
        if (null == passportInfo) {
            throw new IllegalArgumentException("passportInfo is null");
        }

        FluentMap<String, String> ret = new FluentMap<String, String>()
                .with("serviceToken", passportInfo.getServiceToken());

        if (TextUtils.isEmpty(passportInfo.getEncryptedUserId())) {
            ret.with("userId", passportInfo.getUserId());
        } else {
            ret.with("cUserId", passportInfo.getEncryptedUserId());
        }

        return ret;
    }

    /**
     * Returns one DeviceModelInfo per requested model, keyed by the model string, even when the
     * server has no entry for it. A non-zero code returns an empty map. The body is parsed without
     * readResponseBody, so a JSON_PREFIX is not removed here.
     */
    public static HashMap<String, DeviceModelInfo> getModelInfos(ArrayList<String> models)
            throws AccessDeniedException, ExpiredTokenException, IOException, ServerException {
        if (null == models) {
            throw new IllegalArgumentException("invalid parameter");
        }

        HashMap<String, DeviceModelInfo> modelInfos = new HashMap<String, DeviceModelInfo>();
        // An empty list returns an empty map without making a request.
        if (models.size() == 0) {
            return modelInfos;
        }
        JSONArray array = new JSONArray(models);

        FluentMap<String, String> map = new FluentMap<String, String>()
                .with("models", array.toString());

        ResponseContent.StringContent response = PassportHttp.fetch(ServerUrls.MODEL_INFOS_URL, map, null, true);

        if (response == null) {
            throw new ServerException("failed to getModelInfos");
        }

        try {
            JSONObject jo = new JSONObject(response.getBody());
            int errorCode = jo.getInt("code");
            if (errorCode != CODE_SUCCESS) {
                return modelInfos;
            }
            JSONObject data = jo.getJSONObject("data");
            String lang = LocaleUtils.getLocaleKey(Locale.getDefault());
            for (int i = 0; i < models.size(); i++) {
                String model = models.get(i);
                JSONObject modelInfo = data.optJSONObject(model);
                DeviceModelInfo dmInfo = new DeviceModelInfo(model);
                // modelName starts as the model id. It is replaced by the localized name when a
                // names entry exists, and a missing modelName key there replaces it with an empty
                // string.
                dmInfo.setModelName(model);

                if (null != modelInfo) {
                    dmInfo.setFullImageUrl(modelInfo.optString("fullImageUrl"));
                    JSONObject modelNames = modelInfo.optJSONObject(lang);
                    if (null == modelNames) {
                        modelNames = modelInfo.optJSONObject("default");
                    }
                    if (null != modelNames) {
                        // set device name
                        dmInfo.setDeviceName(modelNames.optString("deviceName"));

                        // set model name
                        String modelName = modelNames.optString("modelName");
                        dmInfo.setModelName(modelName);
                    }
                }

                modelInfos.put(model, dmInfo);
            }
        } catch (JSONException e) {
            Logger.info(LOG_TAG, "fail to parse JSONObject", e);
            throw new ServerException(response.toString());
        }

        return modelInfos;
    }

    /**
     * sid here is a separate argument, not passportInfo's service id. postSignedRequest decides
     * the outcome.
     */
    public static void updateRegion(PassportInfo passportInfo,
                                    String region,
                                    String sid)
            throws AccessDeniedException, ExpiredTokenException, ServerException,
            ApiRequestException, IOException, AccountException {
        if (null == passportInfo) {
            throw new IllegalArgumentException("null passport info");
        }

        String transId = UUID.randomUUID().toString().substring(0, 15);

        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("region", region)
                .with("sid", sid)
                .with("transId", transId);

        postSignedRequest(ServerUrls.REGION_URL, params, buildPassportParams(passportInfo),
                true, passportInfo.getSecurity());
    }

    public static void updateLocation(PassportInfo passportInfo,
                                      String region,
                                      String location,
                                      String sid)
            throws AccountException, ApiRequestException, IOException,
            ServerException, AccessDeniedException, ExpiredTokenException {
        if (null == passportInfo) {
            throw new IllegalArgumentException("null passport info");
        }

        String transId = UUID.randomUUID().toString().substring(0, 15);
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("region", region)
                .with("location", location)
                .with("sid", sid)
                .with("transId", transId);

        postSignedRequest(ServerUrls.SET_LOCATION_URL, params, buildPassportParams(passportInfo),
                true, passportInfo.getSecurity());
    }

    public static void updateEducation(PassportInfo passportInfo,
                                       UserCoreInfo.Education education,
                                       String sid)
            throws AccountException, ApiRequestException, IOException,
            ServerException, AccessDeniedException, ExpiredTokenException {
        if (null == passportInfo || null == education) {
            throw new IllegalArgumentException("invalid params");
        }

        String transId = UUID.randomUUID().toString().substring(0, 15);
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("education", education.value)
                .with("sid", sid)
                .with("transId", transId);

        postSignedRequest(ServerUrls.SET_EDUCATION_URL, params, buildPassportParams(passportInfo),
                true, passportInfo.getSecurity());
    }

    public static void updateIncome(PassportInfo passportInfo,
                                    UserCoreInfo.Income income,
                                    String sid)
            throws AccountException, ApiRequestException, IOException,
            ServerException, AccessDeniedException, ExpiredTokenException {
        if (null == passportInfo || null == income) {
            throw new IllegalArgumentException("invalid params");
        }

        String transId = UUID.randomUUID().toString().substring(0, 15);
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("income", income.value)
                .with("sid", sid)
                .with("transId", transId);

        postSignedRequest(ServerUrls.SET_INCOME_URL, params, buildPassportParams(passportInfo),
                true, passportInfo.getSecurity());
    }

    /**
     * Shared result check for the region, location, education and income updates. Code 0 returns,
     * and either invalid-parameter code throws AccountException with the description, or "invalid
     * params" when there is none. A null reply is ServerException here, not the IOException that
     * most other signed calls raise.
     */
    private static void postSignedRequest(String urlString,
                                          Map<String, String> params,
                                          Map<String, String> secureParams,
                                          boolean encryptParams,
                                          String tokenSecurity)
            throws AccessDeniedException, ExpiredTokenException, ServerException,
            ApiRequestException, IOException, AccountException {

        ResponseContent.MapContent response = SignedHttp.postSigned(urlString, params, secureParams, encryptParams, tokenSecurity);
        if (null == response) {
            throw new ServerException("invalid response content");
        }

        Object code = response.get("code");
        Object description = response.get("description");
        if (code instanceof Integer) {
            switch ((Integer) code) {
                case CODE_SUCCESS:
                    return;
                case CODE_INVALID_PARAMS_SHORT:
                case CODE_INVALID_PARAMS:
                    throw new AccountException(description != null ? description.toString() : "invalid params");
                default:
                    break;
            }
        }

        throw new ServerException("code: " + code + "description: " + description);
    }

    /**
     * The flags are OR-ed into one bitmask; for example, two flags with values 1 and 4 give 5. The
     * field is sent only when the result is non-zero, so a null or empty list omits it. sid is
     * sent as given and may be null.
     */
    public static UserCoreInfo getUserCoreInfo(PassportInfo passportInfo,
                                               String sid, List<UserCoreInfo.InfoFlag> flags)
            throws AccessDeniedException, ExpiredTokenException, ServerException, ApiRequestException, IOException {
        if (null == passportInfo) {
            throw new IllegalArgumentException("passportInfo is null");
        }

        int flagsInt = 0;
        if (flags != null) {
            for (UserCoreInfo.InfoFlag item : flags) {
                flagsInt |= item.flag;
            }
        }

        String transId = UUID.randomUUID().toString().substring(0, 15);
        FluentMap<String, String> params = new FluentMap<String, String>()
                .with("userId", passportInfo.getUserId())
                .with("sid", sid)
                .with("transId", transId);

        if (flagsInt != 0) {
            params.with("flags", String.valueOf(flagsInt));
        }

        ResponseContent.MapContent responseData = SignedHttp.getSigned(ServerUrls.CORE_INFO_URL, params, buildPassportParams(passportInfo),
                true, passportInfo.getSecurity());

        return parseUserCoreInfo(passportInfo.getUserId(), responseData);
    }

    /**
     * Builds UserCoreInfo from the data map, accepting each field only when it has the expected
     * type and skipping it otherwise. A non-success code throws ServerException. An education or
     * income value that fromValue does not recognize also throws, while a missing data map yields
     * a builder holding only the userId.
     */
    private static UserCoreInfo parseUserCoreInfo(String userId, ResponseContent.MapContent response) throws ServerException {
        if (null == response) {
            throw new ServerException("result content is null");
        }

        Object code = response.get("code");
        if (!SUCCESS_CODE.equals(code)) {
            Object description = response.get("description");
            throw new ServerException("code: " + code + "; description: " + description);
        }

        UserCoreInfo.Builder builder = new UserCoreInfo.Builder(userId);
        Object dataObj = response.get("data");
        if (dataObj instanceof Map<?, ?>) {
            Object userName = ((Map<?, ?>) dataObj).get("userName");
            if (userName instanceof String) {
                builder.setUserName((String) userName);
            }

            Object icon = ((Map<?, ?>) dataObj).get("icon");
            if (icon instanceof String) {
                String origIcon = (String) icon;
                int dotIndex = origIcon.lastIndexOf(".");
                // A dot after the first character is required. An icon without an extension, or
                // whose only dot is at index 0, is left unset rather than passed through.
                if (origIcon.length() > 0 && dotIndex > 0) {
                    icon = origIcon.substring(0, dotIndex) + ICON_SIZE_SUFFIX +
                            origIcon.substring(origIcon.lastIndexOf("."));
                    builder.setIcon((String) icon);
                }
            }

            Object addresses = ((Map<?, ?>) dataObj).get("userAddresses");
            if (addresses instanceof List<?>) {
                ArrayList<String> addressList = new ArrayList<String>();
                for (Object item : (List<?>) addresses) {
                    if (item instanceof Map<?, ?>) {
                        Map<?, ?> mapObj = (Map<?, ?>) item;
                        Object addressType = mapObj.get("addressType");
                        Object address = mapObj.get("address");
                        Object flags = mapObj.get("flags");

                        if (addressType instanceof Integer && address instanceof String) {

                            Integer itemType = (Integer) addressType;
                            String itemAddress = (String) address;
                            // Missing or non-Integer flags count as 0. A phone whose flags include
                            // the bit with value 2 counts as primary, so it is set on the builder
                            // and placed first in the list. A non-primary phone is listed only
                            // when its flags equal exactly 8. For example, 10 is primary, 8 is
                            // appended and 4 is dropped.
                            Integer itemFlags = 0;
                            if (flags instanceof Integer) {
                                itemFlags = (Integer) flags;
                            }
                            boolean itemPrimary = (itemFlags & 2) != 0;

                            switch (itemType) {
                                case ADDRESS_TYPE_PHONE:
                                    if (itemPrimary) {
                                        // if primary address, add to top
                                        builder.setPhone(itemAddress);
                                        addressList.add(0, itemAddress);
                                    } else {
                                        if (itemFlags == 8) {
                                            addressList.add(itemAddress);
                                        }
                                    }
                                    break;
                                // Only a primary email is kept, and email addresses never enter
                                // the address list.
                                case ADDRESS_TYPE_EMAIL:
                                    if (itemPrimary) {
                                        builder.setEmail(itemAddress);
                                    }
                                    break;
                                case ADDRESS_TYPE_ALIAS:
                                    // The last @ALIAS marker and everything after it are cut, so
                                    // name@ALIAS becomes name. A marker at position 0 leaves the
                                    // string unchanged. When several alias items exist, the last
                                    // one wins.
                                    int suffixPos = itemAddress.lastIndexOf("@ALIAS");
                                    if (suffixPos > 0) {
                                        itemAddress = itemAddress.substring(0, suffixPos);
                                    }
                                    builder.setAlias(itemAddress);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                builder.setAddresses(addressList);
            }

            Object birthday = ((Map<?, ?>) dataObj).get("birthday");
            if (birthday instanceof String && !TextUtils.isEmpty((String) birthday)) {

                // The birthday is parsed in the default time zone. An unparseable value is logged
                // and left unset instead of failing the whole call.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
                try {
                    cal.setTime(formatter.parse((String) birthday));
                    builder.setBirthday(cal);
                } catch (java.text.ParseException e) {
                    Logger.warn(LOG_TAG, "getXiaomiUserProfile", e);
                }
            }

            Object gender = ((Map<?, ?>) dataObj).get("gender");
            if (gender instanceof String && !TextUtils.isEmpty((String) gender)) {
                String genderStr = (String) gender;
                // Only m and f are recognized; any other value leaves the gender unset.
                if ("m".equals(genderStr)) {
                    builder.setGender(Gender.MALE);
                } else if ("f".equals(genderStr)) {
                    builder.setGender(Gender.FEMALE);
                }
            }

            // Only a Boolean value is taken; a string such as "true" is ignored.
            Object isSetSafeQuestions = ((Map<?, ?>) dataObj).get("isSetSafeQuestions");
            if (null != isSetSafeQuestions && isSetSafeQuestions instanceof Boolean) {
                builder.setSafeQuestionsSet((Boolean) isSetSafeQuestions);
            }

            Object locale = ((Map<?, ?>) dataObj).get("locale");
            if (locale instanceof String && !TextUtils.isEmpty((String) locale)) {
                builder.setLocale((String) locale);
            }

            Object region = ((Map<?, ?>) dataObj).get("region");
            if (region instanceof String && !TextUtils.isEmpty((String) region)) {
                builder.setRegion((String) region);
            }

            Object location = ((Map<?, ?>) dataObj).get("location");
            if (null != location && location instanceof String) {
                builder.setLocation((String) location);
            }

            Object education = ((Map<?, ?>) dataObj).get("education");
            if (education instanceof String && !TextUtils.isEmpty((String) education)) {
                UserCoreInfo.Education edVal = UserCoreInfo.Education.fromValue((String) education);
                if (edVal == null) {
                    throw new ServerException("invalid education value: " + education);
                }
                builder.setEducation(edVal);
            }

            Object income = ((Map<?, ?>) dataObj).get("income");
            if (income instanceof String && !TextUtils.isEmpty((String) income)) {
                UserCoreInfo.Income incomeVal = UserCoreInfo.Income.fromValue((String) income);
                if (incomeVal == null) {
                    throw new ServerException("invalid income value: " + income);
                }
                builder.setIncome(incomeVal);
            }
        }

        return builder.build();
    }

    /**
     * Fetches a server-generated password. data is read as a string and parsed again as JSON, and
     * its pwd field is returned, empty when absent. A non-zero code or any JSON error becomes
     * ServerException.
     */
    public static String getRandomPassword() throws AccessDeniedException,
            ExpiredTokenException, IOException, ServerException {
        ResponseContent.StringContent response = PassportHttp.fetch(ServerUrls.RANDOM_PWD_URL, null, null, true);
        if (response == null) {
            throw new ServerException("result content is null");
        }
        String content = readResponseBody(response);
        String password;
        try {
            JSONObject jo = new JSONObject(content);
            switch (jo.getInt("code")) {
                case CODE_SUCCESS:
                    String dataObj = jo.getString("data");
                    password = new JSONObject(dataObj).optString("pwd");
                    break;
                default:
                    throw new ServerException(response.toString());
            }
            return password;
        } catch (JSONException e) {
            Logger.warn(LOG_TAG, "JSON ERROR", e);
            throw new ServerException(e.getMessage());
        }
    }
}
