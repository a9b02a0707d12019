/*
 * Constant table that pairs integer type codes with DeviceInfoBuilder presets whose type is
 * already set, plus a charset name and a version string.
 */
package com.xiaomi.d.deviceinfo;

import com.xiaomi.accountsdk.deviceinfo.model.DeviceInfoBuilder;

public class DeviceInfoConstants {
    /**
     * Each INFO_* builder is created once at class load and shared by every user. Its type matches
     * the TYPE_* constant of the same name, so INFO_FIVE carries 5 and INFO_UNKNOWN carries -1.
     */
    public static final DeviceInfoBuilder INFO_FIVE = new DeviceInfoBuilder().setType(5);
    public static final DeviceInfoBuilder INFO_FOUR = new DeviceInfoBuilder().setType(4);
    public static final DeviceInfoBuilder INFO_ONE = new DeviceInfoBuilder().setType(1);
    public static final DeviceInfoBuilder INFO_SEVEN = new DeviceInfoBuilder().setType(7);
    public static final DeviceInfoBuilder INFO_SIX = new DeviceInfoBuilder().setType(6);
    public static final DeviceInfoBuilder INFO_THREE = new DeviceInfoBuilder().setType(3);
    public static final DeviceInfoBuilder INFO_TWO = new DeviceInfoBuilder().setType(2);
    public static final DeviceInfoBuilder INFO_UNKNOWN = new DeviceInfoBuilder().setType(-1);
    public static final String CHARSET_NAME = "UTF-8";
    public static final int TYPE_FIVE = 5;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_SEVEN = 7;
    public static final int TYPE_SIX = 6;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_UNKNOWN = -1;
    /**
     * TYPE_ZERO is the one code with no matching INFO_* builder.
     */
    public static final int TYPE_ZERO = 0;
    public static final String VERSION_NAME = "0.0.2";
}
