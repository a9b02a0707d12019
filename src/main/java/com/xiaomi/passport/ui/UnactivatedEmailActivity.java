/*
 * Shown after an email registration that is not yet activated: it shows the registered address
 * taken from SetupData's registration account and offers a button that sends the activation mail
 * again. The send runs on the shared passport executor, and its outcome replaces the prompt with
 * either a sent message naming the address or the network error text.
 */
package com.xiaomi.passport.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.R;
import com.xiaomi.passport.api.PassportApi;
import com.xiaomi.passport.data.RegAccountInfo;
import com.xiaomi.passport.data.SetupData;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

/**
 * After an email registration (action XIAOMI_ACCOUNT_UNACTIVATED): the account works once the link
 * in the activation mail is opened; the mail can be sent again.
 */
public class UnactivatedEmailActivity extends BaseActivity {
    private static final String TAG = "UnactivatedEmail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passport_unactivated_email);
        // Read once at creation; with no registration kept, the prompt shows an empty address and
        // the resend button does nothing.
        final RegAccountInfo account = SetupData.getRegAccount();
        final TextView promptView = (TextView) findViewById(R.id.unactivated_email_prompt);
        promptView.setText(getString(R.string.passport_unactivated_email_prompt,
                account == null ? "" : account.account));
        findViewById(R.id.btn_resend_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registration there is no user id or address to send the mail for.
                if (account == null) {
                    return;
                }
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            PassportApi.sendActivateEmail(account.userId, account.account);
                            return true;
                        } catch (Exception e) {
                            Logger.error(TAG, "send activate email failed", e);
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean sent) {
                        promptView.setText(sent ? getString(R.string.passport_activate_email_sent, account.account)
                                : getString(R.string.passport_error_network));
                    }
                }.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
            }
        });
    }
}
