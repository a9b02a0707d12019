package tmsdk.bg.module.wificonnect;

import java.util.List;

/*
 * Stands in for the WiFi SDK's connection callback (tmsdk.bg.module.wificonnect.WifiConnectCallback,
 * served by no registry).
 */
public interface WifiConnectCallback {
    void onFreeWifiChecked(int code, List<AccessPoint> freeList);

    void onConnectFinished(int code, AccessPoint accessPoint);
}
