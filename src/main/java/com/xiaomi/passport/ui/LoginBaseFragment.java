/*
 * Runs a password sign-in screen and a phone registration flow. onCreate reads the fragment
 * arguments, and the view methods bind the form and prefill the last account name. A login click
 * checks the fields, then hands a runnable to the host's find-device check, which calls
 * loginByPassword to send a request through the UI controller. The password callback either passes
 * the result to addOrUpdateAccountManager, whose callback tells the OnLoginInterface host and
 * saves the name to shared preferences, or turns the failure into a message, a captcha reload, a
 * step-two screen or a notification activity. Pending futures and tasks sit in a map and a list,
 * and onDestroy cancels them.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.activate.ActivateException;
import com.xiaomi.activate.ActivateException2;
import com.xiaomi.activate.ActivateInfoStore;
import com.xiaomi.passport.account.AccountInfo;
import com.xiaomi.accountsdk.account.data.EncryptedPassword;
import com.xiaomi.passport.api.model.LoginResult;
import com.xiaomi.sdk.account.data.PasswordLoginRequest;
import com.xiaomi.passport.api.model.RegPhoneInfo;
import com.xiaomi.passport.exception.CaptchaRequiredException;
import com.xiaomi.passport.exception.ErrorResultException;
import com.xiaomi.passport.exception.PasswordRequiredException;
import com.xiaomi.passport.exception.ResponseException;
import com.xiaomi.passport.exception.UserNotFoundException;
import com.xiaomi.passport.exception.VerificationRequiredException;
import com.xiaomi.passport.http.AccessDeniedException;
import com.xiaomi.passport.http.ServerException;
import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.PassportExternal;
import com.xiaomi.passport.R;
import com.xiaomi.passport.RegisterType;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.task.DownloadCaptchaTask;
import com.xiaomi.passport.task.RegisterRelatedTask;
import com.xiaomi.passport.task.VerifyRegisterPhoneTask;
import com.xiaomi.passport.uicontroller.MiPassportLoginFuture;
import com.xiaomi.passport.uicontroller.MiPassportUIController;
import com.xiaomi.passport.uicontroller.UIControllerFuture;
import com.xiaomi.passport.utils.AccountSmsVerifyCodeReceiver;
import com.xiaomi.passport.utils.AsyncTestMarker;
import com.xiaomi.passport.utils.AuthenticatorUtil;
import com.xiaomi.passport.utils.PassportStatHelper;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.widget.AlertDialog;
import com.xiaomi.passport.widget.PassportSmsVerifyCodeMessageListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Base login screen. Subclasses can change the flow by overriding startLogin,
 * onAddOrUpdateAccountManagerSuccess, isBackStackLoginFragment and the stat helpers. Most host
 * interaction goes through mOnLoginInterface, which must be set with setOnLoginInterface before
 * those paths do anything.
 */
public class LoginBaseFragment extends BaseFragment implements View.OnClickListener {
  private static final String TAG = "LoginBaseFragment";

  /**
   * Callbacks to the hosting screen. Every call site checks mOnLoginInterface for null first, so
   * without a host these calls are silently skipped.
   */
  public interface OnLoginInterface {
    void onLoginSuccess(String userId, String authToken);
    void onCheckFindDeviceStatus(String serviceId);
    void onCheckPhoneIsActivated(PhoneActivatedResultRunnable runnable);

    /**
     * Gets the runnable that actually starts login or shows the skip dialog; whether and when it
     * runs is up to the host.
     */
    void blockingForCheckFindDevice(Runnable runnable, String serviceId);
  }

  /**
   * Keys of mUIControllerFutures. There is one slot per key, so at most one password login and one
   * account-manager update are tracked at a time.
   */
  private enum UIControllerFutureKey{
    PASSWORD, ADD_OR_UPDATE_ACCOUNT_MANAGER;
  }

  protected TextView mLoginPromptView;
  protected PassportGroupEditText mAccountNameView;
  protected View mPhoneAccountNameAreaView;
  protected TextView mRegionIsoView;
  protected EditText mPhoneAccountNameView;
  protected PassportGroupEditText mAccountPwdView;
  protected PassportGroupEditText mCaptchaCodeView;
  protected ImageView mCaptchaImageView;
  protected View mCaptchaLayoutView;
  protected ImageView mShowPwdImageView;
  protected TextView mForgotPasswordView;
  protected Button mLoginButton;

  protected OnLoginInterface mOnLoginInterface;

  /**
   * Last captcha URL that was applied; tapping the captcha image downloads a fresh image from it.
   */
  protected String mCaptchaUrlPath;
  protected boolean mShowPassword;

  /**
   * put replaces any earlier future under the same key, and isFutureTaskRunning reads it to refuse
   * a second request of that kind while one is pending.
   */
  private Map<UIControllerFutureKey, UIControllerFuture> mUIControllerFutures =
      new HashMap<UIControllerFutureKey, UIControllerFuture>();

  /**
   * Token returned with the captcha image; it is sent with the next login request together with
   * the typed captcha.
   */
  protected String mIck;
  private DownloadCaptchaTask mDownloadCaptchaTask;

  /**
   * Makes the first CaptchaRequiredException only reveal the captcha, with no error; later ones
   * also report a wrong captcha. A PasswordRequiredException that carries a reason URL clears this
   * flag as well.
   */
  private boolean mIsTheFirstTimeOfInputCaptcha = true;

