package com.raltara.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A network's latency in ms; hidden while none is known (0).
 */
public class WifiLatencyView extends TextView {
    public WifiLatencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLatency(int latencyMs) {
        setText(latencyMs + "ms");
        // Zero or a negative value hides the view, though the text is still set, for example
        // "0ms".
        setVisibility(latencyMs > 0 ? VISIBLE : GONE);
    }
}
