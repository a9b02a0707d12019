// Replacement for the account SDK's device id provider (outside code): the device's ANDROID_ID.
package com.xiaomi.accountsdk.device;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdProvider {
    private final Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
