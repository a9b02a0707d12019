/*
 * Parses a three-number version from Build.VERSION.INCREMENTAL, caches the first successful parse,
 * and orders versions by one sort key built from major, minor and patch. isCurrentBefore reports
 * whether the device is older than a given version, or returns the caller's fallback when the
 * string is missing or does not match. Equality and hashing use the same three numbers as
 * ordering.
 */
package com.xiaomi.d.support;

import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreePartVersion implements Comparable {

    /**
     * Each part is one or two digits, so "8.2.28" and "10.2.28" match.
     */
    private static final Pattern PATTERN =
            Pattern.compile("^(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})$");

    @Override
    public int compareTo(Object another) {
        return compareWith((ThreePartVersion) another);
    }

    public ThreePartVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public static boolean isCurrentBefore(ThreePartVersion another, boolean fallback) {
        ThreePartVersion current = getCurrent();

        // A null another throws from compareWith, but only when the current version has parsed;
        // otherwise fallback comes back first.
        return current != null ? current.compareWith(another) < 0 : fallback;
    }

    public static ThreePartVersion getCurrent() {
        // Failed parses are not cached, so later calls retry the match.
        if (cachedVersion != null) {
            return cachedVersion;
        }

        // eg. Build.VERSION.INCREMENTAL = "8.2.28"
        String incremental = Build.VERSION.INCREMENTAL;
        if (incremental == null) {
            return null;
        }

        Matcher matcher = PATTERN.matcher(incremental);
        if (matcher.matches()) {
            // For "10.2.28" this builds major 10, minor 2 and patch 28.
            ThreePartVersion version = new ThreePartVersion(
                    Integer.valueOf(matcher.group(1)),
                    Integer.valueOf(matcher.group(2)),
                    Integer.valueOf(matcher.group(3)));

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

        if (obj instanceof ThreePartVersion) {
            ThreePartVersion other = (ThreePartVersion) obj;

            return major == other.major &&
                    minor == other.minor &&
                    patch == other.patch;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (major * 31 + minor) * 31 + patch;
    }

    // @throws IllegalArgumentException if another == null
    public int compareWith(ThreePartVersion another) {
        if (another == null) {
            throw new IllegalArgumentException("another == null");
        }

        return this.toSortKey() - another.toSortKey();
    }

    /**
     * Each part from the pattern is at most 99, so it fits its base-100 slot: 8.2.28 gives 80228
     * and 10.2.28 gives 100228, and the sign of the difference matches version order.
     */
    private int toSortKey() {
        return patch + minor * 100 + major * 10000;
    }

    public final int major;
    public final int minor;
    public final int patch;
    private static volatile ThreePartVersion cachedVersion;
}
