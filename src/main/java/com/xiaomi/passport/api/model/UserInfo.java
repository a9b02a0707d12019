package com.xiaomi.passport.api.model;

/**
 * A user's id with the core info the server gave for it.
 */
public class UserInfo {
    public final String userId;
    public final UserCoreInfo coreInfo;

    /**
     * coreInfo holds its own userId. Both are stored as given and never compared.
     */
    public UserInfo(String userId, UserCoreInfo coreInfo) {
        this.userId = userId;
        this.coreInfo = coreInfo;
    }
}
