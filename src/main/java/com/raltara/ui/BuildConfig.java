package com.raltara.ui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.raltara.ui";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "xiaomi";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "2.0";
    public static final boolean BANNER_IN_LIST = true;
    public static final boolean ALLOW_ALWAYS_HIDE_BANNER = false;
    public static final boolean HIDE_BANNER_WHEN_HAS_WIFI_MANAGER = true;
    public static final boolean CHANGE_STATUS_BAR = true;
    public static final int DIALOG_STYLE = 1;
    public static final boolean PADDING_BETWEEN_VIEW = true;
    public static final boolean HAS_PINNED_HEADER = false;
    public static final boolean NEED_ROACH = true;
    public static final boolean ALLOW_CUSTOM_URL = false;
    public static final boolean DOWNLOAD_QUIELTY = false;
    public static final String CUSTOM_DOWNLOAD_URL = null;
}
