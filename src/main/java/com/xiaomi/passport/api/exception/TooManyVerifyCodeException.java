package com.xiaomi.passport.api.exception;

/**
 * Too many verification codes were asked for.
 */
public class TooManyVerifyCodeException extends Exception {
    /**
     * A fixed serialVersionUID keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 1L;

    public TooManyVerifyCodeException(String message) {
        super(message);
    }
}
