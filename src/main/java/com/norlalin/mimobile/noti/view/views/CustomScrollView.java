/*
 * Forwards each scroll position change to one listener after ScrollView has handled it, passing
 * the view with the new and old offsets. Only one listener is held; setting another replaces it,
 * and null stops the reports.
 */
package com.norlalin.mimobile.noti.view.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll position change to its listener.
 */
public class CustomScrollView extends ScrollView {

    public interface OnScrollChangeListener {
        void onScroll(CustomScrollView view, int x, int y, int oldX, int oldY);
    }

    private OnScrollChangeListener scrollListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The superclass call comes first so the view's own scroll state is updated before the
        // listener sees the offsets.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null) {
            scrollListener.onScroll(this, x, y, oldX, oldY);
        }
    }
}
