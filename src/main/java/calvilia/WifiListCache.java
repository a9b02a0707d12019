package calvilia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tmsdk.bg.module.wificonnect.AccessPoint;

/**
 * The networks of the last scan and of the last free check. updateList tells them apart by what
 * it is given: a non-empty list of raw scan items (ScanWifiItem) is a scan; any other list is the
 * free check's result (the free networks), which also empties the other list.
 */
public class WifiListCache {
  /**
   * Copy-on-write lists let readers iterate while an update clears and refills them.
   */
  private static final List<AccessPoint> scanList = new CopyOnWriteArrayList<AccessPoint>();
  private static final List<AccessPoint> resultList = new CopyOnWriteArrayList<AccessPoint>();
  private static final List<AccessPoint> otherList = new CopyOnWriteArrayList<AccessPoint>();
  private static volatile boolean hasResult = false;
  /** Free checks since the cache was last cleared; the first three are reported. */
  private static volatile int resultCount = 0;

  public static synchronized void updateList(List<AccessPoint> list) {
    // An empty list takes the else branch, so an empty scan empties the free results instead of
    // the scan list and counts as a free check.
    if (!list.isEmpty() && list.get(0) instanceof ScanWifiItem) {
      scanList.clear();
      scanList.addAll(list);
    } else {
      resultList.clear();
      resultList.addAll(list);
      // The other list is emptied on every free check.
      otherList.clear();
      hasResult = true;
      // Only free-check results are counted, never scans.
      resultCount++;
    }
  }

  /** The number of free networks of the last free check (0 before any). */
  public static int getWifiCount() {
    return resultList.size();
  }

  public static boolean hasResult() {
    return hasResult;
  }

  public static List<AccessPoint> getResultList() {
    // These are the live lists, not copies; callers see later updates and can change them.
    return resultList;
  }

  public static List<AccessPoint> getScanList() {
    return scanList;
  }

  public static List<AccessPoint> getOtherList() {
    return otherList;
  }

  public static synchronized void clear() {
    scanList.clear();
    resultList.clear();
    otherList.clear();
    hasResult = false;
    resultCount = 0;
  }

  /** True for the first free check since the cache was cleared. */
  public static boolean shouldReportFound() {
    // Only an exact count matches, so after the third check nothing is reported again until clear.
    return resultCount == 1;
  }

  public static boolean shouldReportSecondary() {
    return resultCount == 2;
  }

  public static boolean shouldReportTertiary() {
    return resultCount == 3;
  }
}
