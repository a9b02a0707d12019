package com.raltara.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows, of its children tagged with a state ("run_states_connecting", "run_states_connect_success",
 * "run_states_connect_fail"), only those of the current state; untagged children always show.
 */
public class TMSDKWifiExclusiveLayout extends FrameLayout {
    public TMSDKWifiExclusiveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call again after adding children, because new ones keep their own visibility until then.
     */
    public void setCurrentState(String state) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            // Tags are compared with equals, so a null state hides every tagged child and keeps
            // only the untagged ones.
            child.setVisibility(tag == null || tag.equals(state) ? View.VISIBLE : View.GONE);
        }
    }
}
