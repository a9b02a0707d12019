package calvilia;

import android.content.Context;

import com.raltara.ui.TMSDKWifiManager;
import com.raltara.ui.view.dialog.DialogFactory;
import com.raltara.ui.view.dialog.IDialog;

/**
 * The speed test runs in the Wi-Fi manager app: the speed dialog tells where it stands and its
 * button gets or opens the app.
 */
public class SpeedTestTask {
  public void start() {
    DialogFactory.startDialog(DialogFactory.TYPE_SPEED, new IDialog() {
      @Override
      public void onPositive(Object[] param) {
        // param[0] is cast to the Context to start from; the speed events are reported in place of
        // the banner ones.
        BannerAction.run((Context) param[0], TMSDKWifiManager.EventType.SPEED_DOWNLOAD,
            TMSDKWifiManager.EventType.SPEED_INSTALL, TMSDKWifiManager.EventType.SPEED_OPEN);
      }

      @Override
      public void onNagtive(Object[] param) {
      }
    }, null);
  }
}
