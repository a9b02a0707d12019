/*
 * Contract for getting and setting the client DeviceInfo held by an implementation.
 */
package com.xiaomi.d.deviceinfo;

import com.xiaomi.accountsdk.deviceinfo.model.DeviceInfo;

public interface ConfigHolder {
    DeviceInfo getClientInfo();

    void setClientInfo(DeviceInfo deviceInfo);
}
