package com.xiaomi.passport.ui;

/**
 * The login screen outside China: name (or phone) and password, without SIM registration.
 */
public class PhoneAccountLoginFragment extends LoginBaseFragment {

    /**
     * Always true for this login screen.
     */
    @Override
    protected boolean isBackStackLoginFragment() {
        return true;
    }
}
