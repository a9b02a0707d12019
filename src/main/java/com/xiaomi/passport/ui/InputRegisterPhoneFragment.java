/*
 * Both buttons share one click handler, which first requires a non-empty phone number. The
 * send-ticket button runs an AsyncTask on the passport executor that asks the server to send a
 * ticket to the number, passing a hashed device id. The next button records a statistics event and
 * hands the phone and the typed ticket to VerifyRegisterPhoneTask, which carries on from there.
 */
package com.xiaomi.passport.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.R;
import com.xiaomi.passport.api.PassportApi;
import com.xiaomi.passport.task.VerifyRegisterPhoneTask;
import com.xiaomi.passport.utils.HashedDeviceIdUtil;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

/**
 * Registration with a phone number and the code the server sends to it by SMS; the server's
 * answer on the number leads to the password, recycle or login screen.
 */
public class InputRegisterPhoneFragment extends BaseFragment implements View.OnClickListener {
    private EditText mPhoneView;
    private static final String TAG = "InputRegisterPhone";

    private EditText mTicketView;
    private View mSendTicketView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passport_input_reg_phone, container, false);
        mPhoneView = (EditText) view.findViewById(R.id.et_phone);
        mTicketView = (EditText) view.findViewById(R.id.et_ticket);
        mSendTicketView = view.findViewById(R.id.btn_send_ticket);
        mSendTicketView.setOnClickListener(this);
        view.findViewById(R.id.btn_phone_next).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        final String phone = mPhoneView.getText().toString();
        // An empty number stops both buttons, so neither the send request nor the verify request
        // is made.
        if (TextUtils.isEmpty(phone)) {
            mPhoneView.setError(getString(R.string.passport_error_phone_error));
            return;
        }
        if (v == mSendTicketView) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // Any exception, network or server, is logged and turned into false, so
                        // the UI handles a single failure outcome.
                        PassportApi.sendPhoneRegisterTicket(phone, new HashedDeviceIdUtil().getHashedDeviceIdNoThrow(),
                                null, null);
                        return true;
                    } catch (Exception e) {
                        Logger.error(TAG, "send register ticket failed", e);
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean sent) {
                    // getString needs the fragment to be attached, so the error is shown only
                    // while an activity is still there. A successful send changes nothing on
                    // screen.
                    if (getActivity() != null && !sent) {
                        mTicketView.setError(getString(R.string.passport_error_network));
                    }
                }
            }.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
            return;
        }
        // Recorded before the request, so the event counts even when verification later fails. The
        // ticket field is not checked here; an empty ticket is passed on as typed.
        statPhoneRegisterCountEvent("click_downLink_next_btn", false);
        new VerifyRegisterPhoneTask.Builder(getActivity(), false, mOnSetupGuide, getCallerPackageName())
                .setRegPhoneNum(phone).setPhoneTicket(mTicketView.getText().toString()).build()
                .executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }
}
