package com.xiaomi.passport.servicetoken;

/**
 * A service token of the com.xiaomi account for one sid, as kept in AccountManager ("token,security").
 */
public class ServiceTokenResult {
    public final String serviceToken;
    public final String security;

    public ServiceTokenResult(String serviceToken, String security) {
        this.serviceToken = serviceToken;
        this.security = security;
    }

    @Override
    public String toString() {
        // Values are masked, so logging a result never prints the token or security; it shows only
        // whether each is null.
        return "ServiceTokenResult{serviceToken=" + (serviceToken == null ? "null" : "***")
                + ", security=" + (security == null ? "null" : "***") + "}";
    }
}
