package com.xiaomi.accountsdk.account.data;

import android.text.TextUtils;

/**
 * Two tokens kept as one string "a,b" (pass token and security, or service token and security).
 */
public class EncryptedPassword {
    public final String passToken;
    public final String security;

    private EncryptedPassword(String passToken, String security) {
        this.passToken = passToken;
        this.security = security;
    }

    public static EncryptedPassword create(String passToken, String security) {
        return new EncryptedPassword(passToken, security);
    }

    public String build() {
        // A null part becomes the text "null", and a comma inside a part makes parse reject the
        // result.
        return passToken + "," + security;
    }

    public String toAuthToken() {
        return build();
    }

    /**
     * @return null unless the string holds two non-empty parts around one comma
     */
    public static EncryptedPassword parse(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        // Limit -1 keeps trailing empty parts, so "a," splits into ["a", ""] and fails the empty
        // check rather than becoming one part.
        String[] parts = s.split(",", -1);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return null;
        }
        return new EncryptedPassword(parts[0], parts[1]);
    }
}
