// Stands in for the WiFi SDK's access point (served by no registry): one network of a scan.
package tmsdk.bg.module.wificonnect;

public class AccessPoint {
    public String ssid;
    public String capabilities;
    public int level;
}
