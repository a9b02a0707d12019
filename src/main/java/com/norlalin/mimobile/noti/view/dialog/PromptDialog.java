/*
 * A dialog with a title, a message and three actions: operator, call again and cancel. The caller
 * supplies the texts and every click handler. The operator and call-again actions can be hidden
 * together.
 */
package com.norlalin.mimobile.noti.view.dialog;

import android.app.Dialog;
import android.content.Context;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norlalin.mimobile.noti.R;

public class PromptDialog extends Dialog {

    private TextView messageView, operatorView, callAgainView, cancelView, titleView;

    public PromptDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_prompt, null);
        messageView = (TextView) view.findViewById(R.id.tv_prompt);
        operatorView = (TextView) view.findViewById(R.id.call_Operator_prompt);
        callAgainView = (TextView) view.findViewById(R.id.callagin_prompt);
        cancelView = (TextView) view.findViewById(R.id.cancel_prompt);
        titleView = (TextView) view.findViewById(R.id.title_prompt);
        super.setContentView(view);
    }

    /**
     * No action dismisses the dialog by default, so each listener must close it if needed.
     */
    public void setCancelListener(View.OnClickListener cancelListener) {
        cancelView.setOnClickListener(cancelListener);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setOperatorListener(View.OnClickListener operatorListener) {
        operatorView.setOnClickListener(operatorListener);
    }

    /**
     * The two call actions are always shown or hidden together. GONE also removes them from the
     * layout, so the remaining views close the gap.
     */
    public void setOperatorVisible(boolean visible) {
        if (visible) {
            operatorView.setVisibility(View.VISIBLE);
            callAgainView.setVisibility(View.VISIBLE);
        } else {
            operatorView.setVisibility(View.GONE);
            callAgainView.setVisibility(View.GONE);
        }
    }

    /**
     * This String overload is chosen over Dialog.setTitle(CharSequence) for String arguments. The
     * text therefore goes into the layout's title view, not the window title.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setCallAgainListener(View.OnClickListener callAgainListener) {
        callAgainView.setOnClickListener(callAgainListener);
    }
}
