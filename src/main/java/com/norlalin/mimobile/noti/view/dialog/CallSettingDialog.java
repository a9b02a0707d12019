/*
 * A dialog that shows a settings layout and exposes one clickable activate view, whose action the
 * caller supplies.
 */
package com.norlalin.mimobile.noti.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norlalin.mimobile.noti.R;

public class CallSettingDialog extends Dialog {
    private TextView activateView;

    public CallSettingDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.call_setting_dialog, null);
        activateView = (TextView) view.findViewById(R.id.tv_setting_jihuo);
        super.setContentView(view);
    }

    /**
     * Nothing dismisses this dialog by default, so the listener is responsible for closing it.
     */
    public void setActivateListener(View.OnClickListener listener){
        activateView.setOnClickListener(listener);
    }
}
