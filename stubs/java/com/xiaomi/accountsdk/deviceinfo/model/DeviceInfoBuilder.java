// Replacement for the account SDK's device-info builder (outside code): sets the kind of device
// info.
package com.xiaomi.accountsdk.deviceinfo.model;

public class DeviceInfoBuilder {
    private int type;

    public DeviceInfoBuilder setType(int type) {
        this.type = type;
        return this;
    }
}
