/*
 * Shows a hint panel for cases where no Wi-Fi list can be shown: no data, Wi-Fi switched off and
 * missing location permission. Each case posts to the UI thread, sets the hint text and
 * reconfigures one shared action view. That view's label and click listener switch between a
 * refresh that calls the presenter and a request to WifiController to enable Wi-Fi. The view
 * references are looked up again on every onResume, and the Context must be an Activity because
 * every method casts it.
 */
package com.raltara.ui.view.hint;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raltara.ui.ResManager;
import com.raltara.ui.view.IAdapter;

import calvilia.NoWifiPresenter;
import calvilia.Presenter;
import calvilia.WifiController;

public class WifiNoneAdapter implements IAdapter {
    private NoWifiPresenter presenter;
    private TextView hintText;
    private View actionView;
    private Context mContext;
    private View rootView;

    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // presenter stays null until registerPresenter is called, so a tap on refresh before
            // that throws.
            presenter.refresh();
        }
    };

    private View.OnClickListener openWifiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WifiController.getInstance().setWifiEnabled(true);
        }
    };

    public WifiNoneAdapter(Context context) {
        setupView(context);
    }

    @Override
    public void registerPresenter(Presenter presenter) {
        this.presenter = (NoWifiPresenter) presenter;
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

    public void showToast(String hint) {
        // Looper.prepare gives the calling thread a message queue so a Toast can be created on it;
        // Looper.loop then runs that queue and does not return until the looper quits.
        Looper.prepare();
        Toast.makeText(mContext, hint, Toast.LENGTH_LONG).show();
        Looper.loop();
    }

    public void onNoData() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hintText.setText(mContext.getString(ResManager.string("tmsdk_wifi_no_wifi")));
                // The same action view serves both refresh and open-Wi-Fi, so its visibility,
                // label and listener are always set together.
                actionView.setVisibility(View.VISIBLE);
                ((TextView) actionView).setText(mContext.getResources().getString(ResManager.string("tmsdk_wifi_update")));
                actionView.setOnClickListener(refreshClickListener);
            }
        });
    }

    public void onNoWifi() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hintText.setText("WIFI已关闭，请手动打开");
                actionView.setVisibility(View.VISIBLE);
                ((TextView) actionView).setText(mContext.getResources().getString(ResManager.string("tmsdk_wifi_open_wifi")));
                actionView.setOnClickListener(openWifiClickListener);
            }
        });
    }

    public void onNoPermission() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hintText.setText("无位置权限，请到系统设置中设置");
                // Only hidden, with no listener change, so the last listener stays attached but
                // cannot be tapped.
                actionView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume(Context context) {
        setupView(context);
    }

    private void setupView(Context context) {
        mContext = context;
        rootView = ((Activity) mContext).findViewById(ResManager.id("tmsdk_wifi_no_wifi"));
        hintText = (TextView) rootView.findViewById(ResManager.id("tmsdk_wifi_no_wifi_hint"));
        actionView = rootView.findViewById(ResManager.id("tmsdk_wifi_refresh"));
    }
}
