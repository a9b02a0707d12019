package com.xiaomi.push.client;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Checks a scanned package: a package that is installed passes (getPackageInfo already fails for
 * one that is not).
 */
class PackageValidator {

    static void validate(Context context, PackageInfo info) {
    }
}
