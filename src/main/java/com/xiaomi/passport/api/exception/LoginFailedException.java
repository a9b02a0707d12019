package com.xiaomi.passport.api.exception;

/**
 * An OAuth authorization the server did not grant.
 */
public class LoginFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * No-message form; getMessage then returns null.
     */
    public LoginFailedException() {
    }

    public LoginFailedException(String message) {
        super(message);
    }
}
