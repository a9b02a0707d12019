/*
 * Shows the scan-code login screen: after a passing launch check it adds a ScanCodeLoginFragment
 * built from the intent's extras to the content view, and otherwise finishes at once.
 */
package com.xiaomi.passport.ui;

import android.os.Bundle;

import com.xiaomi.sdk.support.LaunchChecker;
import com.xiaomi.passport.utils.FriendlyFragmentUtils;

public class LoginQRCodeScanResultActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!new LaunchChecker().check(this)) {
            finish();
        } else {
            ScanCodeLoginFragment fragment = new ScanCodeLoginFragment();
            fragment.setArguments(getIntent().getExtras());
            FriendlyFragmentUtils.addFragment(getFragmentManager(), android.R.id.content, fragment);
        }
    }
}
