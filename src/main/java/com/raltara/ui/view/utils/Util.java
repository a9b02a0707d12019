package com.raltara.ui.view.utils;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * View helpers of the Wi-Fi screen.
 */
public class Util {
    /** Shrinks the text size from startSizePx until the text fits maxWidthPx (not below 1 px). */
    public static void adjustTvTextSize(TextView tv, int maxWidthPx, float startSizePx, String text) {
        int available = maxWidthPx - tv.getPaddingLeft() - tv.getPaddingRight();
        // A copy, so measuring never changes the view's own paint.
        Paint paint = new Paint(tv.getPaint());
        float size = startSizePx;
        paint.setTextSize(size);
        // Steps down 1 px at a time and stops at 1 px even if the text still overflows, for
        // example when the width is tiny.
        while (size > 1 && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        // Uses the PX unit because size is in pixels, whereas the default SP unit would scale it
        // again.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
