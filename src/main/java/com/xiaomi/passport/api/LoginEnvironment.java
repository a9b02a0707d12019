package com.xiaomi.passport.api;

/**
 * The environment a password login runs in; only the default one exists.
 */
public class LoginEnvironment {
    /**
     * One shared instance, so getDefault always returns the same object.
     */
    private static final LoginEnvironment DEFAULT = new LoginEnvironment();

    public static LoginEnvironment getDefault() {
        return DEFAULT;
    }
}
