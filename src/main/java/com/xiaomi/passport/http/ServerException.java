package com.xiaomi.passport.http;

/**
 * The server answered with something the client cannot use.
 */
public class ServerException extends Exception {
    /**
     * The serial version is fixed, so a serialized instance keeps matching this class.
     */
    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
