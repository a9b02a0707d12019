package com.xiaomi.push.client;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Checks a scanned package: it must declare at least one service.
 */
class PackageValidator {

    static void validate(Context context, PackageInfo info) {
        if (info.services == null || info.services.length == 0) {
            throw new IllegalStateException(info.packageName + " declares no service");
        }
    }
}
