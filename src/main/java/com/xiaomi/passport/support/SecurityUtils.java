package com.xiaomi.passport.support;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hashes and signatures of the passport protocol. The sign-in server computes the same ones.
 */
public class SecurityUtils {

    /**
     * @return the password as the login sends it: MD5, upper-case hex
     */
    public static String hashString(String s) {
        byte[] digest = digest("MD5", s);
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two upper-case hex digits, so the result is always 32 characters;
            // byte 0x0a becomes "0A".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * @return a one-way form of an id (SHA-1, Base64), null for null
     */
    public static String encodeString(String s) {
        return s == null ? null : Base64.encodeToString(digest("SHA-1", s), Base64.NO_WRAP);
    }

    /**
     * Signs a request: SHA-1 (Base64) of "METHOD&path&k1=v1&k2=v2...&security", parameters sorted
     * by name; method and path are left out when null.
     *
     * @return null when there is no security to sign with
     */
    public static String generateSignature(String method, String path, Map<String, String> params,
                                           String security) {
        if (security == null || security.isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        if (method != null) {
            // The method is upper-cased, so "get" and "GET" sign alike.
            parts.add(method.toUpperCase());
        }
        if (path != null) {
            parts.add(path);
        }
        if (params != null) {
            // TreeMap sorts by key, so the signature does not depend on parameter order.
            for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
                parts.add(e.getKey() + "=" + e.getValue());
            }
        }
        parts.add(security);
        // Example: GET, "/p", {b=2, a=1}, security "s" hashes "GET&/p&a=1&b=2&s".
        return Base64.encodeToString(digest("SHA-1", String.join("&", parts)), Base64.NO_WRAP);
    }

    private static byte[] digest(String algorithm, String s) {
        try {
            // UTF-8 is used, so non-ASCII text hashes the same on every device. A null string
            // throws.
            return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