  protected static final int REQUEST_NOTIFICATION_LOGIN = 1;
  protected static final int REQUEST_DO_FORGOT_PASSWORD_IDENTITY = 256;
  protected static final int REQUEST_FOR_REGISTER_ACTIVITY = 16;

  /**
   * Activation and phone-verification tasks started by this fragment, kept so onDestroy can cancel
   * the unfinished ones.
   */
  private final List<RegisterRelatedTask> mRegPhoneRelatedTasks = new ArrayList<RegisterRelatedTask>();
  protected String mServiceId;
  private boolean mAutoLogin = false;
  protected String mLocaleRegion;

  protected static final int REQUEST_CODE_FOREIGN_LOGIN = 4096;

  protected static final String EXTRA_LOGIN_EXCEPT_PHONE = "login_except_phone";

  /**
   * Slot numbers of inserted SIM cards, filled by initSimIndices; null when no passport interface
   * is installed.
   */
  protected int[] mSimIndices;

  private Boolean mIsLoginExceptPhone = false;
  private AccountSmsVerifyCodeReceiver mSmsReceiver;

  /**
   * Private preferences file holding the last account name, country ISO and phone number, written
   * by saveLastLoginAccountName.
   */
  private static final String PREF_NAME = "passport_login_account";
  private static final String PREF_LAST_LOGIN_ACCOUNT_NAME_KEY = "last_login_account_name";
  private static final String PREF_LAST_LOGIN_COUNTRY_ISO_KEY = "last_login_country_iso";
  private static final String PREF_LAST_LOGIN_PHONE_NUM_KEY = "last_login_phone_num";

