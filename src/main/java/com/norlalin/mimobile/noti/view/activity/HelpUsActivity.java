/*
 * Static help screen with a back control that finishes the activity and a notch spacer whose
 * visibility follows a system property.
 */
package com.norlalin.mimobile.noti.view.activity;

import android.os.SystemProperties;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.base.BaseActivity;

public class HelpUsActivity extends BaseActivity {

    private TextView backText;
    private RelativeLayout rootLayout;
    private View notchView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    public void initViews() {
        backText=findViewById(R.id.back_help);
        rootLayout=findViewById(R.id.rl_help);
        notchView = findViewById(R.id.liuhai_help);
        // SystemProperties.getInt returns the default 0 when the property is unset, so devices
        // without it hide the spacer.
        if (SystemProperties.getInt("ro.miui.notch", 0) == 1) {
            notchView.setVisibility(View.VISIBLE);
        } else {
            notchView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        backText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                finish();
                }
               });

    }
}
