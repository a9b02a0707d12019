/*
 * Keeps a device's model, fixed at construction, with an image URL, model name and device name
 * that are filled in later through setters.
 */
package com.xiaomi.passport.api.model;

public class DeviceModelInfo {
    public final String model;
    private String fullImageUrl;
    private String modelName;
    private String deviceName;

    public DeviceModelInfo(String model) {
        this.model = model;
    }

    public void setFullImageUrl(String fullImageUrl) {
        this.fullImageUrl = fullImageUrl;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
