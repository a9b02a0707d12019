// Replacement for the account SDK's system-info record (outside code): nothing fills it.
package com.xiaomi.accountsdk.deviceinfo.model;

public class SystemInfo {
}
