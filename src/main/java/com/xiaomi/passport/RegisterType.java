package com.xiaomi.passport;

/**
 * What the registration screen is opened for; sent as ordinal() in "register_type_index".
 */
public enum RegisterType {
    /**
     * Order is the value sent, so inserting or reordering constants changes the index.
     */
    SET_PASSWORD,
    RESET_PASSWORD,
    DOWN_LINK_PHONE,
    POSSIBLY_RECYCLED_PHONE,
    EMAIL
}
