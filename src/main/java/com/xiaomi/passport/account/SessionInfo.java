/*
 * Holds one user's session: service token, expiry time and AuthInfo, under a user id that has no
 * setter. The one-argument constructor leaves the other three fields null, and the LoginResult2
 * constructor copies them from a result, leaving them null when the result is null.
 */
package com.xiaomi.passport.account;

import java.util.Calendar;

public class SessionInfo {
    private AuthInfo authInfo;
    private Calendar expireTime;
    private String serviceToken;
    private String userId;

    public SessionInfo(String userId) {
        this(userId, null, null, null);
    }

    public SessionInfo(String userId, String serviceToken, Calendar expireTime, AuthInfo authInfo) {
        this.userId = userId;
        this.serviceToken = serviceToken;
        this.authInfo = authInfo;
        this.expireTime = expireTime;
    }

    public SessionInfo(String userId, LoginResult2 loginResult) {
        this.userId = userId;
        if (loginResult != null) {
            this.serviceToken = loginResult.serviceToken;
            this.authInfo = loginResult.authInfo;
            // Keeps the result's Calendar object rather than a copy, so changing the value
            // returned by getExpireTime also changes it for the result.
            this.expireTime = loginResult.expireTime;
        }
    }

    public String getUserId() {
        return this.userId;
    }

    public AuthInfo getAuthInfo() {
        return this.authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public Calendar getExpireTime() {
        return this.expireTime;
    }

    public void setExpireTime(Calendar expireTime) {
        this.expireTime = expireTime;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public String getServiceToken() {
        return this.serviceToken;
    }
}
