package com.xiaomi.passport.data;

/**
 * The account registered in this process, kept until the next login screen clears it.
 */
public class SetupData {
    /**
     * Process-wide and not synchronized. It is null until set, and setting null clears it.
     */
    private static RegAccountInfo sRegAccount;

    public static void setRegAccount(RegAccountInfo regAccount) {
        sRegAccount = regAccount;
    }

    public static RegAccountInfo getRegAccount() {
        return sRegAccount;
    }
}
