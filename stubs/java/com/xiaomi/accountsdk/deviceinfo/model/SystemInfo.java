// Replacement for the account SDK's system-info record (outside code).
package com.xiaomi.accountsdk.deviceinfo.model;

/**
 * Replacement for the account SDK's system info record (nothing fills it).
 */
public class SystemInfo {
}
