/*
 * A dialog showing a warning text with confirm and cancel buttons. The caller sets the confirm
 * label and both click handlers. setWarning can colour a fixed range of the warning text red,
 * chosen by a kind code.
 */
package com.norlalin.mimobile.noti.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norlalin.mimobile.noti.R;

public class WarningDialog extends Dialog{
    private TextView warningText,confirmView,cancelView;
    /**
     * Holds the styled text from the last setWarning call.
     */
    private SpannableStringBuilder spannableText;

    public WarningDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View view= LayoutInflater.from(getContext()).inflate(R.layout.warring_dialog,null);
        warningText=(TextView) view.findViewById(R.id.tv_warring);
        confirmView=(TextView) view.findViewById(R.id.tuiding_warring_dialog);
        cancelView=(TextView) view.findViewById(R.id.cancel_warring_dialog);

        super.setContentView(view);
    }


    /**
     * The confirm button has no built-in dismiss, so the listener must close the dialog.
     */
    public void setConfirmListener(View.OnClickListener clickListener){
        confirmView.setOnClickListener(clickListener);
    }
    public void setConfirmText(String s){
        confirmView.setText(s);
    }

    /**
     * kind 1 colours characters 17 to 26 red, because the span end of 27 is exclusive. kind 2
     * colours characters 15 to 24. Any other kind shows plain text. The warning must be at least
     * 27 or 25 characters long, otherwise setSpan throws. For example, a 30-character warning with
     * kind 1 gets 10 red characters.
     */
    public void setWarning(String warning,int kind){
        spannableText=new SpannableStringBuilder(warning);
        if (kind==1){
            spannableText.setSpan(new ForegroundColorSpan(Color.RED),17, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            warningText.setText(spannableText);
        }else if (kind==2){
            spannableText.setSpan(new ForegroundColorSpan(Color.RED),15, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            warningText.setText(spannableText);
        }else {
            warningText.setText(warning);
        }

    }

    /**
     * Like confirm, the cancel listener must dismiss the dialog itself.
     */
    public void setCancelListener(View.OnClickListener canceListener){
        cancelView.setOnClickListener(canceListener);
    }
}
