/*
 * Keeps a Switch in the hosting Activity in step with the Wi-Fi state reported by WifiController,
 * and toggles Wi-Fi when the Switch is tapped. Views are bound only in onResume, not in the
 * constructor, so onWifiEnabled and onWifiDisabled do nothing before then. Every lookup is
 * null-checked, so a layout without these views leaves the adapter inert.
 */
package com.raltara.ui.view.hint;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.raltara.ui.ResManager;
import com.raltara.ui.view.IAdapter;

import calvilia.Presenter;
import calvilia.WifiController;

public class WifiSwitchAdapter implements IAdapter {
    private Switch wifiSwitch;
    private TextView hintText;
    private Context mContext;
    private View rootView;

    public WifiSwitchAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void registerPresenter(Presenter presenter) {
    }

    @Override
    public void onResume(Context context) {
        setupView(context);
    }

    private void setupView(Context context) {
        mContext = context;
        rootView = ((Activity) mContext).findViewById(ResManager.id("tmsdk_wifi_wifi_switch_layout"));
        if (rootView != null) {
            hintText = (TextView) rootView.findViewById(ResManager.id("tmsdk_wifi_switch_hint"));
            wifiSwitch = (Switch) rootView.findViewById(ResManager.id("tmsdk_wifi_wifi_switch"));
            if (wifiSwitch != null) {
                wifiSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Chooses the new state from WifiController rather than from the Switch's
                        // own checked state.
                        if (WifiController.getInstance().isWifiEnabled()) {
                            WifiController.getInstance().setWifiEnabled(false);
                        } else {
                            WifiController.getInstance().setWifiEnabled(true);
                        }
                    }
                });

                // Syncs the switch and hint once at bind time; later changes rely on callers
                // invoking onWifiEnabled or onWifiDisabled.
                if (WifiController.getInstance().isWifiEnabled()) {
                    onWifiEnabled();
                } else {
                    onWifiDisabled();
                }
            }
        }
    }

    /**
     * Touches views directly without runOnUiThread, unlike the callbacks in the other adapters.
     */
    public void onWifiEnabled() {
        if (hintText != null) {
            hintText.setVisibility(View.GONE);
        }
        if (wifiSwitch != null) {
            wifiSwitch.setChecked(true);
        }
    }

    public void onWifiDisabled() {
        if (hintText != null) {
            hintText.setVisibility(View.VISIBLE);
        }
        if (wifiSwitch != null) {
            wifiSwitch.setChecked(false);
        }
    }
}
