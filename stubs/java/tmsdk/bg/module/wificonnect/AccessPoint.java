package tmsdk.bg.module.wificonnect;

/*
 * Stands in for the WiFi SDK's access point (tmsdk.bg.module.wificonnect.AccessPoint, served by no
 * registry): one network of a scan; free marks the ones the free check returns.
 */
public class AccessPoint {
    public String ssid;
    public String bssid;
    public String capabilities;
    public int level;
    public int frequency;
    public boolean free;
}
