/*
 * Checked exception whose single fixed message covers a wrong ticket or unactivated phone.
 */
package com.xiaomi.passport.exception;

public class TicketException extends Exception {
    public TicketException() {
        super("wrong ticket or unactivated phone");
    }
}
