package com.norlalin.mimobile.noti.utils;

public class Base64Utils {
    public static String encode(byte[] bytes) {
        // Base64Codec.encode already returns a String, so this only passes the result through.
        return new String(Base64Codec.encode(bytes));
    }

    public static byte[] decode(String s) {
        return Base64Codec.decode(s);
    }
}
