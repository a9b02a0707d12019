/*
 * Parses the device's version from Build.VERSION.INCREMENTAL into a major and minor number, caches
 * the first successful parse, and orders versions by one combined sort key. isCurrentBefore
 * reports whether the device is older than a given version, or returns the caller's fallback when
 * the string is missing or does not match. Equality and hashing use the same two numbers as
 * ordering.
 */
package com.xiaomi.d.support;

import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiuiVersion implements Comparable {

    /**
     * Only the first two numbers are captured; the trailing two numbers and seven capital letters
     * must be present but are ignored.
     */
    private static final Pattern PATTERN =
            Pattern.compile("^V(\\d+)\\.(\\d+)\\.\\d+\\.\\d+\\.[A-Z]{7}$");

    @Override
    public int compareTo(Object another) {
        return compareWith((MiuiVersion) another);
    }

    public MiuiVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static boolean isCurrentBefore(MiuiVersion another, boolean fallback) {
        MiuiVersion current = getCurrent();

        // A missing or non-matching version string yields fallback; a null another throws from
        // compareWith, but only once the current version has parsed.
        return current != null ? current.compareWith(another) < 0 : fallback;
    }

    public static MiuiVersion getCurrent() {
        // Only successful parses are cached, so a non-matching string is re-read and re-matched on
        // every call.
        if (cachedVersion != null) {
            return cachedVersion;
        }

        // eg. Build.VERSION.INCREMENTAL = "V8.2.1.1.LDIMIXM" or Build.VERSION.INCREMENTAL = "V8.0.3.0.LAWMICB"
        String incremental = Build.VERSION.INCREMENTAL;
        if (incremental == null) {
            return null;
        }

        Matcher matcher = PATTERN.matcher(incremental);
        if (matcher.matches()) {
            // For "V8.2.1.1.LDIMIXM", groups 1 and 2 give major 8 and minor 2.
            MiuiVersion version = new MiuiVersion(
                    Integer.valueOf(matcher.group(1)),
                    Integer.valueOf(matcher.group(2)));

            cachedVersion = version;

            return version;
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof MiuiVersion) {
            MiuiVersion other = (MiuiVersion) obj;

            return major == other.major &&
                    minor == other.minor;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return major * 31 + minor;
    }

    // @throws IllegalArgumentException if another == null
    public int compareWith(MiuiVersion another) {
        if (another == null) {
            throw new IllegalArgumentException("another == null");
        }

        return this.toSortKey() - another.toSortKey();
    }

    /**
     * The key keeps version order only while minor stays below 100: 8.2 gives 802 and 10.0 gives
     * 1000, so 8.2 sorts first.
     */
    private int toSortKey() {
        return major * 100 + minor;
    }

    public final int major;
    public final int minor;
    private static volatile MiuiVersion cachedVersion;
}
