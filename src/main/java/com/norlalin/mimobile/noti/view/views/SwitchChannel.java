package com.norlalin.mimobile.noti.view.views;

import android.content.Context;
import android.util.AttributeSet;

import com.norlalin.mimobile.noti.model.sp.PerminssionSp;

/**
 * The switch for the channel setting; it starts from the stored channel state.
 */
public class SwitchChannel extends MySwitch {

    public interface OnChannelCheckChangeListener extends OnCheckChangeListener {
    }

    public SwitchChannel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean storedState() {
        // Called from MySwitch's constructor, so it must not depend on SwitchChannel's own fields.
        return PerminssionSp.getChannelStatePermission();
    }
}
