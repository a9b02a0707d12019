package com.xiaomi.activate;

/**
 * An activation failure that carries no error code (LoginBaseFragment maps it to 11).
 */
public class ActivateException2 extends Exception {

    /**
     * The message is the only detail this failure carries.
     */
    public ActivateException2(String message) {
        super(message);
    }
}
