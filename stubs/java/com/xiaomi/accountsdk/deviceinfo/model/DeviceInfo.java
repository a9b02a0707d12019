// Replacement for the account SDK's device-info record (outside code).
package com.xiaomi.accountsdk.deviceinfo.model;

/**
 * Replacement for the account SDK's device info record: the kind of device info it is.
 */
public class DeviceInfo {
    public final int type;

    public DeviceInfo(int type) {
        this.type = type;
    }
}
