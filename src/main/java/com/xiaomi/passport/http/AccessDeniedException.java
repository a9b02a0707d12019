package com.xiaomi.passport.http;

/**
 * The server refused the request (HTTP 403).
 */
public class AccessDeniedException extends Exception {
    /**
     * Thrown by PassportHttp on a 403 reply, after the connection is closed.
     */
    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String message) {
        super(message);
    }
}
