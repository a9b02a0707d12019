package com.xiaomi.sdk.support;

import android.content.Context;
import android.content.Intent;

/**
 * Marks intents to the account screens with the package that opens them.
 */
public class IntentDecorator {
    private static final IntentDecorator INSTANCE = new IntentDecorator();

    public static IntentDecorator getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the caller's package only when it is absent, so a value already set is kept.
     */
    public void decorate(Context context, Intent intent) {
        if (!intent.hasExtra("androidPackageName")) {
            intent.putExtra("androidPackageName", context.getPackageName());
        }
    }
}
