/*
 * Shows a network's score as a row of five filled or hollow stars.
 */
package com.raltara.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A network's score as 0..5 stars.
 */
public class WifiScoreView extends TextView {
    public WifiScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScore(int score) {
        // Clamping keeps both substrings in range: 3 gives ★★★☆☆, 7 gives ★★★★★, -2 gives ☆☆☆☆☆.
        int stars = Math.max(0, Math.min(5, score));
        setText("★★★★★".substring(0, stars) + "☆☆☆☆☆".substring(stars));
    }
}
