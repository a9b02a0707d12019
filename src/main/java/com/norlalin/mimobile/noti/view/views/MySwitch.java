/*
 * Custom-drawn on/off switch whose state is the checked field, read at construction from
 * storedState(), which subclasses override to pick another stored setting. Releasing a touch on
 * the view flips the state, redraws and notifies the one listener. The view asks for 51 by 31 dp
 * unless the parent constrains it, and draws a rounded track with a white knob at the checked end.
 */
package com.norlalin.mimobile.noti.view.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norlalin.mimobile.noti.model.sp.PerminssionSp;

/**
 * Two-position switch for the pause setting. It starts from the stored pause state; a tap flips it
 * and reports the new position, revert() flips it back without a report.
 */
public class MySwitch extends View {

    public interface OnCheckChangeListener {
        void onCheckChanged(View view, boolean turnOn);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private OnCheckChangeListener listener;
    protected boolean checked;

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // storedState() runs inside the constructor, so an override runs before the subclass's own
        // fields are set and must only read stored data.
        checked = storedState();
        setClickable(true);
    }

    /** The stored state the switch starts from. */
    protected boolean storedState() {
        return PerminssionSp.getCallStatePermission();
    }

    public void setOnCheckChangeListener(OnCheckChangeListener listener) {
        this.listener = listener;
    }

    public void revert() {
        checked = !checked;
        invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // The state flips before the listener is told, so the listener receives the new position.
        checked = !checked;
        invalidate();
        if (listener != null) {
            listener.onCheckChanged(this, checked);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Any ACTION_UP counts as a tap, even after the finger has moved; returning true keeps
            // the rest of the gesture's events coming here.
            performClick();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the 51 by 31 dp default unless the parent's spec is exact or smaller;
        // at density 3 it asks for 153 by 93 px.
        setMeasuredDimension(resolveSize((int) (51 * density), widthMeasureSpec),
                resolveSize((int) (31 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        track.set(0, 0, w, h);
        paint.setColor(checked ? 0xff45b8ee : 0xffcccccc);
        // A corner radius of half the height rounds both ends of the track fully.
        canvas.drawRoundRect(track, h / 2, h / 2, paint);
        paint.setColor(0xffffffff);
        // The knob's center sits half a height in from the checked-side end, and its radius is 2
        // dp under half the height for a margin; a 93 px high view at density 3 gives 46.5 - 6 =
        // 40.5 px.
        canvas.drawCircle(checked ? w - h / 2 : h / 2, h / 2, h / 2 - 2 * getResources().getDisplayMetrics().density, paint);
    }
}
