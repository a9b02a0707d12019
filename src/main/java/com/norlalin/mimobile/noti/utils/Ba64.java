package com.norlalin.mimobile.noti.utils;

import java.nio.charset.StandardCharsets;

/**
 * Decodes a downloaded Base64 body; returns null when the body is not Base64.
 */
public class Ba64 {

    public static byte[] decode(byte[] base64) {
        // Whitespace is removed first, so line-wrapped Base64 still passes the length check.
        String text = new String(base64, StandardCharsets.US_ASCII).replaceAll("\\s", "");
        // Allows padding only at the end, at most two '='. "QUJD" passes, while "QUJ" fails on
        // length.
        if (text.isEmpty() || text.length() % 4 != 0 || !text.matches("[A-Za-z0-9+/]*={0,2}")) {
            return null;
        }
        try {
            return Base64Utils.decode(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
