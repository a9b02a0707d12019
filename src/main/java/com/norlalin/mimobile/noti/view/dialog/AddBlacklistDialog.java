/*
 * A dialog for entering a phone number. It inflates a layout with a number field and cancel and OK
 * buttons. Cancel dismisses the dialog on its own. The caller attaches the OK action and reads the
 * typed text through getNumber.
 */
package com.norlalin.mimobile.noti.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norlalin.mimobile.noti.MiRoamApp;
import com.norlalin.mimobile.noti.R;

public class AddBlacklistDialog extends Dialog {
    private TextView cancelView,okView;
    private EditText numberEdit;

    public AddBlacklistDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_addblack, null);
        cancelView = (TextView) view.findViewById(R.id.cancel_addblack_dialog);
        okView = (TextView) view.findViewById(R.id.ok_addblack_dialog);
        numberEdit = (EditText) view.findViewById(R.id.edtnumber_black_dialog);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // All view lookups use the inflated view, so they work before it is set as content.
        super.setContentView(view);
    }

    /**
     * An empty field yields an empty string, not null. The toast and the null result occur only
     * when getText() itself returns null.
     */
    public String getNumber() {
        String number = null;
        if (numberEdit.getText() != null) {
            number = numberEdit.getText().toString();
        } else {
            Toast.makeText(MiRoamApp.mContextGlobal, "输入的电话号不能为空", Toast.LENGTH_SHORT).show();
        }
        return number;
    }

    /**
     * The OK button has no built-in dismiss, so the listener must close the dialog if that is
     * wanted.
     */
    public void setOkListener(View.OnClickListener okListener) {
        okView.setOnClickListener(okListener);
    }
}
