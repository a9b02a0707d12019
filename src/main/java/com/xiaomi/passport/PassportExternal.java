package com.xiaomi.passport;

import com.xiaomi.passport.interfaces.PassportInterface;

/**
 * The device hooks a host may hand to the account screens; null while none is set.
 */
public class PassportExternal {
    /**
     * volatile so that a hook set on one thread is seen by readers on other threads.
     */
    private static volatile PassportInterface sPassportInterface;

    public static PassportInterface getPassportInterface() {
        return sPassportInterface;
    }

    public static void setPassportInterface(PassportInterface passportInterface) {
        sPassportInterface = passportInterface;
    }
}
