/*
 * Public entry point that passes encoding and decoding straight to the package-private
 * Base64Codec.
 */
package com.norlalin.mimobile.noti.utils;

public class Base64Utils {
    public static String encode(byte[] bytes) {
        return Base64Codec.encode(bytes);
    }

    public static byte[] decode(String s) {
        return Base64Codec.decode(s);
    }
}
