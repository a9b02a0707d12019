package com.xiaomi.passport.utils;

import android.app.Fragment;
import android.app.FragmentManager;

public class FriendlyFragmentUtils {

    /**
     * Adds the fragment to the container, also after the activity saved its state.
     */
    public static void addFragment(FragmentManager fm, int containerId, Fragment fragment) {
        // If the activity is later recreated from a state saved before this commit, the fragment
        // may not come back.
        fm.beginTransaction().add(containerId, fragment).commitAllowingStateLoss();
    }
}
