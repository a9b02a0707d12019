/*
 * The arguments give the service id, title, captcha URL and user id; without a user id, the name
 * of AccountHelper.getXiaomiAccount's account is used. The login button runs one LoginBaseTask at
 * a time. With no step-1 token it logs in by password, adding the captcha code when the captcha
 * area shows; once a step-1 token has arrived, it logs in by step 2 with the typed code.
 * processQuickLoginResult then either stores the tokens, answers the caller and finishes the
 * activity, or moves the screen to the captcha or step-2 stage, or marks a field with an error.
 */
package com.xiaomi.passport.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.EncryptedPassword;
import com.xiaomi.passport.R;
import com.xiaomi.passport.account.AccountInfo;
import com.xiaomi.passport.data.LoginResult;
import com.xiaomi.passport.exception.CaptchaRequiredException;
import com.xiaomi.passport.exception.ErrorResultException;
import com.xiaomi.passport.exception.PasswordRequiredException;
import com.xiaomi.passport.exception.ResponseException;
import com.xiaomi.passport.exception.UserNotFoundException;
import com.xiaomi.passport.exception.VerificationRequiredException;
import com.xiaomi.passport.http.AccessDeniedException;
import com.xiaomi.passport.http.ExpiredTokenException;
import com.xiaomi.passport.http.ServerException;
import com.xiaomi.passport.task.DownloadCaptchaTask;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.AuthenticatorUtil;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

import java.io.IOException;

/**
 * The password (then step-2 code) of the account already on the device: confirms it, or logs in
 * again when its pass token stopped working. Subclasses log in for other results.
 */
public class QuickLoginFragment extends BaseFragment implements View.OnClickListener {

    public interface OnQuickLoginInterface {
        void setDialogSize();

        boolean needIncompleteNotification();
    }

    protected TextView mForgetPwdView;
    protected EditText mPasswordView;
    protected EditText mVCodeView;
    protected String mCaptchaUrl;
    protected String mTitle;
    protected String mServiceId;
    /**
     * When non-null, the screen and the login button switch to step 2. In this class it is set
     * only from a result that carries a step-1 token.
     */
    protected String mStep1Token;
    protected AccountInfo mMetaLoginDataStep2;

    private OnQuickLoginInterface mOnQuickLoginInterface;
    private String mUserId;
    /**
     * Key of the captcha image loaded last; it is sent along with the typed captcha code.
     */
    private String mIck;
    private TextView mTitleView;
    private View mPasswordArea;
    private View mCaptchaArea;
    private ImageView mCaptchaImageView;
    private EditText mCaptchaCodeView;
    private View mStep2Area;
    private CheckBox mTrustDeviceView;
    /**
     * The running login, if any. A new login is refused until it is FINISHED, and onDestroy
     * cancels it.
     */
    private LoginBaseTask mTask;

