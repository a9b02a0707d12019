package com.xiaomi.passport.support;

import android.os.Process;

/**
 * The Android user the app runs as, sent so that the server can tell a second user on the same
 * device apart.
 */
public class UserSpaceUtils {
    private static final int PER_USER_RANGE = 100000;

    /**
     * @return null for the device's owner, else the user's number
     */
    public static String getUserSpaceId() {
        // Android gives each user a uid range of 100000, so uid 1010123 belongs to user 10.
        int userId = Process.myUid() / PER_USER_RANGE;
        return userId == 0 ? null : String.valueOf(userId);
    }
}
