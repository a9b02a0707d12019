/*
 * Drives a promotional banner that is bound either to a view already in the hosting Activity or to
 * a freshly inflated standalone layout. It fills the main title, subtitle and button text from
 * BannerAction.loadContents, and a tap on the button runs a BannerAction. setupView and setContent
 * both cast the stored Context to Activity, so every Context passed in, including the one given to
 * initStandaloneView, must be an Activity.
 */
package com.raltara.ui.view.hint;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raltara.ui.ResManager;
import com.raltara.ui.view.IAdapter;
import com.raltara.ui.view.utils.Util;

import calvilia.BannerAction;
import calvilia.BannerPresenter;
import calvilia.Presenter;

public class WifiBannerAdapter implements IAdapter {
    private BannerPresenter presenter;
    private TextView button;
    private TextView mainTitle;
    private TextView subTitle;
    private Context mContext;
    private View rootView;
    /**
     * Replaced wholesale by loadContents; only a non-null result of exactly three entries (main
     * title, subtitle, button text) is shown.
     */
    private String[] contents = new String[3];

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BannerAction action = new BannerAction(mContext);
            action.execute(0);
        }
    };

    public WifiBannerAdapter(Context context) {
        setupView(context);
    }

    public Context getContext() {
        return mContext;
    }

    public void setContent() {
        // Fallback passed to loadContents: three '|'-separated groups, each holding three
        // ';'-separated parts.
        String defaultContent = "连接全国1亿免费WiFi;升级WiFi管家完整版;立即升级|连接全国1亿免费WiFi;升级WiFi管家完整版;免流量开启|连接全国1亿免费WiFi;使用WiFi管家完整版;马上试试";
        contents = BannerAction.loadContents(defaultContent);
        if (contents != null && contents.length == 3) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainTitle.setText(contents[0]);
                    subTitle.setText(contents[1]);
                    button.setText(contents[2]);

                    int width = mContext.getResources().getDimensionPixelSize(ResManager.dimen("tmsdk_wifi_banner_button_width"));
                    float defaultSize = button.getTextSize();

                    // Passes the button's width from resources and its current text size as the
                    // starting size, together with the label.
                    Util.adjustTvTextSize(button, width, defaultSize, contents[2]);
                }
            });
        }
    }

    @Override
    public void registerPresenter(Presenter presenter) {
        this.presenter = (BannerPresenter) presenter;
    }

    @Override
    public void onResume(Context context) {
        setupView(context);
        setContent();
        rootView.setVisibility(View.GONE);
    }

    private void setupView(Context context) {
        mContext = context;
        // The banner must be in the Activity's current layout, because a null result here makes
        // the next line throw.
        rootView = ((Activity) mContext).findViewById(ResManager.id("tmsdk_wifi_banner"));
        rootView.setVisibility(View.GONE);
        bindChildViews();
    }

    public View initStandaloneView(Context context) {
        mContext = context;
        // Inflated with no parent, so the returned view is detached and the caller must add it to
        // a hierarchy.
        rootView = LayoutInflater.from(mContext).inflate(ResManager.layout("wifi_sdk_banner"), null);
        bindChildViews();
        setContent();
        return rootView;
    }

    private void bindChildViews() {
        button = (TextView) rootView.findViewById(ResManager.id("tmsdk_wifi_button"));
        button.setOnClickListener(clickListener);
        mainTitle = (TextView) rootView.findViewById(ResManager.id("tmsdk_wifi_main_title"));
        subTitle = (TextView) rootView.findViewById(ResManager.id("tmsdk_wifi_sub_title"));
    }
}
