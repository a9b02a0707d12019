// Stands in for the WiFi SDK's connection callback (served by no registry).
package tmsdk.bg.module.wificonnect;

import java.util.List;

public interface WifiConnectCallback {
    void onFreeWifiChecked(int code, List<AccessPoint> freeList);

    void onConnectFinished(int code, AccessPoint accessPoint);
}
