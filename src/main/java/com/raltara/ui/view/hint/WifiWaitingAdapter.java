/*
 * Shows or hides a waiting view found in the hosting Activity, posting each visibility change to
 * the UI thread so callers may be on any thread. The view is looked up in the constructor and
 * again on each onResume, so it follows the Activity's current layout. The Context must be an
 * Activity, and the view must exist or the visibility calls throw.
 */
package com.raltara.ui.view.hint;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.raltara.ui.ResManager;
import com.raltara.ui.view.IAdapter;

import calvilia.Presenter;
import calvilia.WaitingPresenter;

public class WifiWaitingAdapter implements IAdapter {
    private WaitingPresenter presenter;
    private Context mContext;
    private View rootView;

    public WifiWaitingAdapter(Context context) {
        setupView(context);
    }

    @Override
    public void registerPresenter(Presenter presenter) {
        this.presenter = (WaitingPresenter) presenter;
    }

    public void setViewVisible() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rootView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setViewGone() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rootView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume(Context context) {
        setupView(context);
    }

    private void setupView(Context context) {
        mContext = context;
        rootView = ((Activity) mContext).findViewById(ResManager.id("tmsdk_wifi_waiting"));
    }
}
