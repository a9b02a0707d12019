/*
 * Hosts the STS-URL login fragment as the activity's whole content and serves as its
 * QuickLoginFragment callback. onCreate sets the application context first, then adds the fragment
 * once, giving it the launching intent's extras as its arguments.
 */
package com.xiaomi.passport.LocalFeatures;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.xiaomi.passport.api.AppContextHolder;
import com.xiaomi.passport.ui.QuickLoginFragment;

public class GetStsUrlActivity extends Activity implements QuickLoginFragment.OnQuickLoginInterface {
    private static final String TAG_GET_STS_URL = "sts_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //init context
        AppContextHolder.setApplicationContext(getApplication());
        FragmentManager fm = getFragmentManager();
        // Looking the fragment up by tag means a fragment the FragmentManager restored after
        // recreation is reused, so a second copy is not stacked on top.
        GetStsUrlFragment f = (GetStsUrlFragment) fm.findFragmentByTag(TAG_GET_STS_URL);
        if (f == null) {
            f = new GetStsUrlFragment();
            f.setArguments(getIntent().getExtras());
            f.setOnQuickLoginInterface(this);

            fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(android.R.id.content, f, TAG_GET_STS_URL).commit();
        }

    }

    @Override
    public void setDialogSize() {
        // Anchors the window to the bottom edge and stretches it to full screen width.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    @Override
    public boolean needIncompleteNotification() {
        return false;
    }
}
