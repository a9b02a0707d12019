package com.xiaomi.passport.api.exception;

/**
 * The phone number already belongs to an account.
 */
public class PhoneRegisteredException extends Exception {
    /**
     * A fixed serialVersionUID keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 1L;

    public PhoneRegisteredException(String message) {
        super(message);
    }
}
