package com.xiaomi.passport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A field of a group of fields; its place in the group decides its outer margins.
 */
public class PassportGroupEditText extends EditText {

    public enum Style {
        FirstItem, LastItem, SingleItem
    }

    public PassportGroupEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyle(Style style) {
        // 8dp in pixels: at density 2.0 the gap is 16 and the half gap 8. FirstItem halves its
        // bottom padding, LastItem its top, and SingleItem keeps the full gap on both.
        int gap = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(getPaddingLeft(), style == Style.LastItem ? gap / 2 : gap, getPaddingRight(),
                style == Style.FirstItem ? gap / 2 : gap);
    }
}
