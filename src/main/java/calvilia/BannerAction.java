package calvilia;

import android.content.Context;
import android.content.Intent;

import com.raltara.ui.ExternalInterface;
import com.raltara.ui.TMSDKWifiManager;

/**
 * The banner's button: by AppInstallState, get the Wi-Fi manager app (through the host's
 * ExternalInterface) or open it, and report the matching event.
 */
public class BannerAction {
  private final Context mContext;

  public BannerAction(Context context) {
    mContext = context;
  }

  /** source: where the action comes from (0 = the banner), logged. */
  public void execute(int source) {
    WifiLog.debug("banner action from " + source);
    run(mContext, TMSDKWifiManager.EventType.BANNER_DOWNLOAD, TMSDKWifiManager.EventType.BANNER_INSTALL,
        TMSDKWifiManager.EventType.BANNER_OPEN);
  }

  /**
   * The default holds one "main title;sub title;button" group per install state, joined by "|";
   * the group of the current state is returned as 3 strings.
   */
  public static String[] loadContents(String defaultContent) {
    // "|" is a regex metacharacter in split, so it is escaped. With "A;B;C|D;E;F" and state 2
    // there are only 2 groups, so group 0 gives {"A", "B", "C"}.
    String[] groups = defaultContent.split("\\|");
    int state = AppInstallState.getState();
    return groups[state < groups.length ? state : 0].split(";");
  }

  /** Shared with SpeedTestTask: download (and install) go through the host, open starts the app. */
  static void run(Context context, TMSDKWifiManager.EventType download,
      TMSDKWifiManager.EventType install, TMSDKWifiManager.EventType open) {
    int state = AppInstallState.getState();
    if (state == 2) {
      // getLaunchIntentForPackage returns null when the package has no launcher activity; then
      // nothing starts, but the open event is still reported.
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(AppInstallState.PACKAGE);
      if (intent != null) {
        // The context need not be an Activity, so the start needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
      TMSDKWifiManager.getInstance().setReportEvent(open);
    } else {
      ExternalInterface external = TMSDKWifiManager.getExternalInterface();
      if (external != null) external.startExternalActivity();
      // getState only returns 0 or 2, so the download event is the one reported here.
      TMSDKWifiManager.getInstance().setReportEvent(state == 1 ? install : download);
    }
  }
}
