package com.xiaomi.mimobile.noti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.raltara.ui.WifiSDKUIActivity;

/**
 * The way to the WiFi screen: asks for the user's consent first (WelcomeFragment, which starts
 * this activity again once it is given), then sets up the WiFi SDK's host side and opens the
 * screen.
 */
public class WrapperActivity extends Activity {
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, WrapperActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!UserPreferenceManager.isPrivacyAccepted(this)) {
            FrameLayout container = new FrameLayout(this);
            // A fragment needs a container id, and a generated one avoids a layout file.
            container.setId(View.generateViewId());
            setContentView(container);
            // After a recreation the fragment manager restores WelcomeFragment, so adding it again
            // would duplicate it.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction()
                        .add(container.getId(), WelcomeFragment.newInstance(null)).commit();
            }
            return;
        }
        // The listeners and updates start only once consent has been given.
        CommonUtil.registerWifiListeners(this);
        CommonUtil.startWifiUpdate(getApplicationContext());
        startActivity(new Intent(this, WifiSDKUIActivity.class));
        // Finishes so that going back from the WiFi screen does not return here.
        finish();
    }
}
