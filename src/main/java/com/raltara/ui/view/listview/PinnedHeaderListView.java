/*
 * A ListView that can paint one extra header view over its top rows. The caller sets the header
 * view, then calls configureHeaderView with the first visible position, as on each scroll. The
 * adapter, if it implements PinnedHeaderAdapter, decides whether the header shows and fills it in.
 * dispatchDraw paints it after the rows.
 */
package com.raltara.ui.view.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that can draw a header pinned over its top, as its adapter says per first visible row.
 */
public class PinnedHeaderListView extends ListView {
    public interface PinnedHeaderAdapter {
        /** 0: no pinned header. */
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private View headerView;
    private boolean headerVisible;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        requestLayout();
    }

    public void configureHeaderView(int position) {
        ListAdapter adapter = getAdapter();
        if (headerView == null || !(adapter instanceof PinnedHeaderAdapter)) {
            return;
        }
        PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) adapter;
        // Any nonzero state shows the header; other values are not told apart here, and alpha is
        // always passed as 255.
        headerVisible = pinned.getPinnedHeaderState(position) != 0;
        if (headerVisible) {
            pinned.configurePinnedHeader(headerView, position, 255);
            // The header is not a child of the list, so it is measured at the list's full width
            // and laid out at the top by hand.
            headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
