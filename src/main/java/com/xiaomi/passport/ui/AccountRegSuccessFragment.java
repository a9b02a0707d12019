/*
 * Shows the registered account name from the "account" argument and, when the login button is
 * tapped, passes that name, the "password" argument and the caller's package to
 * AccountHelper.navigateToAutoLogin, then finishes the hosting activity.
 */
package com.xiaomi.passport.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.passport.R;
import com.xiaomi.passport.utils.AccountHelper;

/**
 * Tells the user the new account exists and logs in with it.
 */
public class AccountRegSuccessFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passport_reg_success, container, false);
        // Kept final so the click listener later reads the same arguments bundle that filled the
        // text; it must carry "account" and "password".
        final Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.reg_success_account))
                .setText(getString(R.string.passport_reg_success_account, args.getString("account")));
        view.findViewById(R.id.btn_login_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountHelper.navigateToAutoLogin(getActivity(), args.getString("account"),
                        args.getString("password"), getCallerPackageName());
                // The activity finishes right after the auto-login starts, so back does not return
                // to this screen.
                getActivity().finish();
            }
        });
        return view;
    }
}
