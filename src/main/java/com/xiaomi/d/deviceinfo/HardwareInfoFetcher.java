/*
 * Source of hardware identifiers and system details, returned as strings or as a SystemInfo.
 */
package com.xiaomi.d.deviceinfo;

import com.xiaomi.accountsdk.deviceinfo.model.SystemInfo;

public interface HardwareInfoFetcher {

     String getDeviceId();

     String getDeviceIdentifier();

     String getBluetoothAddress();

     SystemInfo getSystemInfo();
}
