/*
 * Checked exception with one fixed message for a wrong second-step code.
 */
package com.xiaomi.passport.exception;

public class StepTwoCodeException extends Exception {
    public StepTwoCodeException() {
        super("wrong step2 code");
    }
}
