package com.norlalin.mimobile.noti.view.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * SwipeRefreshLayout that can start a refresh from code: it shows the refresh state and calls the
 * listener's onRefresh, as a pull-down would.
 */
public class MineSwipeRefreashLayout extends SwipeRefreshLayout {

    private OnRefreshListener refreshListener;

    public MineSwipeRefreashLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        // Kept so that setRefresh can call the same listener a pull-down calls.
        this.refreshListener = listener;
    }

    public void setRefresh() {
        // setRefreshing(true) alone never calls onRefresh, so it is called here.
        setRefreshing(true);
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }
}
