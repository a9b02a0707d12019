/*
 * Checked exception with a fixed message for a user that does not exist.
 */
package com.xiaomi.passport.exception;

public class UserNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserNotFoundException() {
        super("No such a user");
    }
}
