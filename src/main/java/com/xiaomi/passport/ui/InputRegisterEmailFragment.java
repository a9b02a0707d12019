/*
 * Collects an email and a password, checks them locally, and registers a new account on a
 * background task. A tap on the confirm button calls onEmailRegister, which validates the input
 * and calls asyncRegByEmail. That method builds a RegisterRelatedTask: its worker checks that the
 * email is free and registers it, and the returned code picks one of the success, captcha or
 * duplicate-email callbacks. The CaptchaDialogController, created in onActivityCreated, supplies
 * the ick and the captcha code. When a captcha is needed, the controller fetches a new one, and
 * tryCaptcha starts the same path again. A taken email opens a dialog that offers login or
 * password recovery.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.xiaomi.passport.api.PassportApi;
import com.xiaomi.passport.exception.CaptchaRequiredException;
import com.xiaomi.passport.http.ServerException;
import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.R;
import com.xiaomi.passport.data.RegAccountInfo;
import com.xiaomi.passport.data.SetupData;
import com.xiaomi.passport.task.RegisterRelatedTask;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.PassportStatHelper;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.widget.AlertDialog;

import java.io.IOException;

/**
 * 输入注册邮箱的视图界面
 */
public class InputRegisterEmailFragment extends BaseFragment implements View.OnClickListener,
        CaptchaDialogController.CaptchaInterface {

    private static final String TAG = "InputRegisterEmailFragm";
    private PassportGroupEditText mEmailView;
    private PassportGroupEditText mPasswordView;
    private boolean mShowPassword;
    private ImageView mShowPwdImageView;
    private Button mConfirmBtn;
    private CaptchaDialogController mCaptchaDialogController;
    /**
     * Holds the latest registration task. A new submission cancels the previous task, and
     * onDestroy cancels the current one, so a stale task's callbacks do not act on this fragment.
     */
    private RegisterRelatedTask mRegByEmailTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreateView because it needs the attached activity. Until
        // this runs, the field is null, and every captcha or submit path dereferences it.
        mCaptchaDialogController = new CaptchaDialogController(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mOnSetupGuide comes from BaseFragment and picks the setup-wizard layout or the normal
        // one. Both layouts must provide every view id looked up below.
        View v = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_input_reg_email : R.layout.passport_input_reg_email,
                container, false);
        mEmailView = (PassportGroupEditText) v.findViewById(R.id.email);
        mEmailView.setStyle(PassportGroupEditText.Style.FirstItem);
        mEmailView.requestFocus();

        mConfirmBtn = (Button) v.findViewById(R.id.btn_password_confirm);

        mPasswordView = (PassportGroupEditText) v.findViewById(R.id.et_account_password);
        mPasswordView.setStyle(PassportGroupEditText.Style.LastItem);
        mShowPwdImageView = (ImageView) v.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        // Starts every new view with the password masked, whatever state an earlier view had.
        mShowPassword = false;
        updateShowPasswordState();
        return v;
    }

    @Override
    public void onClick(View view) {
        if (view == mShowPwdImageView) {
            mShowPassword = !mShowPassword;
            updateShowPasswordState();
        } else if (view == mConfirmBtn) {
            // The click is counted before validation, so taps with invalid input are counted too.
            statEmailRegisterCountEvent("click_email_reg_btn");

            onEmailRegister();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts focus and the soft keyboard on the first field still to fill: the email field while
        // it is empty, otherwise the password field.
        if (TextUtils.isEmpty(mEmailView.getText())) {
            SysHelper.displaySoftInputIfNeed(getActivity(), mEmailView, true);
            mEmailView.requestFocus();
        } else {
            SysHelper.displaySoftInputIfNeed(getActivity(), mPasswordView, true);
            mPasswordView.requestFocus();
        }
    }

    @Override
    public void onDestroy() {
        if (mRegByEmailTask != null) {
            mRegByEmailTask.cancel(true);
            mRegByEmailTask = null;
        }
        super.onDestroy();
    }

    /**
     * Posts to the UI thread, so callers on other threads can set a field error. Each call
     * replaces that field's previous error text.
     */
    private void setErrorMsgOnUi(final EditText view, final String errorMsg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setError(errorMsg);
            }
        });
    }

    private void updateShowPasswordState() {
        // Applies mShowPassword to the password field and the toggle icon. It must run after every
        // flip of the flag, or the field and the icon fall out of step.
        SysHelper.updateShowPasswordState(mPasswordView, mShowPwdImageView, mShowPassword, getResources());
    }

    /**
     * Checks run in order and stop at the first failure, so only one error is shown. If both
     * fields are empty, only the email error appears. "user@host" fails the pattern check because
     * Patterns.EMAIL_ADDRESS needs at least one dot-separated part after the @. Returns true only
     * when all four checks pass.
     */
    private boolean checkEmailPassword(String email, String pwd) {
        if (TextUtils.isEmpty(email)) {
            setErrorMsgOnUi(mEmailView, getString(R.string.passport_error_empty_email));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            setErrorMsgOnUi(mEmailView, getString(R.string.passport_error_email));
        } else if (TextUtils.isEmpty(pwd)) {
            setErrorMsgOnUi(mPasswordView, getString(R.string.passport_error_empty_pwd));
        } else if (!SysHelper.checkPasswordPattern(pwd)) {
            setErrorMsgOnUi(mPasswordView, getString(R.string.passport_error_illegal_pwd));
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onCaptchaFinished() {
        // Called after success and when the email is already registered, so the captcha dialog
        // does not outlive the attempt.
        mCaptchaDialogController.dismiss();
    }

    @Override
    public void onCaptchaRequired() {
        mCaptchaDialogController.triggerNewCaptchaTask();
    }

    // 邮箱注册
    public void onEmailRegister() {
        // Reads both fields fresh on every call. A retry from tryCaptcha therefore uses whatever
        // the user has edited since.
        String email = mEmailView.getText().toString();
        String pwd = mPasswordView.getText().toString();
        if (checkEmailPassword(email, pwd)) {
            asyncRegByEmail(email, pwd, mCaptchaDialogController);
        }
    }

    @Override
    public void tryCaptcha(String ick, String captCode) {
        // ick and captCode are ignored here. asyncRegByEmail reads the current values back from
        // mCaptchaDialogController instead.
        onEmailRegister();
    }

    private void asyncRegByEmail(final String email, final String pwd, CaptchaDialogController captchaDialogController) {
        // The old task is cancelled even when the branch below only asks for a new captcha and
        // starts no task.
        if (mRegByEmailTask != null) {
            mRegByEmailTask.cancel(true);
        }

        // When the controller asks for a fresh captcha, no request is sent. The user answers the
        // new captcha, and tryCaptcha calls back into this method.
        if (captchaDialogController.shouldForceNewCaptcha()) {
            captchaDialogController.triggerNewCaptchaTask();
        } else {
            // Read on the calling thread into finals before the task starts, so the worker uses
            // values from the moment of submission.
            final String ick = captchaDialogController.getIck();
            final String captchaCode = captchaDialogController.getCaptchaCode();

            mRegByEmailTask = new RegisterRelatedTask.Builder(getActivity()).setRegSuccessRunnable(new Runnable() {
                @Override
                public void run() {
                    statEmailRegisterCountEvent("email_reg_success_but_unactivated");

                    // The unactivated screen gets this fragment's arguments and is scoped to this
                    // app's package. The activity then finishes, so the user cannot go back to the
                    // form.
                    Intent unActivatedIntent = new Intent();
                    unActivatedIntent.setAction("com.xiaomi.account.action.XIAOMI_ACCOUNT_UNACTIVATED");
                    unActivatedIntent.putExtras(getArguments());
                    unActivatedIntent.setPackage(getActivity().getPackageName());
                    startActivity(unActivatedIntent);
                    onCaptchaFinished();
                    getActivity().finish();
                }
            }).setRegRelatedRunnable(new RegisterRelatedTask.RegisterRelatedRunnable() {
                @Override
                public int run() {
                    // The codes returned here are RegisterRelatedTask's; which callback runs
                    // depends on them.
                    int resultCode;
                    // Set only in the catch branches. The finally block therefore records exactly
                    // one failure reason per failed attempt, and none on success or on a taken
                    // email.
                    String failedStatValue = null;
                    try {
                        // The availability check runs before registration so that a taken email
                        // yields ERROR_EMAIL_REGISTERED_BEFORE and the login dialog instead of a
                        // server error.
                        if (PassportApi.checkEmailAvailability(email)) {
                            String newUserId = AccountHelper.regByEmail(email, pwd, captchaCode, ick);
                            // The new account id, password, source tag and email are kept in
                            // SetupData before RESULT_OK is returned.
                            SetupData.setRegAccount(new RegAccountInfo(newUserId, pwd, "reg_email", email));
                            resultCode = RegisterRelatedTask.RESULT_OK;
                        } else {
                            // email already registered
                            resultCode = RegisterRelatedTask.ERROR_EMAIL_REGISTERED_BEFORE;
                        }
                    } catch (IOException e) {
                        failedStatValue = "network_error";
                        Logger.w(TAG, "RegByEmailTask error", e);
                        // Each of the three failure types gets its own result code, and each is
                        // logged under TAG with its cause.
                        resultCode = RegisterRelatedTask.ERROR_NETWORK;
                    } catch (ServerException e) {
                        failedStatValue = "server_error";
                        Logger.w(TAG, "RegByEmailTask error", e);
                        resultCode = RegisterRelatedTask.ERROR_SERVER;
                    } catch (CaptchaRequiredException e) {
                        failedStatValue = "captcha_error";
                        Logger.w(TAG, "RegByEmailTask error", e);
                        resultCode = RegisterRelatedTask.ERROR_NEED_CAPTCHA;
                    } finally {
                        if (failedStatValue != null) {
                            PassportStatHelper.statEmailRegFailureReasonCountEvent(failedStatValue);
                        }
                    }
                    return resultCode;
                }
            }).setNeedCaptchaRunnable(new Runnable() {
                @Override
                public void run() {
                    PassportStatHelper.statEmailRegFailureReasonCountEvent("email_reg_need_captcha");
                    // Registration is not retried here. onCaptchaRequired only loads a new
                    // captcha, and the retry comes from tryCaptcha.
                    onCaptchaRequired();
                }
            }).setEmailRegisteredBeforeRunnable(new Runnable() {
                @Override
                public void run() {
                    onCaptchaFinished();
                    statEmailRegisterCountEvent("email_registered");
                    showRegisteredEmailDialog();
                }
            }).build();
            // Runs on the shared XiaomiPassportExecutor singleton.
            mRegByEmailTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        }
    }

    private boolean findPasswordOnPc() {
        // Returns false when the fragment has no arguments or the "extra_find_pwd_on_pc" flag is
        // missing.
        return getArguments() != null && getArguments().getBoolean("extra_find_pwd_on_pc", false);
    }

    // xiaomi邮箱已经被注册，指引user登录
    private void showRegisteredEmailDialog() {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater
                = LayoutInflater.from(getActivity());
        // The custom view carries three buttons, and each gets its own listener below. Only the
        // cancel button dismisses the dialog.
        View view = layoutInflater.inflate(R.layout.passport_reg_failed_used_email_dialog, null);
        final AlertDialog dialog = builder.setTitle(R.string.passport_reg_failed)
                .setMessage(R.string.passport_error_dup_email).setView(view).create();
        view.findViewById(R.id.passport_login_instead_reg)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent accountLoginIntent = new Intent(
                                "com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN");
                        // Scoped to this app's package so the login action resolves only to its
                        // own activity.
                        accountLoginIntent.setPackage(getActivity().getPackageName());
                        // The original launch extras are passed to the login screen so it serves
                        // the same caller; request code 256 identifies this request.
                        accountLoginIntent.putExtras(getActivity().getIntent());
                        getActivity().startActivityForResult(accountLoginIntent, 256);
                    }
                });

        view.findViewById(R.id.passport_get_back_pwd)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With the flag set, the user first sees a hint to recover the password on
                        // the web.
                        if (findPasswordOnPc()) {
                            showFindPasswordOnWebDialog();
                        } else {
                            // Without the web flag, the recovery page opens at once instead of
                            // the web hint.
                            GetBackPasswordExecutor.execute(getActivity());
                        }
                    }
                });
        view.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses only the dialog; the fragment stays on the form.
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    private void showFindPasswordOnWebDialog() {
        SimpleDialogFragment dialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
                .setTitle(getActivity().getString(R.string.passport_forget_password))
                .setMessage(getActivity().getString(R.string.passport_find_password_on_web_msg))
                .create();
        // The re-register button has no listener of its own, so choosing it does not end the flow.
        dialog.setNegativeButton(R.string.passport_re_register, null);
        dialog.setPositiveButton(R.string.passport_skip_register, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing to skip registration ends the flow with RESULT_OK.
                finishOnResult(Activity.RESULT_OK);
            }
        });
        dialog.show(getActivity().getFragmentManager(), "FindPassword");
    }
}
