/*
 * Integer status codes handed to result listeners: list update outcomes from 0 down to -7 and
 * connection outcomes from -201 down to -211. The two ranges never overlap, and every code except
 * 0 is negative, SUCCESS included, so callers must compare with the constants rather than test the
 * sign.
 */
package com.raltara.ui;

/**
 * Wifi常用状态码
 */
public class WifiStateCode {
    /**
     * 更新未获取到任何免费wifi, 原因是无wifi或者全部不在{@link TMSDKWifiManager#setThresholds(java.util.HashMap, boolean)}
     * 范围内
     */
    public static final int UPDATE_HAS_FREE_NO_IN_THRESHOLD = 0;
    /**
     * 更新未获取到任何免费wifi, 原因是没Wifi权限
     */
    public static final int UPDATE_NO_PERMISSION = -3;
    /**
     * 更新失败
     */
    public static final int UPDATE_FAILED = -2;
    /**
     * 更新成功，但是无免费wifi
     */
    public static final int UPDATE_SUCCESS_NO_FREE = -1;

    /**
     * Connection results for onConnectionFinish; TMSDKWifiManager sends SUCCESS, CANCEL and
     * DISABLED itself and forwards failure reasons.
     */
    public static final int CONFIG_ERROR = -203;
    public static final int ROUTER_ABNORMAL = -204;
    public static final int ROUTER_OVERLOAD = -205;
    public static final int PASSWORD_ERROR = -206;
    public static final int TIME_OUT = -201;
    public static final int DISABLED = -202;
    public static final int INTERRUPT_BY_NEW_CONNECTION = -207;
    public static final int UNKNOWN_ERROR = -208;
    public static final int DISCONNECTED = -209;
    public static final int SUCCESS = -210;
    public static final int CANCEL = -211;

    public static final int UPDATE_NO_POSITION = -5;
    public static final int UPDATE_WIFI_OFF = -4;
    public static final int UPDATE_SCAN_FAIL = -6;
    public static final int UPDATE_SCAN_SUCCESS = -7;

}
