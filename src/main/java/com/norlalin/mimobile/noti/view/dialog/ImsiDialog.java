/*
 * A dialog with a message, a checkbox and cancel and call buttons. It sets no actions itself: the
 * caller fills in the text and attaches a listener to each control.
 */
package com.norlalin.mimobile.noti.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norlalin.mimobile.noti.R;

public class ImsiDialog extends Dialog {

    private TextView messageView, cancelView, callView;
    private CheckBox checkBox;

    public ImsiDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.imsi_dialog, null);
        messageView = (TextView) view.findViewById(R.id.tv_imsi_dialog);
        checkBox = (CheckBox) view.findViewById(R.id.cb_imsi_dialog);
        cancelView = (TextView) view.findViewById(R.id.cancel_imsi_dialog);
        callView = (TextView) view.findViewById(R.id.call_imsi_dialog);
        // No control dismisses the dialog by default, so the cancel and call listeners must close
        // it themselves.
        super.setContentView(view);
    }


    public void setCancelListener(View.OnClickListener cancelListener) {
        cancelView.setOnClickListener(cancelListener);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setCallListener(View.OnClickListener callListener) {
        callView.setOnClickListener(callListener);
    }

    /**
     * Uses a click listener rather than a checked-change listener. It fires only on taps, not on
     * setChecked calls, and the listener must read isChecked itself.
     */
    public void setCheckBoxListener(View.OnClickListener listener){
        checkBox.setOnClickListener(listener);
    }
}
