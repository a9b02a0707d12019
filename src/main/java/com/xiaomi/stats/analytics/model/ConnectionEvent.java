package com.xiaomi.stats.analytics.model;

/**
 * A timed socket connect: the address and the time it took, or the exception that failed it.
 */
public class ConnectionEvent {
    public final String address;
    public final long elapsedMs;
    public final String exceptionName;

    public ConnectionEvent(String address, long elapsedMs) {
        this.address = address;
        this.elapsedMs = elapsedMs;
        this.exceptionName = null;
    }

    /**
     * A failed connect has elapsedMs -1; a success has a null exceptionName.
     */
    public ConnectionEvent(String address, String exceptionName) {
        this.address = address;
        this.elapsedMs = -1;
        this.exceptionName = exceptionName;
    }
}
