package com.xiaomi.passport.ui;

/**
 * Implemented by a screen that wants the back press before its activity handles it.
 */
public interface OnBackListener {
    /**
     * @return true when the back press was handled
     */
    boolean onBackPressed();
}
