// Replacement for the account SDK's device-info record (outside code).
package com.xiaomi.accountsdk.deviceinfo.model;

/**
 * Replacement for the account SDK's device info record (the client info ConfigHolder keeps).
 */
public class DeviceInfo {
}
