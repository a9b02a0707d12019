package com.xiaomi.base.fallback;

/**
 * A login that should be retried on the alternate login URL; declared by the login requests,
 * which in this build always use the primary URL.
 */
public class LoginFallbackException extends Exception {
    /**
     * Carries no message or cause, and the type alone signals the retry.
     */
    private static final long serialVersionUID = 1L;
}
