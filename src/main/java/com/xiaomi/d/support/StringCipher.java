/*
 * Declares a two-way string cipher whose encrypt and decrypt may each fail with CipherException.
 */
package com.xiaomi.d.support;

public interface StringCipher {

    String encrypt(String plainText) throws com.xiaomi.sdk.crypto.CipherException;

    String decrypt(String cipherText) throws com.xiaomi.sdk.crypto.CipherException;
}