  private SimpleDialogFragment mProgressDialog;
  private View mShowPwdImgArea;
  private boolean mFindPasswordOnPc;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      mServiceId = args.getString("extra_service_id");
      mAutoLogin = args.getBoolean("extra_auto_login", false);
      if (mAutoLogin) {
        autoLoginForRegisterSuccess();
      } else {
        mIsLoginExceptPhone = args.getBoolean(EXTRA_LOGIN_EXCEPT_PHONE, false);
        // The flag is removed after reading, so a later onCreate with the same arguments bundle
        // sees false.
        args.remove(EXTRA_LOGIN_EXCEPT_PHONE);
        // When no region is passed, this falls back to the China locale's country code, "CN".
        mLocaleRegion = args.getString("extra_build_region_info", Locale.CHINA.getCountry());
        mFindPasswordOnPc = args.getBoolean("extra_find_pwd_on_pc", false);
      }
    }
  }

  /**
   * Login straight after registration. The name and password are read, then deleted from the
   * arguments so a recreated fragment does not sign in again. Login starts with no captcha or ick.
   */
  private void autoLoginForRegisterSuccess() {
    statLoginCountEvent("visit_login_page_from_reg_success");
    Bundle extras = getArguments();
    String name = extras.getString("extra_auto_login_name");
    String pwd = extras.getString("extra_auto_login_pwd");
    extras.remove("extra_auto_login");
    extras.remove("extra_auto_login_name");
    extras.remove("extra_auto_login_pwd");
    startLogin(name, pwd, null, null, mServiceId);
  }

  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // mOnSetupGuide, inherited from BaseFragment, picks between the setup-guide layout and the
    // normal layout.
    View view = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_base_login_fragment : R.layout.passport_base_login_fragment, container, false);

    mLoginPromptView = (TextView) view.findViewById(R.id.login_prompt);
    mAccountNameView = (PassportGroupEditText) view.findViewById(R.id.et_account_name);
    mPhoneAccountNameAreaView = view.findViewById(R.id.phone_account_name_area);
    mRegionIsoView = (TextView) view.findViewById(R.id.phone_region_iso);
    mPhoneAccountNameView = (EditText) view.findViewById(R.id.phone_account_name);
    mAccountNameView.setStyle(PassportGroupEditText.Style.FirstItem);

    if (mIsLoginExceptPhone) {
      statLoginCountEvent("visit_email_login_page");
      mAccountNameView.setHint(R.string.passport_email_or_id_hint_text);
    }

    mAccountPwdView = (PassportGroupEditText) view.findViewById(R.id.et_account_password);
    mAccountPwdView.setStyle(PassportGroupEditText.Style.LastItem);

    mCaptchaCodeView = (PassportGroupEditText) view.findViewById(R.id.et_captcha_code);
    mCaptchaCodeView.setStyle(PassportGroupEditText.Style.SingleItem);
    mCaptchaImageView = (ImageView) view.findViewById(R.id.et_captcha_image);
    mCaptchaImageView.setOnClickListener(this);
    mCaptchaLayoutView = view.findViewById(R.id.et_captcha_area);

    mShowPwdImageView = (ImageView) view.findViewById(R.id.show_password_img);
    mShowPwdImageView.setOnClickListener(this);
    // Applies the current toggle value, so a recreated view keeps the password shown or hidden as
    // before.
    updateShowPasswordState(mShowPassword);

    mForgotPasswordView = (TextView) view.findViewById(R.id.forgot_pwd);
    mForgotPasswordView.setOnClickListener(this);

    mLoginButton = (Button) view.findViewById(R.id.btn_login);
    mLoginButton.setOnClickListener(this);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Prefills the name field with the last saved account and puts the cursor at its end. Nothing
    // is filled when no name was stored.
    final String accountName = getLastLoginAccountName();
    if (!TextUtils.isEmpty(accountName) && mAccountNameView != null) {
      mAccountNameView.setText(accountName);
      mAccountNameView.setSelection(accountName.length());
    }
    updateAppConfig();

    mShowPwdImgArea = view.findViewById(R.id.show_password_img_area);

    // Only the setup-guide layout swaps the forgot-password link and the show-password toggle as
    // the password field fills or empties; it starts in the empty state.
    if (mOnSetupGuide && mAccountPwdView != null && mShowPwdImgArea != null) {
      updatePwdTextChangedViewStates(true);
      mAccountPwdView.addTextChangedListener(mTextWatcher);
    }
  }

  /**
   * An empty password shows the forgot-password link and hides the toggle area; any text does the
   * reverse.
   */
  private void updatePwdTextChangedViewStates(boolean isEmptyText) {
    mForgotPasswordView.setVisibility(isEmptyText ? View.VISIBLE : View.GONE);
    mShowPwdImgArea.setVisibility(isEmptyText ? View.GONE : View.VISIBLE);
  }

  protected void updateAppConfig() {
    setupTextViewByAppConfig(mLoginPromptView, AppConfigure.ConfigureId.LOGIN_PROMPT, true);
    setupTextViewByAppConfig(mForgotPasswordView, AppConfigure.ConfigureId.FORGOT_PASSWORD, true);
    setupTextViewByAppConfig(mLoginButton, AppConfigure.ConfigureId.LOGIN_BUTTON, true);
  }

  protected void updateShowPasswordState(boolean show) {
    SysHelper.updateShowPasswordState(mAccountPwdView, mShowPwdImageView, show, getResources());
  }

  @Override
  public void onClick(View v) {
    // Sends each clickable view to its action. The toggle flips mShowPassword and reapplies it to
    // the password field.
    if (v == mShowPwdImageView) {
      mShowPassword = !mShowPassword;
      updateShowPasswordState(mShowPassword);
    } else if (v == mLoginButton) {
      statClickLoginBtnCount();
      checkLoginParamsAndStartLogin();
    } else if (v == mForgotPasswordView) {
      statLoginCountEvent("click_forgot_password_btn");
      // mFindPasswordOnPc comes from the arguments; when set, a dialog points the user to the web
      // instead of starting the in-app recovery.
      if (mFindPasswordOnPc) {
        showFindPasswordOnWebDialog();
      } else {
        GetBackPasswordExecutor.execute(getActivity());
      }
    } else if (v == mCaptchaImageView) {
      // Reloads the captcha image from the last URL; this also clears the typed captcha.
      applyCaptchaUrl(mCaptchaUrlPath);
    }
  }

  private void showFindPasswordOnWebDialog() {
    // The re-login button has no listener and just closes the dialog; the skip button finishes the
    // screen with RESULT_OK.
    final SimpleDialogFragment dialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
        .setTitle(getString(R.string.passport_forget_password))
        .setMessage(getString(R.string.passport_find_password_on_web_msg)).create();
    dialog.setNegativeButton(R.string.passport_relogin, null);
    dialog.setPositiveButton(R.string.passport_skip_login, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        finishOnResult(Activity.RESULT_OK);
      }
    });
    dialog.show(getFragmentManager(), "FindPassword");
  }

  protected void statClickLoginBtnCount() {
    statLoginCountEvent("click_login_btn");
    statAddAccountCountEvent("click_login_btn");

  }

  /**
   * Checks the name, then the password, then the captcha. The first empty field gets an inline
   * error and login does not start. The captcha text is read only when its view is visible, so a
   * hidden captcha is passed as null.
   */
  protected void checkLoginParamsAndStartLogin() {
    final String accountName = mAccountNameView.getText().toString();
    final String accountPwd = mAccountPwdView.getText().toString();
    String captchaCode = null;
    if (mCaptchaCodeView.getVisibility() == View.VISIBLE) {
      captchaCode = mCaptchaCodeView.getText().toString();
    }

    if (TextUtils.isEmpty(accountName)) {
      mAccountNameView.setError(getString(R.string.passport_error_empty_username));
    } else if (TextUtils.isEmpty(accountPwd)){
      mAccountPwdView.setError(getString(R.string.passport_error_empty_pwd));
    } else if (mCaptchaLayoutView.getVisibility() == View.VISIBLE && TextUtils.isEmpty(captchaCode)) {
      mCaptchaCodeView.setError(getString(R.string.passport_error_empty_captcha_code));
    } else {
      // Copied into a final local so the anonymous runnable can capture it.
      final String finalCaptchaCode = captchaCode;
      // Login runs only if the host calls this runnable after its find-device check; without a
      // host nothing happens.
      blockingLoginOrRegister(new Runnable() {
        @Override
        public void run() {
          startLogin(accountName, accountPwd, finalCaptchaCode, mIck, mServiceId);
        }
      });
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only the notification activity's result is handled. On success the user id and token come
    // from the result extras, or are null when no intent came back.
    switch (requestCode) {
    case REQUEST_NOTIFICATION_LOGIN:
      if (Activity.RESULT_OK == resultCode) {
        statLoginSuccessCount();
        if (mOnLoginInterface != null) {
          String authToken, userId;
          userId = (intent != null) ? intent.getStringExtra("extra_user_id") : null;
          authToken = (intent != null) ? intent.getStringExtra("extra_authtoken") : null;
          mOnLoginInterface.onLoginSuccess(userId, authToken);
        }
        saveLastLoginAccountName();
        statLoginCountEvent("do_identification_success");
      } else {
        // Any non-OK result, including cancel, shows a relogin notice.
        showLoginFailedReason(getString(R.string.passport_relogin_notice));
      }
    default:
      break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
      //AutoSmsCodeVerify
      if (mOnSetupGuide) {
          IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
          mSmsReceiver = new AccountSmsVerifyCodeReceiver(new PassportSmsVerifyCodeMessageListener(getActivity()));
          getActivity().registerReceiver(mSmsReceiver, filter);
      }
  }

  @Override
  public void onPause() {
    super.onPause();
      // The null check covers non-setup-guide screens, where no receiver was registered.
      if (mSmsReceiver != null) {
          getActivity().unregisterReceiver(mSmsReceiver);
          mSmsReceiver = null;
      }
  }

  @Override
  public void onDestroy() {
    // Cancels pending login futures, registration tasks, password recovery and any unfinished
    // captcha download, so their callbacks do not touch a destroyed fragment.
    clearLoginFutureTasks();
    clearRegisterPhoneRelatedTask();
    GetBackPasswordExecutor.stopIfNeeded();

    if (mDownloadCaptchaTask != null && mDownloadCaptchaTask.getStatus() != AsyncTask.Status.FINISHED) {
      mDownloadCaptchaTask.cancel(true);
      mDownloadCaptchaTask = null;
    }
    super.onDestroy();
  }

  /**
   * A key counts as running when it has a future that is not done; a missing key or a finished
   * future lets a new request start.
   */
  private boolean isFutureTaskRunning(UIControllerFutureKey key) {
    UIControllerFuture future = mUIControllerFutures.get(key);
    return future != null && !future.isDone();
  }

  /**
   * Cancels every unfinished future with interruption, then empties the map.
   */
  private void clearLoginFutureTasks() {
    Set<UIControllerFutureKey> keys = mUIControllerFutures.keySet();
    for(UIControllerFutureKey key : keys) {
      UIControllerFuture future = mUIControllerFutures.get(key);
      if (future != null && !future.isDone()) {
        future.cancel(true);
      }
    }
    mUIControllerFutures.clear();
  }

  /**
   * Hook for subclasses; by default it goes straight to password login.
   */
  protected void startLogin(String accountName, String accountPwd, String captchaCode, String ick, String serviceId) {
    loginByPassword(accountName, accountPwd, captchaCode, ick, serviceId);
  }

  protected void downloadCaptchaCode(String captchaUrlPath) {
      // Downloads the captcha on the shared executor. On success it shows the bitmap and keeps the
      // returned ick for the next login. A null result leaves the old image and ick in place.
      mDownloadCaptchaTask = new DownloadCaptchaTask.Builder()
          .setCaptchaUrlPath(captchaUrlPath)
          .setOnPostExecuteRunnable(new DownloadCaptchaTask.OnPostExecuteRunnable() {
              @Override
              public void run(Pair<Bitmap, String> result) {
                  if (result != null) {
                      mCaptchaImageView.setImageBitmap(result.first);
                      mIck = result.second;
                  }
              }
          }).build();

      mDownloadCaptchaTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
  }


  protected void loginByPassword(String accountName, String accountPwd, String captchaCode, String ick, final String serviceId) {
    // A second click while a password login is pending is dropped with only a log warning; no
    // dialog is shown.
    if (isFutureTaskRunning(UIControllerFutureKey.PASSWORD)) {
      Logger.warn(TAG, "password login has not finished");
    } else {
      showLoginLoadingDialog();

      final PasswordLoginRequest request = new PasswordLoginRequest.Builder()
          .setUserId(accountName)
          .setCaptCode(captchaCode)
          .setIck(ick)
          .setPassword(accountPwd)
          .setServiceId(serviceId)
          .build();

      // Counts pending async work; the finally block below balances it on every path, including
      // the early returns.
      AsyncTestMarker.increment();
      MiPassportLoginFuture.PasswordLoginUICallback passwordLoginUICallback =
          new MiPassportLoginFuture.PasswordLoginUICallback() {
            @Override
            protected void call(MiPassportLoginFuture.PasswordLoginFuture passwordLoginFuture) {
              // The progress dialog is dismissed first, so error dialogs and follow-up screens are
              // not hidden behind it.
              dismissLoginLoadingDialog();

              // -1 means no message and a null errorType means no failure stat. For example, the
              // first captcha request leaves both unset and only shows the captcha; a second one
              // shows the wrong-captcha message and records "captcha_error".
              int errorResId = -1;
              String errorType = null;
              try {
                final LoginResult loginResult = passwordLoginFuture.get();
                addOrUpdateAccountManager(loginResult);
              } catch (InterruptedException e) {
                errorResId = R.string.passport_error_unknown;
                Logger.error(TAG, "interrupted", e);
              } catch (ExecutionException e) {
                try {
                  // Turns the execution failure into its typed cause, which the catches below map
                  // to messages and actions.
                  passwordLoginFuture.interpretExecutionException(e);
                } catch (IOException ioe) {
                  errorResId = R.string.passport_error_network;
                  errorType = "network_error";
                  Logger.error(TAG, "network error", ioe);
                } catch (CaptchaRequiredException cre) {
                  Logger.error(TAG, "need captcha");
                  if (mIsTheFirstTimeOfInputCaptcha) {
                    mIsTheFirstTimeOfInputCaptcha = false;
                    applyCaptchaUrl(cre.getCaptchaUrl());
                  } else {
                    errorResId = R.string.passport_wrong_captcha;
                    errorType = "captcha_error";
                    applyCaptchaUrl(cre.getCaptchaUrl());
                  }
                } catch (UserNotFoundException nfe) {
                  errorResId = R.string.passport_error_user_name;
                  Logger.error(TAG, "nonExist user name", nfe);
                } catch (ServerException se) {
                  errorResId = R.string.passport_error_server;
                  errorType = "server_error";
                  Logger.error(TAG, "invalid response", se);
                } catch (AccessDeniedException ade) {
                  errorResId = R.string.passport_access_denied;
                  errorType = "access_denied";
                  Logger.error(TAG, "access denied", ade);
                } catch (PasswordRequiredException pre) {
                  errorResId = R.string.passport_bad_authentication;
                  errorType = "password_error";
                  Logger.error(TAG, "wrong password", pre);
                  // A non-empty reason is used as a captcha URL, so a wrong password can also
                  // bring up a captcha.
                  String reasonUrl = pre.getReason();
                  if (!TextUtils.isEmpty(reasonUrl)) {
                    mIsTheFirstTimeOfInputCaptcha = false;
                    applyCaptchaUrl(reasonUrl);
                  }
                } catch (VerificationRequiredException vre) {
                  Logger.error(TAG, "need step2 login", vre);
                  gotoLoginStep2(vre.getVerifyToken(), serviceId, vre.getAccountInfo(), vre.getVerifyUrl());
                  // Step two and the notification path return early, skipping the message and
                  // stat; the finally decrement still runs.
                  return;
                } catch (ErrorResultException ere) {
                  Logger.error(TAG, "need notification", ere);
                  // The error code is passed on as the notification URL.
                  startNotificationActivityForResult(ere.getErrorCode(), serviceId);
                  return;
                } catch (ResponseException re) {
                  errorResId = R.string.passport_error_device_id;
                  errorType = "illegal_device_id";
                  Logger.error(TAG, "illegal device id ", re);
                } catch (RemoteException re) {
                  errorResId = R.string.passport_error_unknown;
                  Logger.error(TAG, "remote exception", re);
                }
              } finally {
                AsyncTestMarker.decrement();
              }

              if (errorResId != -1) {
                showLoginFailedReason(getString(errorResId));
              }
              if (null != errorType) {
                PassportStatHelper.statLoginFailureReasonCountEvent(errorType);
              }
            }
          };

      // The controller returns the future at once and runs the callback later; storing it lets the
      // guard above and onDestroy see it.
      MiPassportLoginFuture.PasswordLoginFuture passwordLoginFuture = MiPassportUIController.get(getActivity())
          .loginByPassword(request, passwordLoginUICallback);
      mUIControllerFutures.put(UIControllerFutureKey.PASSWORD, passwordLoginFuture);
    }
  }

  /**
   * Always clears the typed captcha. An empty URL hides the captcha area; otherwise the URL is
   * stored, the image downloaded and the area shown, which makes the next login send the captcha.
   */
  protected void applyCaptchaUrl(String captchaUrl) {
    mCaptchaCodeView.setText(null);
    if (TextUtils.isEmpty(captchaUrl)) {
      mCaptchaLayoutView.setVisibility(View.GONE);
    } else {
      mCaptchaUrlPath = captchaUrl;
      downloadCaptchaCode(mCaptchaUrlPath);
      mCaptchaLayoutView.setVisibility(View.VISIBLE);
    }
  }

  protected void gotoLoginStep2(String nextVerifyToken, String serviceId,
      AccountInfo accountInfo, String verifyUrl) {

    statLoginCountEvent("need_step2");
    // The hosting activity is cast to the step-two interface, so it must implement it. The new
    // fragment replaces this one in its parent container.
    LoginStep2InputFragment f = LoginStep2InputFragment.getLoginStep2InputFragment(
        nextVerifyToken, serviceId, accountInfo.sign,
        accountInfo.qs, accountInfo.callback, verifyUrl, (LoginStep2InputFragment.OnLoginInterface) getActivity(),
        mOnSetupGuide);
    SysHelper.replaceToFragment(getActivity(), f, false, ((ViewGroup) getView().getParent()).getId());
    // The account name is saved even though login is not yet complete, so returning to this screen
    // prefills it.
    saveLastLoginAccountName();
  }

  private void addOrUpdateAccountManager(final LoginResult loginResult) {
    // Same guard as the password login: a pending update makes a new success result be dropped
    // with a warning.
    if (isFutureTaskRunning(UIControllerFutureKey.ADD_OR_UPDATE_ACCOUNT_MANAGER)) {
      Logger.warn(TAG, "add or update AccountManager has not finished");
    } else {
      MiPassportLoginFuture.AddOrUpdateUICallback addOrUpdateUICallback =
          new MiPassportLoginFuture.AddOrUpdateUICallback() {
            @Override
            protected void call(MiPassportLoginFuture.AddOrUpdateAccountFuture addOrUpdateAccountFuture) {
              // The callback does not read the future's outcome; reaching it counts as success,
              // notifies the host and saves the account name.
              statLoginSuccessCount();
              onAddOrUpdateAccountManagerSuccess(loginResult);
              saveLastLoginAccountName();
            }
          };
      MiPassportLoginFuture.AddOrUpdateAccountFuture addOrUpdateAccountFuture = MiPassportUIController.get(getActivity())
          .addOrUpdateAccountManager(loginResult, addOrUpdateUICallback);
      mUIControllerFutures.put(UIControllerFutureKey.ADD_OR_UPDATE_ACCOUNT_MANAGER, addOrUpdateAccountFuture);
    }
  }

  /**
   * After auto-login from registration, the add-account stat uses a separate label so the two
   * sources can be told apart.
   */
  protected void statLoginSuccessCount() {
    statLoginCountEvent("login_success");
    statAddAccountCountEvent(mAutoLogin ? "auto_login_success_from_reg_success" : "login_success");
  }

  protected void onAddOrUpdateAccountManagerSuccess(LoginResult loginResult) {
    if (mOnLoginInterface != null) {
      // The host gets an auth token built from the service token and security value of the result.
      EncryptedPassword tokenBuilder = EncryptedPassword.create(loginResult.getServiceToken(), loginResult.getSecurity());
      String authToken = tokenBuilder.toAuthToken();
      mOnLoginInterface.onLoginSuccess(loginResult.getUserId(), authToken);
    }
  }

  /**
   * The result comes back through onActivityResult under REQUEST_NOTIFICATION_LOGIN.
   */
  private void startNotificationActivityForResult(String notificationUrl, String serviceId) {
    statLoginCountEvent("need_notification");
    Intent intent = AuthenticatorUtil.getNotificationIntent(getActivity(), notificationUrl, serviceId, true, null, mOnSetupGuide);
    startActivityForResult(intent, REQUEST_NOTIFICATION_LOGIN);
  }

  protected void showLoginFailedReason(String reason) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.passport_login_failed);
    builder.setMessage(reason);
    // The OK button has no listener; the dialog only informs.
    builder.setNeutralButton(android.R.string.ok, null);
    builder.show();
  }

  private void showLoginLoadingDialog() {
    // Each call creates a new dialog and overwrites the field, so only the latest one is dismissed
    // later.
    mProgressDialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(2)
        .setMessage(getString(R.string.passport_checking_account)).create();
    mProgressDialog.show(getFragmentManager(), "LoginProgress");
  }

  private void dismissLoginLoadingDialog() {
    if (mProgressDialog != null) {
      // Allows state loss because the login callback can arrive after the activity has saved its
      // state.
      mProgressDialog.dismissAllowingStateLoss();
    }
  }

  protected boolean useUpLinkRegister() {
    // False when no passport interface is installed. The stat labels the result "has_sim_card" or
    // "no_sim_card".
    boolean useUplinkRegister = PassportExternal.getPassportInterface() != null
      && PassportExternal.getPassportInterface().useUplinkRegister();
    statPhoneRegisterCountEvent(useUplinkRegister ? "has_sim_card" : "no_sim_card", useUplinkRegister);
    return useUplinkRegister;
  }

  protected boolean allowUplinkReg() {
    // The SIM indices are always refreshed first. Because of short-circuit evaluation,
    // useUpLinkRegister runs, and its stat is logged, only when the config enables the up-link
    // button.
    mSimIndices = initSimIndices();
    return getConfigureDisplay(AppConfigure.ConfigureId.UP_LINK_REGISTER_BUTTON, true) &&  useUpLinkRegister()
      && mOnLoginInterface != null && mSimIndices != null;
  }

  /**
   * Builds an array sized by the SIM count and fills it, in slot order, with the numbers of slots
   * that report a SIM. For example, with 2 slots and only slot 1 filled, a count of 1 gives [1].
   * Returns null without a passport interface.
   */
  protected int[] initSimIndices() {
    int[] result = null;
    if (PassportExternal.getPassportInterface() != null) {
      int count =PassportExternal.getPassportInterface().getSimCount();
      int slots = PassportExternal.getPassportInterface().getSlotCount();
      result = new int[count];
      int simIndex = 0;
      for (int i = 0; i < slots; i++) {
        if (PassportExternal.getPassportInterface().isSimInserted(i)) {
          result[simIndex++] = i;
        }
      }
    }
    return result;
  }

  /**
   * Runs SIM activation on the shared executor. A RESULT_OK return leads to phone verification; a
   * failure shows a dialog offering another phone through down-link registration.
   */
  protected void startActivateThenCreateAccount(final int simIndex) {
    statPhoneRegisterCountEvent("click_upLink_reg_btn", true);
    statAddAccountCountEvent("click_reg_btn");

    RegisterRelatedTask regRelatedTask = new RegisterRelatedTask.Builder(getActivity())
        .setProgressDialogMessage(getString(R.string.passport_activing_account))
        .setRegRelatedRunnable(new RegisterRelatedTask.RegisterRelatedRunnable() {
            @Override
            public int run() {
                int errCode = RegisterRelatedTask.RESULT_OK;
                Bundle result = null;

                ActivateInfoStore.ActivateFuture<Bundle> future = ActivateInfoStore.getInstance(getActivity().getApplicationContext())
                    .getActivateInfo(simIndex, 2, null, false, null, 32);
                try {
                    // Activation waits at most 60 seconds. A null bundle is treated as failure
                    // with ERROR_UNKNOWN.
                    result = future.getResult(60000L, TimeUnit.MILLISECONDS);
                    if (result == null) {
                        errCode = RegisterRelatedTask.ERROR_UNKNOWN;
                    } else {
                        statPhoneRegisterCountEvent("upLink_activate_success", true);
                        // Kept in fields because the success runnable runs later and reads them
                        // from there.
                        mActivatePhoneNum = result.getString("activate_phone");
                        mActivateHashedSimId = result.getString("activate_hashed_sim_id");
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "activate error", e);
                    errCode = RegisterRelatedTask.ERROR_NETWORK;
                } catch (ActivateException e) {
                    Logger.error(TAG, "activate error", e);
                    // Activation error 3 becomes ERROR_SIM_NOT_READY, error 11 ERROR_PHONE_ERROR
                    // and every other activation error ERROR_UNKNOWN. RESULT_OK means success, so
                    // the success runnable runs.
                    switch (e.getErrorCode()) {
                    case 3:
                        errCode = RegisterRelatedTask.ERROR_SIM_NOT_READY;
                        break;
                    case 11:
                        errCode = RegisterRelatedTask.ERROR_PHONE_ERROR;
                        break;
                    default:
                        errCode = RegisterRelatedTask.ERROR_UNKNOWN;
                        break;
                    }
                } catch (ActivateException2 e) {
                    Logger.error(TAG, "activate error", e);
                    errCode = RegisterRelatedTask.ERROR_UNKNOWN;
                }
                return errCode;
            }
        }).setRegSuccessRunnable(new Runnable() {
            @Override
            public void run() {
                verifyPhoneStatus(mActivatePhoneNum, mActivateHashedSimId);
            }
        }).setRegisterFailedRunnable(new RegisterRelatedTask.RegisterFailedRunnable() {
            @Override
            public void run(String failedReason) {
                // The only button starts down-link registration so the user can enter another
                // number.
                new AlertDialog.Builder(getActivity())
                .setTitle(R.string.passport_reg_failed)
                .setMessage(failedReason)
                .setNeutralButton(R.string.passport_reg_btn_using_other_phone,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDownLinkPhoneRegister();
                    }
                }).create().show();
            }
        }).build();

    regRelatedTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    addRegisterPhoneRelatedTask(regRelatedTask);
  }

  /**
   * Written by the activation runnable and read by its success runnable.
   */
  private String mActivatePhoneNum;
  private String mActivateHashedSimId;

  /**
   * Checks the activated number. A restricted phone gets a change-phone button leading to
   * down-link registration. An unregistered phone opens the set-password step with the returned
   * ticket. A possibly recycled number opens the account-recycle step. Both steps start the
   * registration activity for a result.
   */
  private void verifyPhoneStatus(final String phoneNum, String hashedSimId){
    VerifyRegisterPhoneTask verifyPhoneTask = new VerifyRegisterPhoneTask.Builder(getActivity(),
        true, mOnSetupGuide, getCallerPackageName()).setRegPhoneNum(phoneNum)
        .setHashedSimId(hashedSimId)
        .setOnClickChangePhoneListenerIfPhoneRestricted(new
            DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
              onDownLinkPhoneRegister();
            }
          })
          .setNotRegisteredPhoneRunnable(new VerifyRegisterPhoneTask.onVerifySuccessRunnable() {
            @Override
            public void run(RegPhoneInfo info) {
              Bundle inputRegisterPasswordExtras =
                  InputRegisterPasswordFragment.getSetPasswordExtras(phoneNum, info.getTicket(), true,
                      LoginBaseFragment.this.getArguments());
              Intent intent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_REG");
              intent.putExtras(inputRegisterPasswordExtras);

              String packageName = getActivity().getPackageName();
              // Limits the intent to this app's own package, so no other app can take the
              // registration action.
              intent.setPackage(packageName);
              startActivityForResult(intent, REQUEST_FOR_REGISTER_ACTIVITY);
            }
          }).
          setPossiblyRecycledPhoneRunnable(new VerifyRegisterPhoneTask.onVerifySuccessRunnable() {
            @Override
            public void run(RegPhoneInfo info) {
              Intent intent=new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_REG");
              Bundle extras=AccountRecycleFragment.getAccountRecycleExtras(
                  info.getUserId(), info.getUserName(), info.getTicket(), phoneNum, true,
                  getArguments());
              intent.putExtras(extras);
              String packageName =getActivity().getPackageName();
              intent.setPackage(packageName);
              startActivityForResult(intent, REQUEST_FOR_REGISTER_ACTIVITY);
            }
          }).build();

    verifyPhoneTask.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    addRegisterPhoneRelatedTask(verifyPhoneTask);
  }

  /**
   * Null tasks are ignored, so the list holds only real tasks.
   */
  private void addRegisterPhoneRelatedTask(RegisterRelatedTask task) {
    if (task != null) {
      mRegPhoneRelatedTasks.add(task);
    }
  }

  private void clearRegisterPhoneRelatedTask() {
    // Cancels each unfinished task with interruption, then empties the list.
    for (RegisterRelatedTask task : mRegPhoneRelatedTasks) {
      if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
        task.cancel(true);
      }
    }
    mRegPhoneRelatedTasks.clear();
  }

  protected void onDownLinkPhoneRegister() {
    statPhoneRegisterCountEvent("visit_downLink_reg_page", false);
    statAddAccountCountEvent("click_reg_btn");

    // Down-link phone registration: copies all fragment arguments into the intent and adds the
    // register type as its ordinal.
    Intent registerIntent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_REG");
    registerIntent.putExtras(getArguments());
    registerIntent.putExtra("register_type_index",
        RegisterType.DOWN_LINK_PHONE.ordinal());
    String packageName = getActivity().getPackageName();
    registerIntent.setPackage(packageName);
    startActivityForResult(registerIntent, REQUEST_FOR_REGISTER_ACTIVITY);
  }

  protected void checkFindDeviceStatusIfNecessary() {
    // Without a host this does nothing.
    if (mOnLoginInterface != null) {
      // check find device status
      mOnLoginInterface.onCheckFindDeviceStatus(mServiceId);
    }
  }

  /**
   * Stores whichever of the account name, region and phone number are available, skipping missing
   * views or a null region. commit writes synchronously.
   */
  private void saveLastLoginAccountName() {
    SharedPreferences preferences = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    if (mAccountNameView != null) {
      editor.putString(PREF_LAST_LOGIN_ACCOUNT_NAME_KEY, mAccountNameView.getText().toString());
    }

    if (mLocaleRegion != null) {
      editor.putString(PREF_LAST_LOGIN_COUNTRY_ISO_KEY, mLocaleRegion);
    }

    if (mPhoneAccountNameView != null) {
      editor.putString(PREF_LAST_LOGIN_PHONE_NUM_KEY, mPhoneAccountNameView.getText().toString());
    }

    editor.commit();
  }

  protected String getLastLoginAccountName() {
    SharedPreferences preferences = getActivity().getSharedPreferences(PREF_NAME,
        Context.MODE_PRIVATE);
    // Null when no login has been saved yet.
    return preferences.getString(PREF_LAST_LOGIN_ACCOUNT_NAME_KEY, null);
  }

  protected String getLastLoginPhoneNum() {
    SharedPreferences preferences = getActivity().getSharedPreferences(PREF_NAME,
        Context.MODE_PRIVATE);
    return preferences.getString(PREF_LAST_LOGIN_PHONE_NUM_KEY, null);
  }

  protected String getLastLoginCountryISO() {
    SharedPreferences preferences = getActivity().getSharedPreferences(PREF_NAME,
        Context.MODE_PRIVATE);
    return preferences.getString(PREF_LAST_LOGIN_COUNTRY_ISO_KEY, null);
  }

  /**
   * The skip dialog also waits for the host's find-device check, like a login attempt.
   */
  protected void blockingSkipLoginDialogForFindDevice() {
    blockingLoginOrRegister(new Runnable() {
      @Override
      public void run() {
        showMIUIProvisionSkipSignInDialog();
      }
    });
  }

  private void showMIUIProvisionSkipSignInDialog() {
    statLoginCountEvent("provision_click_skip_login_btn");
    final SimpleDialogFragment dialogFragment = new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
        .setTitle(getString(R.string.passport_skip_setup_account_title))
        .setMessage(getString(R.string.passport_skip_setup_account_msg))
        .create();
    dialogFragment.setNegativeButton(android.R.string.cancel, null);
    // Confirming sets RESULT_OK on the activity and finishes it; cancel only closes the dialog.
    dialogFragment.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        statLoginCountEvent("provision_click_confirm_skip_login_btn");
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
      }
    });
    dialogFragment.show(getFragmentManager(), "SkipAlert");
  }

  final TextWatcher mTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }
  
      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }
  
      @Override
      public void afterTextChanged(Editable editable) {
          // Reads the password view itself rather than the Editable; both hold the same text here.
          updatePwdTextChangedViewStates(TextUtils.isEmpty(mAccountPwdView.getText().toString()));
      }
  };

  protected void blockingLoginOrRegister(Runnable runnable) {
    // A null runnable or a missing host means nothing runs.
    if (runnable != null && mOnLoginInterface != null) {
      mOnLoginInterface.blockingForCheckFindDevice(runnable, mServiceId);
    }
  }

  public void setOnLoginInterface(OnLoginInterface onLoginInterface) {
    mOnLoginInterface = onLoginInterface;
  }

  /**
   * Subclasses return true to make Back finish this screen with RESULT_CANCELED instead of using
   * the default handling.
   */
  protected boolean isBackStackLoginFragment() {
    return false;
  }

  @Override
  public boolean onBackPressed() {
    boolean handled = false;
    if (isBackStackLoginFragment()) {
      finishOnResult(Activity.RESULT_CANCELED);
      handled = true;
    } else {
      handled = super.onBackPressed();
    }
    return handled;
  }

  /**
   * Receives whether the phone is activated, in answer to onCheckPhoneIsActivated.
   */
  public interface PhoneActivatedResultRunnable {
    public void run(boolean isActivated);
  }
}
