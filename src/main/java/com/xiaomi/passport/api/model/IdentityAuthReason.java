/*
 * Lists the account changes an identity check can be requested for.
 */
package com.xiaomi.passport.api.model;

public enum IdentityAuthReason {
    ADD_SAFE_EMAIL,
    REPLACE_SAFE_EMAIL,
    ADD_PHONE,
    REPLACE_PHONE,
    DELETE_PHONE,
    SEND_EMAIL_ACTIVATE_MESSAGE,
    SET_SECURITY_QUESTIONS
}
