/*
 * Builds the login screen, with the account, password and captcha fields it shares with
 * LoginBaseFragment, plus phone-registration entry points. onCreateView inflates one of two
 * layouts based on mOnSetupGuide and makes this fragment the click listener. updateAppConfig later
 * shows either the SIM-based (uplink) registration area or the single downlink button, and fills
 * their texts from AppConfigure. onClick runs registration and skip through
 * blockingLoginOrRegister or the skip dialog and passes every other view to the base class, while
 * the optional license checkbox enables or disables the login and registration buttons together.
 */
package com.xiaomi.passport.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.passport.R;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.utils.SysHelper;

public class AccountLoginFragment extends LoginBaseFragment {
    private TextView mSkipLoginButton;
    private View mDoubleSimRegView;
    private View mHasSimCardRegView;
    private Button mUpLinkRegButton;
    private Button mSlot1RegButton;
    private Button mSlot2RegButton;
    private Button mDownLinkRegButton;
    private TextView mRegByOtherPhoneView;
    private TextView mRegPromptView;
    private TextView mRegSmsAlertView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The setup-guide layout is used when mOnSetupGuide is set. Views looked up below without
        // a null check must exist in both layouts; the skip button, license box and other-phone
        // link are null-checked, so either layout may leave them out.
        View rootView = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_account_login
                : R.layout.passport_account_login, container, false);
        mLoginPromptView = (TextView) rootView.findViewById(R.id.login_prompt);

        mSkipLoginButton = (TextView) rootView.findViewById(R.id.btn_skip_login);
        if (mSkipLoginButton != null) {
            // Skipping login is offered only while in the setup guide; elsewhere the button is
            // removed from layout.
            mSkipLoginButton.setVisibility(mOnSetupGuide ? View.VISIBLE : View.GONE);
            mSkipLoginButton.setOnClickListener(this);
        }

        CheckBox licenseCb = (CheckBox) rootView.findViewById(R.id.license);
        // The listener installed here reads the button fields only when the box is toggled, so it
        // can be set up before those buttons are looked up below.
        initLicenseCheckBox(licenseCb);

        mAccountNameView = (PassportGroupEditText) rootView.findViewById(R.id.et_account_name);
        mAccountNameView.setStyle(PassportGroupEditText.Style.FirstItem);
        mAccountPwdView = (PassportGroupEditText) rootView.findViewById(R.id.et_account_password);
        mAccountPwdView.setStyle(PassportGroupEditText.Style.LastItem);
        mCaptchaCodeView = (PassportGroupEditText) rootView
                .findViewById(R.id.et_captcha_code);
        mCaptchaImageView = (ImageView) rootView.findViewById(R.id.et_captcha_image);
        mCaptchaImageView.setOnClickListener(this);
        mCaptchaLayoutView = rootView.findViewById(R.id.et_captcha_area);

        mShowPwdImageView = (ImageView) rootView.findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        // Applies the current mShowPassword value to the freshly inflated password views.
        updateShowPasswordState(mShowPassword);

        mLoginButton = (Button) rootView.findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(this);


        mRegPromptView = (TextView) rootView.findViewById(R.id.reg_prompt);
        mDoubleSimRegView = rootView.findViewById(R.id.double_slot_view);
        mRegSmsAlertView = (TextView) rootView.findViewById(R.id.reg_via_sms_alert);
        mUpLinkRegButton = (Button) rootView.findViewById(R.id.btn_uplink_reg);
        mUpLinkRegButton.setOnClickListener(this);

        mSlot1RegButton = (Button) rootView.findViewById(R.id.btn_slot1_reg);
        mSlot1RegButton.setOnClickListener(this);
        mSlot2RegButton = (Button) rootView.findViewById(R.id.btn_slot2_reg);
        mSlot2RegButton.setOnClickListener(this);

        mDownLinkRegButton = (Button) rootView.findViewById(R.id.btn_downlink_reg);
        mDownLinkRegButton.setOnClickListener(this);
        mRegByOtherPhoneView = (TextView) rootView.findViewById(R.id.reg_by_other_phone);
        if (mRegByOtherPhoneView != null)
            mRegByOtherPhoneView.setOnClickListener(this);

        mForgotPasswordView = (TextView) rootView.findViewById(R.id.forgot_pwd);
        mForgotPasswordView.setOnClickListener(this);

        mHasSimCardRegView = rootView.findViewById(R.id.has_sim_card_reg_area);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base class has finished its own view setup.
        checkFindDeviceStatusIfNecessary();
    }

    @Override
    protected void updateAppConfig() {
        super.updateAppConfig();
        // updateRegViewsVisibility shows exactly one of the uplink area and the downlink button,
        // so the two registration paths never appear together.
        boolean allowUplinkReg = allowUplinkReg();
        updateRegViewsVisibility(allowUplinkReg);
        if (allowUplinkReg) {
            updateUpLinkRegViewsState(mSimIndices);
        } else {
            setupTextViewByAppConfig(mDownLinkRegButton, AppConfigure.ConfigureId.DOWN_LINK_REGISTER_BUTTON, true);
        }
    }

    private void updateUpLinkRegViewsState(int[] simIndices) {
        // Passing false here while the other views pass true changes how setupTextViewByAppConfig
        // treats this prompt.
        setupTextViewByAppConfig(mRegPromptView, AppConfigure.ConfigureId.REGISTER_PROMPT, false);
        setupTextViewByAppConfig(mRegSmsAlertView, AppConfigure.ConfigureId.REGISTER_SMS_ALERT, true);
        setupTextViewByAppConfig(mRegByOtherPhoneView, AppConfigure.ConfigureId.ALTERNATE_PHONE_REGISTER, true);
        // The callback sets the SMS alert to INVISIBLE, keeping its space, when the phone is
        // activated, and to VISIBLE otherwise.
        mOnLoginInterface.onCheckPhoneIsActivated(new PhoneActivatedResultRunnable() {
            @Override
            public void run(boolean isActivated) {
                mRegSmsAlertView.setVisibility(isActivated ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // With mSimIndices {0} one uplink button is shown; with {0, 1} the two slot buttons are
        // shown instead. Any length other than 1, including 0, takes the dual-slot branch.
        boolean useSingleSim = simIndices.length == 1;
        mDoubleSimRegView.setVisibility(useSingleSim ? View.GONE : View.VISIBLE);
        mUpLinkRegButton.setVisibility(useSingleSim ? View.VISIBLE : View.GONE);
        if (useSingleSim)
            setupTextViewByAppConfig(mUpLinkRegButton, AppConfigure.ConfigureId.UP_LINK_REGISTER_BUTTON, true);
        else {
            setupTextViewByAppConfig(mSlot1RegButton, AppConfigure.ConfigureId.UP_LINK_SLOT1_REGISTER_BUTTON, true);
            setupTextViewByAppConfig(mSlot2RegButton, AppConfigure.ConfigureId.UP_LINK_SLOT2_REGISTER_BUTTON, true);
        }
    }

    private void updateRegViewsVisibility(boolean allowUplinkReg) {
        mHasSimCardRegView.setVisibility(allowUplinkReg ? View.VISIBLE : View.GONE);
        mDownLinkRegButton.setVisibility(allowUplinkReg ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == mUpLinkRegButton) {
            // The single-SIM button and the slot 1 button both use position 0 of mSimIndices; only
            // slot 2 uses position 1.
            blockingUpLinkRegisterForFindDevice(0);    // up link register
        } else if (v == mSlot1RegButton) {
            blockingUpLinkRegisterForFindDevice(0);
        } else if (v == mSlot2RegButton) {
            blockingUpLinkRegisterForFindDevice(1);
        } else if (v == mRegByOtherPhoneView) {
            // The other-phone link and the downlink button log the same event and start the same
            // downlink flow.
            statPhoneRegisterCountEvent("click_downLink_reg_btn", false);
            blockingDownLinkRegisterForFindDevice(); // down link register
        } else if (v == mDownLinkRegButton) {
            statPhoneRegisterCountEvent("click_downLink_reg_btn", false);
            blockingDownLinkRegisterForFindDevice();    // down link register
        } else if (v == mSkipLoginButton) {
            blockingSkipLoginDialogForFindDevice();
        } else {
            super.onClick(v);
        }
    }

    /**
     * The SIM index is read from mSimIndices only when the runnable runs, so slot 1 needs at least
     * two entries at that moment.
     */
    private void blockingUpLinkRegisterForFindDevice(final int slotIndex) {
        blockingLoginOrRegister(new Runnable() {
            @Override
            public void run() {
                startActivateThenCreateAccount(mSimIndices[slotIndex]);
            }
        });
    }

    private void blockingDownLinkRegisterForFindDevice() {
        blockingLoginOrRegister(new Runnable() {
            @Override
            public void run() {
                onDownLinkPhoneRegister();
            }
        });
    }

    private void initLicenseCheckBox(CheckBox licenseCb) {
        if (licenseCb != null) {
            SysHelper.setLicense(getActivity(), licenseCb);
            licenseCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking the license disables login and every registration control, and
                    // checking enables them again. The other-phone link is touched only when the
                    // layout has it.
                    mLoginButton.setEnabled(isChecked);
                    mUpLinkRegButton.setEnabled(isChecked);
                    mSlot1RegButton.setEnabled(isChecked);
                    mSlot2RegButton.setEnabled(isChecked);
                    mDownLinkRegButton.setEnabled(isChecked);
                    if (mRegByOtherPhoneView != null)
                        mRegByOtherPhoneView.setEnabled(isChecked);
                }
            });
        }
    }

    @Override
    protected boolean isBackStackLoginFragment() {
        // Returning true marks this fragment as a login fragment kept on the back stack.
        return true;
    }
}
