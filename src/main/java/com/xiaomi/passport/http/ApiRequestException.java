package com.xiaomi.passport.http;

/**
 * A signed API call could not be made (its parameters could not be signed).
 */
public class ApiRequestException extends Exception {
    /**
     * A fixed serialVersionUID keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 1L;

    public ApiRequestException(String message) {
        super(message);
    }
}
