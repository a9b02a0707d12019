/*
 * Every account screen extends this activity. Before the platform onCreate runs, it stores the
 * application context. Before finishing, it answers the AccountAuthenticatorResponse found in the
 * intent extra "accountAuthenticatorResponse". Back presses go first to the one registered
 * OnBackListener.
 */
package com.xiaomi.passport.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.xiaomi.passport.api.AppContextHolder;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.AuthenticatorUtil;

/**
 * Base of the account screens: answers the waiting AccountManager caller when it finishes, and
 * lets the shown fragment take the back press first.
 */
public class BaseActivity extends Activity implements OnBackNotifier {
    /**
     * Holds at most one listener: setting a new one replaces the old, and null restores plain back
     * handling.
     */
    private OnBackListener mOnBackListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so fragments that super.onCreate restores can already use the
        // application context.
        AppContextHolder.setApplicationContext(getApplication());
        super.onCreate(savedInstanceState);
    }

    public boolean isTranslucentStatusBar() {
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    /**
     * Only one com.xiaomi account may exist: with one, the screen answers with it and finishes.
     */
    protected boolean finishIfAccountExist() {
        Account account = AccountHelper.getXiaomiAccount(this);
        if (account == null) {
            return false;
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // The waiting caller gets the existing account's name and type, so its request ends with
        // that account instead of a new one.
        AuthenticatorUtil.handleAccountAuthenticatorResponse(
                getIntent().getParcelableExtra("accountAuthenticatorResponse"), result);
        setResult(RESULT_OK);
        finish();
        return true;
    }

    public void finishOnResult(int resultCode, String userId, String authToken) {
        // The result code, user id and auth token go to the AccountManager caller as a response
        // bundle. setResult then reports the same code to a startActivityForResult caller.
        AuthenticatorUtil.handleAccountAuthenticatorResponse(getIntent().getParcelableExtra("accountAuthenticatorResponse"),
                AccountHelper.getAccountAuthenticatorResponseResult(resultCode, userId, authToken));
        setResult(resultCode);
        finish();
    }

    @Override
    public void setOnBackListener(OnBackListener listener) {
        mOnBackListener = listener;
    }

    @Override
    public OnBackListener getOnBackListener() {
        return mOnBackListener;
    }

    @Override
    public void onBackPressed() {
        // The listener gets the press first; the default back action runs only when it returns
        // false or none is set.
        if (mOnBackListener != null && mOnBackListener.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
