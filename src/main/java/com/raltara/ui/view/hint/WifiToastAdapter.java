/*
 * Implements the adapter interface with empty bodies: it keeps the Context from construction, and
 * registerPresenter, onResume, showWifiDisableToast and onWifiOff all return without doing
 * anything.
 */
package com.raltara.ui.view.hint;

import android.content.Context;

import com.raltara.ui.view.IAdapter;

import calvilia.Presenter;

public class WifiToastAdapter implements IAdapter {
    private Context mContext;

    public WifiToastAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void registerPresenter(Presenter presenter) {
    }

    public void showWifiDisableToast() {
    }

    public void onWifiOff() {
    }

    @Override
    public void onResume(Context context) {
    }
}
