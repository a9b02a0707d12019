/*
 * Runs BaseActivity's setup, then on first creation adds a QuickLoginFragment to the content view
 * with the intent extras as its arguments.
 */
package com.xiaomi.passport.ui;

import android.os.Bundle;

import com.xiaomi.passport.utils.FriendlyFragmentUtils;

/**
 * Hosts the password screen of the existing account (AuthenticatorUtil.newQuickLoginIntent).
 */
public class QuickLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, because the fragment manager restores the fragment that was
        // already added.
        if (savedInstanceState == null) {
            QuickLoginFragment fragment = new QuickLoginFragment();
            fragment.setArguments(getIntent().getExtras());
            FriendlyFragmentUtils.addFragment(getFragmentManager(), android.R.id.content, fragment);
        }
    }
}
