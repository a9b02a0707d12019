package com.raltara.ui.view;

import android.content.Context;

import calvilia.Presenter;

/**
 * One part of the Wi-Fi screen, bound to its presenter.
 */
public interface IAdapter {
    /**
     * Gives this part the presenter whose data it shows.
     */
    void registerPresenter(Presenter presenter);

    /** Finds the views again in the resumed activity. */
    void onResume(Context context);
}
