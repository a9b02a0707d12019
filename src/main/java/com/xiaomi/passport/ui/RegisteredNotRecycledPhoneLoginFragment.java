/*
 * Login screen that fills the account field with the user id passed in its arguments under
 * "extra_user_id" and reports itself as a back-stack login fragment.
 */
package com.xiaomi.passport.ui;

import android.os.Bundle;
import android.view.View;

/**
 * The login into the account that already holds the phone number being registered.
 */
public class RegisteredNotRecycledPhoneLoginFragment extends LoginBaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String userId = getArguments() == null ? null : getArguments().getString("extra_user_id");
        if (userId != null) {
            mAccountNameView.setText(userId);
            // Puts the cursor after the prefilled id, so typing appends to it.
            mAccountNameView.setSelection(userId.length());
        }
    }

    @Override
    protected boolean isBackStackLoginFragment() {
        return true;
    }
}
