/*
 * Names the kind of contact binding; isEmail groups the two safe-email kinds.
 */
package com.xiaomi.passport.api.model;

public enum BindingType {
    ADD_SAFE_EMAIL,
    REPLACE_SAFE_EMAIL,
    ADD_PHONE,
    REPLACE_PHONE;

    public boolean isEmail() {
        return this == ADD_SAFE_EMAIL || this == REPLACE_SAFE_EMAIL;
    }
}
