package com.xiaomi.passport.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart/form-data body.
 */
public abstract class Part {
    /** Writes the part's headers and content (without the boundary lines). */
    abstract void write(OutputStream out) throws IOException;
}
