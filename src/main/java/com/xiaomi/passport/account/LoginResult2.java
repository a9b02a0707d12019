package com.xiaomi.passport.account;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A login's outcome as the session and login-parameter holders read it.
 */
public class LoginResult2 {
    /**
     * Every field stays null until the login fills it.
     */
    public String serviceToken;
    public String redirectUrl;
    public String notificationUrl;
    public String verifyUrl;
    public String securityToken;
    public ArrayList<String> cookies;
    public AuthInfo authInfo;
    public Calendar expireTime;
}
