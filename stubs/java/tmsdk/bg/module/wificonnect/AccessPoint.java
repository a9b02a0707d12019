package tmsdk.bg.module.wificonnect;

/*
 * Stands in for the WiFi SDK's access point (tmsdk.bg.module.wificonnect.AccessPoint, served by no
 * registry): one network of a scan.
 */
public class AccessPoint {
    public String ssid;
    public String capabilities;
    public int level;
}
