// Replacement for the account SDK's device-info builder (outside code).
package com.xiaomi.accountsdk.deviceinfo.model;

/**
 * Replacement for the account SDK's device info builder: sets the kind of device info.
 */
public class DeviceInfoBuilder {
    private int type;

    public DeviceInfoBuilder setType(int type) {
        this.type = type;
        return this;
    }
}