    public void setOnQuickLoginInterface(OnQuickLoginInterface onQuickLoginInterface) {
        mOnQuickLoginInterface = onQuickLoginInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mServiceId = args.getString("service_id");
            mTitle = args.getString("title");
            mCaptchaUrl = args.getString("captcha_url");
            mUserId = args.getString("userId");
        }
        // Also runs when the arguments had no "userId". With no account on the device the id stays
        // null, and the user id text shows empty.
        if (mUserId == null) {
            Account account = AccountHelper.getXiaomiAccount(getActivity());
            mUserId = account == null ? null : account.name;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passport_quick_login, container, false);
        mTitleView = (TextView) view.findViewById(R.id.quick_login_title);
        ((TextView) view.findViewById(R.id.quick_login_user_id)).setText(mUserId);
        mPasswordArea = view.findViewById(R.id.password_area);
        mPasswordView = (EditText) view.findViewById(R.id.et_account_password);
        mForgetPwdView = (TextView) view.findViewById(R.id.forgot_pwd);
        mForgetPwdView.setOnClickListener(this);
        mCaptchaArea = view.findViewById(R.id.et_captcha_area);
        mCaptchaImageView = (ImageView) view.findViewById(R.id.et_captcha_image);
        mCaptchaImageView.setOnClickListener(this);
        mCaptchaCodeView = (EditText) view.findViewById(R.id.et_captcha_code);
        mStep2Area = view.findViewById(R.id.step2_area);
        mVCodeView = (EditText) view.findViewById(R.id.et_vcode);
        mTrustDeviceView = (CheckBox) view.findViewById(R.id.trust_device);
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets the host resize its dialog once the views exist.
        if (mOnQuickLoginInterface != null) {
            mOnQuickLoginInterface.setDialogSize();
        }
        // A non-empty captcha URL from the arguments shows the captcha area at once; otherwise the
        // area is hidden.
        applyCaptchaUrl(mCaptchaUrl);
        switchStage();
    }

    @Override
    public void onDestroy() {
        if (mTask != null) {
            // cancel(true) may interrupt the background login, and AsyncTask then skips
            // onPostExecute for it.
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == mForgetPwdView) {
            GetBackPasswordExecutor.execute(getActivity());
        } else if (v == mCaptchaImageView) {
            applyCaptchaUrl(mCaptchaUrl);
        } else if (mStep1Token != null) {
            loginByStep2(mUserId, mVCodeView.getText().toString(), mTrustDeviceView.isChecked(), mServiceId);
        } else if (TextUtils.isEmpty(mPasswordView.getText())) {
            mPasswordView.setError(getString(R.string.passport_error_empty_pwd));
        } else {
            // The captcha code is sent only while the captcha area is visible; otherwise the code
            // is null, while mIck is passed as it stands.
            String captCode = mCaptchaArea.getVisibility() == View.VISIBLE ? mCaptchaCodeView.getText().toString()
                    : null;
            loginByPassword(mUserId, mPasswordView.getText().toString(), captCode, mIck, mServiceId);
        }
    }

    /**
     * Shows the password stage, or the step-2 stage once a step-1 token is known.
     */
    protected void switchStage() {
        // Example: after a result with a step-1 token, the password area hides and the step-2 area
        // shows. An empty title leaves the layout's text in place.
        boolean step2 = mStep1Token != null;
        mPasswordArea.setVisibility(step2 ? View.GONE : View.VISIBLE);
        mStep2Area.setVisibility(step2 ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(mTitle)) {
            mTitleView.setText(mTitle);
        }
    }

    protected void applyCaptchaUrl(String captchaUrl) {
        // The typed code is cleared on every call, even when the URL is empty and the area gets
        // hidden.
        mCaptchaCodeView.setText(null);
        if (TextUtils.isEmpty(captchaUrl)) {
            mCaptchaArea.setVisibility(View.GONE);
            return;
        }
        // Kept so that tapping the image reloads the same URL for a fresh picture.
        mCaptchaUrl = captchaUrl;
        mCaptchaArea.setVisibility(View.VISIBLE);
        new DownloadCaptchaTask.Builder().setCaptchaUrlPath(captchaUrl)
                .setOnPostExecuteRunnable(new DownloadCaptchaTask.OnPostExecuteRunnable() {
                    @Override
                    public void run(Pair<Bitmap, String> result) {
                        if (result != null) {
                            // When the download returns a null result, the old image and ick stay.
                            mCaptchaImageView.setImageBitmap(result.first);
                            mIck = result.second;
                        }
                    }
                }).build().executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    /**
     * Logs the account in again; the new tokens go to AccountManager and to the waiting caller.
     */
    protected void loginByPassword(String userId, final String password, final String captCode, final String ick,
                                   String serviceId) {
        // A tap while the previous task has not FINISHED is ignored, so only one login is in
        // flight.
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        mTask = new LoginBaseTask(getActivity(), userId, serviceId) {
            @Override
            protected com.xiaomi.passport.api.model.LoginResult getAccountInfo() throws IOException,
                    CaptchaRequiredException, UserNotFoundException, ServerException, AccessDeniedException,
                    ExpiredTokenException, PasswordRequiredException, VerificationRequiredException,
                    ErrorResultException, ResponseException {
                // Reads mUserId and mServiceId from the fragment; only the password, captCode and
                // ick come from this call's arguments.
                return AccountHelper.getServiceTokenByPassword(mUserId, password, captCode, ick, mServiceId, true);
            }

            @Override
            protected void processLoginBaseResult(LoginResult result) {
                processQuickLoginResult(result);
            }
        };
        mTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    protected void loginByStep2(String userId, final String code, final boolean trustDevice, String serviceId) {
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        mTask = new LoginBaseTask(getActivity(), userId, serviceId) {
            @Override
            protected com.xiaomi.passport.api.model.LoginResult getAccountInfo() throws IOException,
                    CaptchaRequiredException, UserNotFoundException, ServerException, AccessDeniedException,
                    ExpiredTokenException, PasswordRequiredException, VerificationRequiredException,
                    ErrorResultException, ResponseException {
                // Step 2 sends the token and meta data saved from the step-1 result, together with
                // the typed code and the trust choice.
                return AccountHelper.getServiceTokenByStep2(mUserId, mStep1Token, mMetaLoginDataStep2, trustDevice,
                        code, mServiceId);
            }

            @Override
            protected void processLoginBaseResult(LoginResult result) {
                processQuickLoginResult(result);
            }
        };
        mTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    private void processQuickLoginResult(LoginResult result) {
        // Non-null account info means success; otherwise the error code decides the next state of
        // the screen.
        com.xiaomi.passport.api.model.LoginResult token = result.getAccountInfo();
        if (token != null) {
            AccountHelper.addOrUpdateAccountManager(getActivity(), token);
            Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, token.getUserId());
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.xiaomi");
            bundle.putString(AccountManager.KEY_AUTHTOKEN,
                    EncryptedPassword.create(token.getServiceToken(), token.getSecurity()).build());
            // AccountManager is updated first. The caller then gets the name, the type, the auth
            // token in EncryptedPassword form and a true boolean result.
            bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            handleResponseIfNeeded(bundle);
            // Finishing ends whichever activity hosts this fragment.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return;
        }
        switch (result.getError()) {
            case 5:
                // Error 5 loads the captcha URL that the result carries: the area shows a new
                // image and an empty code field.
                applyCaptchaUrl(result.getCaptchaUrl());
                break;
            case 6:
                // Error 6 without a step-1 token is shown as a wrong step-2 code. With a token,
                // the token and meta data are saved and the screen switches to the step-2 area.
                if (result.getStep1Token() == null) {
                    mVCodeView.setError(getString(R.string.passport_wrong_vcode));
                } else {
                    mStep1Token = result.getStep1Token();
                    mMetaLoginDataStep2 = result.getMetaLoginDataStep2();
                    switchStage();
                }
                break;
            case 1:
                // Errors 1 and 2 mark the password field with the bad-authentication and network
                // messages; any other code gets the server message.
                mPasswordView.setError(getString(R.string.passport_bad_authentication));
                break;
            case 2:
                mPasswordView.setError(getString(R.string.passport_error_network));
                break;
            default:
                mPasswordView.setError(getString(R.string.passport_error_server));
                break;
        }
    }

    /**
     * Answers the AccountManager caller that opened this screen; null means cancelled.
     */
    protected void handleResponseIfNeeded(Bundle result) {
        // Example: a null result sends the bundle built for RESULT_CANCELED with no user id or
        // token. With no arguments, the response passed on is null.
        AuthenticatorUtil.handleAccountAuthenticatorResponse(
                getArguments() == null ? null : getArguments().getParcelable("accountAuthenticatorResponse"),
                result != null ? result : AccountHelper.getAccountAuthenticatorResponseResult(
                        Activity.RESULT_CANCELED, null, null));
    }
}
