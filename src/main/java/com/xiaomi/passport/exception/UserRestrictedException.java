/*
 * Checked exception with a fixed message for a user the server restricted.
 */
package com.xiaomi.passport.exception;

public class UserRestrictedException extends Exception {
    public UserRestrictedException() {
        super("User has been restricted by server");
    }
}
