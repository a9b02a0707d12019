package com.xiaomi.passport.account;

/**
 * The authentication data a session keeps as it was given.
 */
public class AuthInfo {
}
