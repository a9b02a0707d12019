package com.xiaomi.passport.api.model;

/**
 * A phone number of a device with the SIM it is in.
 */
public class PhoneInfo {
    public final String simId;
    public final String phone;

    public PhoneInfo(String simId, String phone) {
        this.simId = simId;
        this.phone = phone;
    }
}
