package calvilia;

import com.raltara.ui.TMSDKWifiManager;

import java.util.HashMap;
import java.util.List;

import tmsdk.bg.module.wificonnect.AccessPoint;

/**
 * Thresholds set through TMSDKWifiManager.setThresholds: key 0 (signal strength) bounds the
 * level in dBm, [lower, upper]. Keys 1 (success rate) and 2 (latency) are kept, but a scan
 * carries no such value to compare. With no thresholds every network passes.
 */
public class WifiFilter {
  private static volatile HashMap<Integer, Double[]> thresholds = new HashMap<Integer, Double[]>();

  public static void setThresholds(HashMap<Integer, Double[]> map) {
    // Copies the map, so later changes by the caller do not reach the filter; readers see either
    // the old map or the new one whole.
    thresholds = new HashMap<Integer, Double[]>(map);
  }

  public static boolean accept(AccessPointInfo info) {
    return info != null && inRange(info.level);
  }

  /** Removes the networks outside the thresholds from the list itself and returns the list. */
  public static List<AccessPoint> filter(List<AccessPoint> list) {
    // Removes from the caller's list itself, so that list must support removal.
    list.removeIf(ap -> !inRange(ap.level));
    return list;
  }

  private static boolean inRange(int level) {
    Double[] range = thresholds.get(TMSDKWifiManager.FILTER_SIGNAL_STRENGTH);
    // Both bounds are inclusive: [-80, -40] keeps -80 and -40 and drops -81. A missing range or
    // one with fewer than two values lets every level pass.
    return range == null || range.length < 2 || (level >= range[0] && level <= range[1]);
  }
}
