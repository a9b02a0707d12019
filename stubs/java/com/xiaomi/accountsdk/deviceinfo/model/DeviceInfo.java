// Replacement for the account SDK's device-info record (outside code): the client info that
// ConfigHolder keeps.
package com.xiaomi.accountsdk.deviceinfo.model;

public class DeviceInfo {
}
