// Replacement for the account SDK's device helpers (outside code): the device identifier is the
// SHA-1 (hex) of the device id, or null without one.
package com.xiaomi.accountsdk.device;

import android.content.Context;

import com.xiaomi.accountsdk.support.HashUtil;

public class DeviceUtils {

    public static String getDeviceIdentifier(Context context) {
        return HashUtil.hash(new DeviceIdProvider(context).getDeviceId());
    }
}
