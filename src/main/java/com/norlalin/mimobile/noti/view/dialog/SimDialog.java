/*
 * A dialog for choosing between two SIM cards. Each card row has an icon, a label and a number.
 * The caller sets the icons, numbers, label colours and a touch listener per row, while cancel
 * dismisses the dialog.
 */
package com.norlalin.mimobile.noti.view.dialog;

import android.app.Dialog;
import android.content.Context;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlalin.mimobile.noti.R;

public class SimDialog extends Dialog {
    private ImageView sim1Image, sim2Image;
    private TextView card1Text, card2Text, number1Text, number2Text, cancelView;
    private LinearLayout card1Layout, card2Layout;

    public SimDialog(@NonNull Context context) {
        super(context);
        initView(context);
    }

    /**
     * Changes only the label's text colour. The color argument is a colour value, not a resource
     * ID.
     */
    public void setCard1Color(int color) {

        card1Text.setTextColor(color);
    }

    /**
     * Public and run by the constructor. Calling it again inflates a new layout, replaces the
     * content and repoints every field, dropping listeners set earlier.
     */
    public void initView(Context context) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sim, null);
        sim1Image = (ImageView) view.findViewById(R.id.ivsim1_dialog_sim);
        sim2Image = (ImageView) view.findViewById(R.id.ivsim2_dialog_sim);
        card1Text = (TextView) view.findViewById(R.id.card1_dialog_sim);
        card2Text = (TextView) view.findViewById(R.id.card2_dialog_sim);
        number1Text = (TextView) view.findViewById(R.id.number1_dialog_sim);
        number2Text = (TextView) view.findViewById(R.id.number2_dialog_sim);
        cancelView = (TextView) view.findViewById(R.id.cancel_dialog_sim);

        card1Layout = (LinearLayout) view.findViewById(R.id.llCard1_simdialog_sim);
        card2Layout = (LinearLayout) view.findViewById(R.id.llCard2_simdialog_sim);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        super.setContentView(view);
    }

    /**
     * The listener is set on the whole row layout, not just the label. Its return value from
     * onTouch decides whether the touch is consumed.
     */
    public void setCard1TouchListener(View.OnTouchListener listener) {

        card1Layout.setOnTouchListener(listener);
    }

    public void setNumber1(String s) {

        number1Text.setText(s);
    }

    public void setCard2Color(int color) {

        card2Text.setTextColor(color);
    }

    /**
     * Same as the card 1 touch hook, but for the second row.
     */
    public void setCard2TouchListener(View.OnTouchListener listener) {

        card2Layout.setOnTouchListener(listener);
    }

    public void setNumber2(String s) {

        number2Text.setText(s);
    }

    /**
     * Expects a drawable resource ID, which setImageResource loads.
     */
    public void setSim1ImageResource(int resource) {

        sim1Image.setImageResource(resource);
    }

    public void setSim2ImageResource(int resource) {

        sim2Image.setImageResource(resource);
    }
}
