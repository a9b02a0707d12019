/*
 * Lets a fragment register the single OnBackListener that its host activity consults on back.
 */
package com.xiaomi.passport.ui;

public interface OnBackNotifier {
    void setOnBackListener(OnBackListener listener);

    OnBackListener getOnBackListener();
}
