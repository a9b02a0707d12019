/*
 * Hashes a string's UTF-8 bytes with SHA-1 into upper-case hex text.
 */
package com.xiaomi.accountsdk.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    /**
     * @return the upper-case hex SHA-1 of the string, null for null
     */
    public static String hash(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02X turns each byte, negative ones too, into two digits with a leading zero
                // kept, so the result is always 40 characters.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected and surfaces
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
