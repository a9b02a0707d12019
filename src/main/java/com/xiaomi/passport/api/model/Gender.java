/*
 * Pairs each gender with the one-letter string getValue returns, m or f.
 */
package com.xiaomi.passport.api.model;

public enum Gender {
    MALE("m"),
    FEMALE("f");

    private final String value;

    Gender(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
