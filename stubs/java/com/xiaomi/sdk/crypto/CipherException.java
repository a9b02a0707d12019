// Replacement for the SDK's cipher exception (outside code).
package com.xiaomi.sdk.crypto;

/**
 * Replacement for the SDK's cipher failure (a checked exception).
 */
public class CipherException extends Exception {

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
