/*
 * HardwareInfoFetcher backed by Android that reads identifiers through the account SDK device
 * helpers and through the default Bluetooth adapter. The Context given at construction is kept and
 * passed to each identifier call.
 */
package com.xiaomi.d.deviceinfo;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.xiaomi.accountsdk.deviceinfo.model.SystemInfo;
import com.xiaomi.accountsdk.device.DeviceIdProvider;
import com.xiaomi.accountsdk.device.DeviceUtils;
import com.xiaomi.d.support.Logger;

public class HardwareInfoFetcherDefault implements HardwareInfoFetcher {
    private static final String LOG_TAG = "HardwareInfoFetcherDefa";
    private final Context context;

    /**
     * Rejects a null Context up front, so the later provider and utility calls never receive one.
     */
    public HardwareInfoFetcherDefault(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        this.context = context;
    }

    @Override // com.xiaomi.d.deviceinfo.HardwareInfoFetcher
    public SystemInfo getSystemInfo() {
        return null;
    }

    @Override // com.xiaomi.d.deviceinfo.HardwareInfoFetcher
    public String getDeviceId() {
        // A new DeviceIdProvider is built on every call, and no result is cached in this class.
        return new DeviceIdProvider(this.context).getDeviceId();
    }

    @Override // com.xiaomi.d.deviceinfo.HardwareInfoFetcher
    public String getDeviceIdentifier() {
        return DeviceUtils.getDeviceIdentifier(this.context);
    }

    @Override // com.xiaomi.d.deviceinfo.HardwareInfoFetcher
    public String getBluetoothAddress() {
        // Stays null when there is no default adapter. It also stays null when reading the address
        // throws SecurityException, which is logged rather than propagated.
        String address = null;
        try {
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                address = BluetoothAdapter.getDefaultAdapter().getAddress();
            }
        } catch (SecurityException e) {
            Logger.warn(LOG_TAG, "failed to get bluetooth id", e);
        }
        return address;
    }
}
