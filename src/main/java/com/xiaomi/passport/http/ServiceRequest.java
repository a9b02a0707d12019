package com.xiaomi.passport.http;

import com.xiaomi.base.fallback.LoginFallbackException;
import com.xiaomi.passport.account.AccountInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A login request: POST to the configured URL with the query parameters in the URL and the body
 * parameters as a form.
 */
public abstract class ServiceRequest {
    protected final RequestConfig config;

    protected ServiceRequest(RequestConfig config) {
        this.config = config;
    }

    public boolean isSecure() {
        return config.secure;
    }

    protected Map<String, String> query() {
        return config.query;
    }

    public ResponseContent.StringContent execute() throws IOException, AccessDeniedException,
            ExpiredTokenException, LoginFallbackException {
        // This is always a POST with the body as a form. Subclasses change only query(), which
        // decides the URL parameters.
        return PassportHttp.submit(PassportHttp.withQuery(config.url, query()), config.body, null, true);
    }

    public static class PlainRequest extends ServiceRequest {
        public PlainRequest(RequestConfig config) {
            super(config);
        }
    }

    /**
     * A password login; the login data of an earlier answer, if any, goes back with it.
     */
    public static class AuthRequest extends ServiceRequest {
        private final AccountInfo accountInfo;

        public AuthRequest(RequestConfig config, String userName, String sid, AccountInfo accountInfo) {
            super(config);
            this.accountInfo = accountInfo;
        }

        @Override
        protected Map<String, String> query() {
            // Without earlier login data the configured map is returned as it is, not copied.
            if (accountInfo == null) {
                return config.query;
            }
            // This is a copy, so the three login values never land in the shared config map.
            Map<String, String> query = new HashMap<>(config.query);
            query.put("_sign", accountInfo.sign);
            query.put("qs", accountInfo.qs);
            query.put("callback", accountInfo.callback);
            return query;
        }
    }
}
