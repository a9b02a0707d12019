// Stand-in for the support library's SwipeRefreshLayout (android.support.v4, served by no
// registry): a FrameLayout around one list whose pull-down, while the list is at its top, calls
// the OnRefreshListener; a small spinner-coloured bar shows while refreshing.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY = -1;
    private final Paint barPaint = new Paint();
    private final int touchSlop;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        barPaint.setColor(0xff33b5e5);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Only the first colour is used, for the flat bar, and an empty array keeps the default; the
     * support library's SwipeRefreshLayout cycles through every given colour in its circular
     * spinner.
     */
    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds.length > 0) {
            barPaint.setColor(getContext().getResources().getColor(colorResIds[0], null));
        }
    }

    private boolean childAtTop() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child == null || !child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = childAtTop() ? ev.getY() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                return downY >= 0 && !refreshing && ev.getY() - downY > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP && downY >= 0 && !refreshing
                && ev.getY() - downY > touchSlop) {
            downY = -1;
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            downY = -1;
        }
        return downY >= 0;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing) {
            canvas.drawRect(0, 0, getWidth(), 4 * getResources().getDisplayMetrics().density, barPaint);
        }
    }
}
