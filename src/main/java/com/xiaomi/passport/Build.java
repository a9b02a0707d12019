package com.xiaomi.passport;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * IS_TABLET is computed once at class load, so later configuration changes are not seen.
 */
public class Build {
    /**
     * A large or wider screen counts as a tablet.
     */
    public static final boolean IS_TABLET = (Resources.getSystem().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
}
