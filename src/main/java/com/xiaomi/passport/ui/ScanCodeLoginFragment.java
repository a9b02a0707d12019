/*
 * Approves a login requested through a scanned code: the code's url arrives in the arguments under
 * "scan_code_url", and confirming opens that url with the pass token of the device's first account
 * of the type AccountHelper handles. onCreateView disables confirm when no such account exists.
 * onClick checks the url and the stored password, then runs the request on the shared passport
 * executor with the button disabled. The activity finishes with RESULT_OK on success or
 * RESULT_CANCELED on cancel; a failure re-enables confirm and shows an error prompt.
 */
package com.xiaomi.passport.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.EncryptedPassword;
import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.R;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

/**
 * Confirms a login shown as a QR code on another device: the scanned login page is opened with
 * this device's account (its pass token), which signs the other device in.
 */
public class ScanCodeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ScanCodeLoginFragment";

    private TextView mPromptView;
    private Button mConfirmButton;
    private Button mCancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passport_scan_code_login, container, false);
        mPromptView = (TextView) view.findViewById(R.id.scan_code_login_prompt);
        mConfirmButton = (Button) view.findViewById(R.id.btn_confirm_login);
        mCancelButton = (Button) view.findViewById(R.id.btn_cancel_login);
        mConfirmButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        // Checked once, when the view is built; onClick looks the account up again because it may
        // change before the tap.
        Account account = AccountHelper.getXiaomiAccount(getActivity());
        if (account == null) {
            mPromptView.setText(R.string.passport_scan_code_no_account);
            mConfirmButton.setEnabled(false);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any other view reaching here is the confirm button, as only these two carry this
        // listener.
        if (v == mCancelButton) {
            finishOnResult(Activity.RESULT_CANCELED);
            return;
        }
        final String url = getArguments() == null ? null : getArguments().getString("scan_code_url");
        final Account account = AccountHelper.getXiaomiAccount(getActivity());
        // The account's password holds the value written by
        // AccountHelper.addOrUpdateAccountManager; parsing it recovers the pass token.
        EncryptedPassword password = account == null ? null
                : EncryptedPassword.parse(AccountManager.get(getActivity()).getPassword(account));
        // A url that fails AccountHelper.isTrustedWebSsoUrl, a missing account or a password that
        // does not parse all end here with the invalid prompt, and no request is sent.
        if (!AccountHelper.isTrustedWebSsoUrl(url) || password == null) {
            mPromptView.setText(R.string.passport_scan_code_invalid);
            return;
        }
        final String passToken = password.passToken;
        // Stays disabled until the request ends, so repeated taps do not start parallel logins.
        mConfirmButton.setEnabled(false);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Success means any non-null result for the url, with a null service id
                    // passed; a null result or any exception counts as failure.
                    return AccountHelper.getServiceTokenByPassToken(account.name, passToken, null, url) != null;
                } catch (Exception e) {
                    Logger.error(TAG, "scan code login failed", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The fragment may have been detached while the request ran, leaving no activity
                // to finish and no screen to update.
                if (getActivity() == null) {
                    return;
                }
                if (success) {
                    finishOnResult(Activity.RESULT_OK);
                } else {
                    mConfirmButton.setEnabled(true);
                    mPromptView.setText(R.string.passport_scan_code_failed);
                }
            }
        }.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }
}
