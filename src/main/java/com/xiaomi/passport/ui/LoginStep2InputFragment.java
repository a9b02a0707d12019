/*
 * The static factory packs the step-1 results into the arguments and keeps the success listener in
 * a field. On verify, the typed code and the trust choice join those arguments in a
 * Step2LoginRequest sent through MiPassportUIController.loginByStep2. A successful login is
 * written to AccountManager by addOrUpdateAccountManager. Only in that callback is the listener
 * given the user id and an auth token built from the service token and security value. Failures
 * are shown on the code field.
 */
package com.xiaomi.passport.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.xiaomi.accountsdk.account.data.EncryptedPassword;
import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.R;
import com.xiaomi.passport.account.AccountInfo;
import com.xiaomi.passport.api.model.LoginResult;
import com.xiaomi.passport.exception.VerificationRequiredException;
import com.xiaomi.passport.uicontroller.MiPassportLoginFuture;
import com.xiaomi.passport.uicontroller.MiPassportUIController;
import com.xiaomi.sdk.account.data.Step2LoginRequest;

import java.util.concurrent.ExecutionException;

/**
 * The second login step: the code sent to the user's phone, and whether to trust this device.
 */
public class LoginStep2InputFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "LoginStep2InputFragment";

    public interface OnLoginInterface {
        void onLoginSuccessByStep2(String userId, String authToken);
    }

    /**
     * Set only by the factory and not kept in the arguments. If the system recreates the fragment
     * from its arguments, this field is null and no success is reported.
     */
    private OnLoginInterface mOnLoginInterface;
    private EditText mVCodeView;
    private CheckBox mTrustDeviceView;
    private Button mVerifyButton;

    public static LoginStep2InputFragment getLoginStep2InputFragment(String userId, String serviceId, String sign,
            String qs, String callback, String step1Token, OnLoginInterface onLoginInterface, boolean onSetupGuide) {
        LoginStep2InputFragment fragment = new LoginStep2InputFragment();
        Bundle args = new Bundle();
        args.putString("extra_user_id", userId);
        args.putString("extra_service_id", serviceId);
        // sign, qs and callback travel together as one parcelable AccountInfo, which the request
        // later takes back unchanged.
        args.putParcelable("extra_meta_login_data", new AccountInfo(sign, qs, callback));
        args.putString("extra_step1_token", step1Token);
        args.putBoolean("extra_show_skip_login", onSetupGuide);
        fragment.setArguments(args);
        fragment.mOnLoginInterface = onLoginInterface;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passport_login_step2, container, false);
        mVCodeView = (EditText) view.findViewById(R.id.et_vcode);
        mTrustDeviceView = (CheckBox) view.findViewById(R.id.trust_device);
        mVerifyButton = (Button) view.findViewById(R.id.btn_verify);
        mVerifyButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String code = mVCodeView.getText().toString();
        // An empty code is rejected on the device with the wrong-code message, and no server call
        // is made.
        if (TextUtils.isEmpty(code)) {
            mVCodeView.setError(getString(R.string.passport_wrong_vcode));
            return;
        }
        final Bundle args = getArguments();
        final String userId = args.getString("extra_user_id");
        Step2LoginRequest request = new Step2LoginRequest(userId, args.getString("extra_step1_token"),
                (AccountInfo) args.getParcelable("extra_meta_login_data"), mTrustDeviceView.isChecked(), code,
                args.getString("extra_service_id"));
        // Disabled until the callback runs, so a second tap cannot start a parallel step-2 login.
        // It stays disabled if the fragment has left its activity by then.
        mVerifyButton.setEnabled(false);
        MiPassportUIController.get(getActivity()).loginByStep2(request,
                new MiPassportLoginFuture.PasswordLoginUICallback() {
                    @Override
                    protected void call(MiPassportLoginFuture.PasswordLoginFuture future) {
                        // The callback can arrive after the user has left; with no activity there
                        // is nothing to update or report.
                        if (getActivity() == null) {
                            return;
                        }
                        mVerifyButton.setEnabled(true);
                        try {
                            // get() returns the finished LoginResult, or throws an
                            // ExecutionException that wraps the failure.
                            onStep2Login(future.get());
                        } catch (InterruptedException e) {
                            Logger.error(TAG, "interrupted", e);
                        } catch (ExecutionException e) {
                            try {
                                // The catches below sort what interpretExecutionException throws.
                                // A VerificationRequiredException is shown as a wrong code;
                                // anything else is logged and shown as a server error. If it
                                // throws nothing, no message appears.
                                future.interpretExecutionException(e);
                            } catch (VerificationRequiredException vre) {
                                mVCodeView.setError(getString(R.string.passport_wrong_vcode));
                            } catch (Exception other) {
                                Logger.error(TAG, "step2 login failed", other);
                                mVCodeView.setError(getString(R.string.passport_error_server));
                            }
                        }
                    }
                });
    }

    private void onStep2Login(final LoginResult loginResult) {
        // The listener is called only from the callback of the AccountManager update, so it runs
        // after the account write has reported back.
        MiPassportUIController.get(getActivity()).addOrUpdateAccountManager(loginResult,
                new MiPassportLoginFuture.AddOrUpdateUICallback() {
                    @Override
                    protected void call(MiPassportLoginFuture.AddOrUpdateAccountFuture future) {
                        if (mOnLoginInterface != null) {
                            // The auth token is EncryptedPassword built from the service token and
                            // security value, the same form that NotificationActivity and
                            // QuickLoginFragment return.
                            mOnLoginInterface.onLoginSuccessByStep2(loginResult.getUserId(), EncryptedPassword
                                    .create(loginResult.getServiceToken(), loginResult.getSecurity()).build());
                        }
                    }
                });
    }
}
