/*
 * Carries a newly registered account's user id, password, registration type and account string as
 * immutable public fields.
 */
package com.xiaomi.passport.data;

public class RegAccountInfo {
    public final String userId;
    public final String password;
    public final String regType;
    public final String account;

    public RegAccountInfo(String userId, String password, String regType, String account) {
        this.userId = userId;
        this.password = password;
        this.regType = regType;
        this.account = account;
    }
}
