/*
 * A clickable text span that starts a fixed Intent when tapped and draws its text underlined in
 * blue.
 */
package com.xiaomi.mimobile.noti;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.lang.ref.WeakReference;

public class IntentClickableSpan extends ClickableSpan {
    /**
     * Held weakly so the span, which lives inside the text, does not keep the context alive. Once
     * the context is collected, clicks do nothing.
     */
    private WeakReference<Context> contextRef;
    private Intent intent;

    public IntentClickableSpan(Context context, Intent intent) {
        contextRef = new WeakReference<>(context);
        this.intent = intent;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
        ds.setColor(Color.BLUE);
    }

    @Override
    public void onClick(View widget) {
        if (contextRef.get() != null) {
            contextRef.get().startActivity(intent);
        }
    }
}
