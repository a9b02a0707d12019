package com.xiaomi.passport.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.xiaomi.accountsdk.support.HashUtil;
import com.xiaomi.passport.api.AppContextHolder;

import java.util.UUID;

/**
 * The device id the passport server sees: a one-way hash of the device's own id, so the raw id
 * never leaves the device.
 */
public class HashedDeviceIdUtil {

    /**
     * @return the hashed id, or null when there is no context; a device without an id of its own
     * gets one per installation
     */
    public String getHashedDeviceIdNoThrow() {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return null;
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty ANDROID_ID falls back to a random UUID kept in private prefs. The id then stays
        // the same for this installation until its data is cleared.
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences prefs = context.getSharedPreferences("passport_device_id", Context.MODE_PRIVATE);
            deviceId = prefs.getString("install_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                // apply writes to disk in the background, but a second call in the same process
                // already reads the new value from memory.
                prefs.edit().putString("install_id", deviceId).apply();
            }
        }
        return HashUtil.hash(deviceId);
    }
}
