/*
 * Hosts the login flow: after a launch check and an existing-account check, it adds one login
 * fragment to the content view and finishes with RESULT_OK, the user id and the auth token when
 * that fragment reports success. A one-shot intent flag picks the registered-but-not-recycled
 * phone fragment; otherwise the fragment is chosen by the default locale's country and the app
 * config download is started. Device-id work runs through a DeviceIdRunnableWrapper kept in a
 * field so that permission results reach the latest wrapper, which must be built on the main
 * thread.
 */
package com.xiaomi.passport.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.sdk.support.LaunchChecker;
import com.xiaomi.passport.Build;
import com.xiaomi.passport.R;
import com.xiaomi.passport.data.SetupData;
import com.xiaomi.passport.task.DownLoadAppConfigRunnable;
import com.xiaomi.passport.utils.DeviceIdRunnableWrapper;
import com.xiaomi.passport.utils.FriendlyFragmentUtils;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

import java.util.Locale;

/**
 * Activity which displays a login screen to the user.
 */
public class LoginActivity extends BaseActivity implements LoginBaseFragment.OnLoginInterface,
        LoginStep2InputFragment.OnLoginInterface {
    /**
     * Set by either success callback; once true, onResume no longer calls finishIfAccountExist and
     * only applies the portrait lock.
     */
    private boolean mLoginSuccess;
    private final int REQUEST_CODE_DEVICE_ID_PERMISSION = 1;
    /**
     * Holds only the latest wrapper; replaced on each onRequestDeviceId call and released in
     * onDestroy.
     */
    private DeviceIdRunnableWrapper loginRunnableWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed launch check ends the activity before any account check or fragment work runs.
        if (!new LaunchChecker().check(this)) {
            finish();

            return;
        }

        // Login UI is built only when the inherited finishIfAccountExist returns false.
        if (!finishIfAccountExist()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.passport_login_title);
            }

            final Intent intent = getIntent();
            // On this path the intent extras go to the fragment unchanged, and neither the config
            // download nor the SetupData reset happens.
            if (isRegisteredButNotRecycledPhoneLogin()) {
                RegisteredNotRecycledPhoneLoginFragment fragment = new RegisteredNotRecycledPhoneLoginFragment();
                fragment.setArguments(intent.getExtras());
                fragment.setOnLoginInterface(this);
                FriendlyFragmentUtils.addFragment(getFragmentManager(), android.R.id.content, fragment);
            } else {
                addAccountLoginFragment();
                SetupData.setRegAccount(null);
            }
        }
    }

    private void addAccountLoginFragment() {
        downLoadAppConfig();
        LoginBaseFragment fragment = getLoginFragment();
        Bundle bundle = getIntent().getExtras();
        // Extras may be absent, so an empty Bundle is made to carry the region key.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // Adds the default country code, e.g. "CN" for Locale.CHINA, under
        // extra_build_region_info.
        bundle.putString("extra_build_region_info", Locale.getDefault().getCountry());
        fragment.setArguments(bundle);
        fragment.setOnLoginInterface(this);
        FriendlyFragmentUtils.addFragment(getFragmentManager(), android.R.id.content, fragment);
    }

    private LoginBaseFragment getLoginFragment() {
        if (isRegisteredButNotRecycledPhoneLogin()) {
            return new RegisteredNotRecycledPhoneLoginFragment();
        } else {
            // A country equal to Locale.CHINA's "CN" gets AccountLoginFragment; any other country
            // gets PhoneAccountLoginFragment.
            return TextUtils.equals(Locale.getDefault().getCountry(), Locale.CHINA.getCountry()) ?
                    new AccountLoginFragment() :
                    new PhoneAccountLoginFragment();
        }
    }

    private boolean isRegisteredButNotRecycledPhoneLogin() {
        // the flag is consumed: it is removed from the intent once read
        final boolean isPhoneRegisteredButNotRecycledResult = getIntent().getBooleanExtra(
                "registered_but_not_recycled_phone", false);
        getIntent().removeExtra("registered_but_not_recycled_phone");

        return isPhoneRegisteredButNotRecycledResult;
    }

    private void downLoadAppConfig() {
        // The download is only submitted to the shared executor from inside the runnable handed to
        // onRequestDeviceId, so it starts when the wrapper runs that runnable.
        onRequestDeviceId(new Runnable() {
            @Override
            public void run() {
                XiaomiPassportExecutor.getSingleton().execute(new DownLoadAppConfigRunnable(getApplication()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Short-circuit: after a login success finishIfAccountExist is skipped; e.g. no success,
        // no existing account and a phone gives portrait, while a tablet is never locked here.
        if ((mLoginSuccess || !finishIfAccountExist()) && !Build.IS_TABLET) {
            SysHelper.setOrientationPortrait(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (loginRunnableWrapper != null) {
            loginRunnableWrapper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the latest wrapper; with none built they are ignored.
        if (loginRunnableWrapper != null) {
            loginRunnableWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void processLoginResult(String userId, String authToken) {
        finishOnResult(RESULT_OK, userId, authToken);
    }

    @Override
    public void onLoginSuccess(String userId, String authToken) {
        mLoginSuccess = true;
        processLoginResult(userId, authToken);
    }

    @Override
    public void onCheckPhoneIsActivated(LoginBaseFragment.PhoneActivatedResultRunnable phoneActivatedResultRunnable) {

    }

    @Override
    public void onCheckFindDeviceStatus(String serviceId) {

    }

    @Override
    public void blockingForCheckFindDevice(Runnable runnable, String serviceId) {
        // Runs the runnable at once on the calling thread; a null runnable is ignored.
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void onLoginSuccessByStep2(String userId, String authToken) {
        mLoginSuccess = true;
        processLoginResult(userId, authToken);
    }

    public void onRequestDeviceId(Runnable runnable) {
        newLoginRunnableWrapper(runnable).run();
    }

    private DeviceIdRunnableWrapper newLoginRunnableWrapper(Runnable runnable) {
        // Enforces main-thread use, since the field is read and replaced without locking.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("newLoginRunnableWrapper should only be called from main thread.");
        }
        if (loginRunnableWrapper != null) {
            loginRunnableWrapper = null;
        }
        // Replaces any earlier wrapper, so later permission results reach only this one; each
        // wrapper gets the same request code.
        loginRunnableWrapper = new DeviceIdRunnableWrapper.Builder()
                .requestCode(REQUEST_CODE_DEVICE_ID_PERMISSION)
                .runnable(runnable)
                .activity(this)
                .build();
        return loginRunnableWrapper;
    }
}
