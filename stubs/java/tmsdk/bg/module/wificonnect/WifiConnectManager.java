// Stands in for the WiFi SDK's connection manager (served by no registry). It works on Android's
// WifiManager: the open networks of a scan are the free WiFi, and connect adds and enables a
// network, then checks it after the time-out.
package tmsdk.bg.module.wificonnect;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tmsdk.commonWifi.TMSDKContext;

public class WifiConnectManager {
    /** onConnectFinished codes: not connected by the time-out, network not accepted, connected. */
    public static final int ERROR_TIMEOUT = -10101;
    public static final int ERROR_CONFIG = -10102;
    public static final int CONNECTED = -10105;

    private WifiConnectCallback callback;
    private int timeout = 30000;
    private Handler handler;
    private AccessPoint pending;

    private final Runnable timeoutCheck = new Runnable() {
        @Override
        public void run() {
            AccessPoint accessPoint = pending;
            pending = null;
            if (accessPoint == null || callback == null) return;
            WifiInfo info = wifiManager().getConnectionInfo();
            boolean connected = info != null && ("\"" + accessPoint.ssid + "\"").equals(info.getSSID())
                    && info.getSupplicantState() == SupplicantState.COMPLETED;
            callback.onConnectFinished(connected ? CONNECTED : ERROR_TIMEOUT, accessPoint);
        }
    };

    public void setCallback(WifiConnectCallback callback) {
        this.callback = callback;
    }

    public void setTimeout(int timeoutMs) {
        timeout = timeoutMs;
    }

    /** 0: the callback gets the open networks (one per SSID, the strongest); else none follows. */
    public int checkFreeWifi(List<AccessPoint> accessPoints) {
        WifiManager wifiManager = wifiManager();
        if (callback == null || wifiManager == null || !wifiManager.isWifiEnabled()) return -1;
        Map<String, AccessPoint> free = new LinkedHashMap<>();
        for (AccessPoint ap : accessPoints) {
            if (ap.ssid == null || ap.ssid.isEmpty() || !isOpen(ap.capabilities)) continue;
            AccessPoint known = free.get(ap.ssid);
            if (known != null && known.level >= ap.level) continue;
            AccessPoint copy = new AccessPoint();
            copy.ssid = ap.ssid;
            copy.capabilities = ap.capabilities;
            copy.level = ap.level;
            free.put(ap.ssid, copy);
        }
        callback.onFreeWifiChecked(0, new ArrayList<>(free.values()));
        return 0;
    }

    /** The caller passes no password (an open network of the free check). */
    public int connect(AccessPoint accessPoint, String password) {
        WifiManager wifiManager = wifiManager();
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + accessPoint.ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int networkId = wifiManager.addNetwork(config);
        if (networkId < 0 || !wifiManager.enableNetwork(networkId, true)) {
            if (callback != null) callback.onConnectFinished(ERROR_CONFIG, accessPoint);
            return ERROR_CONFIG;
        }
        wifiManager.reconnect();
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacks(timeoutCheck);
        pending = accessPoint;
        handler.postDelayed(timeoutCheck, timeout);
        return 0;
    }

    public void disconnect() {
        if (handler != null) handler.removeCallbacks(timeoutCheck);
        pending = null;
        WifiManager wifiManager = wifiManager();
        if (wifiManager != null) wifiManager.disconnect();
    }

    private static boolean isOpen(String capabilities) {
        return capabilities == null || !capabilities.matches(".*(WEP|WPA|PSK|EAP|SAE|OWE).*");
    }

    private static WifiManager wifiManager() {
        Context context = TMSDKContext.getApplicaionContext();
        return context == null ? null : (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
}
