package com.xiaomi.passport.http;

/**
 * The token or ticket the request carried is no longer valid (HTTP 401).
 */
public class ExpiredTokenException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown by PassportHttp on a 401 reply, after the connection is closed.
     */
    public ExpiredTokenException(String message) {
        super(message);
    }
}
