// Replacement for the account SDK's device helpers (outside code).
package com.xiaomi.accountsdk.device;

import android.content.Context;

import java.security.MessageDigest;

/**
 * Replacement for the account SDK's device helpers: the device identifier is the SHA-1 (hex) of
 * the device id, or null without one.
 */
public class DeviceUtils {

    public static String getDeviceIdentifier(Context context) {
        String deviceId = new DeviceIdProvider(context).getDeviceId();
        if (deviceId == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(deviceId.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
