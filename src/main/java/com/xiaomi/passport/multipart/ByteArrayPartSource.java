package com.xiaomi.passport.multipart;

/**
 * A file's content held in memory, with the name it is sent under.
 */
public class ByteArrayPartSource {
    final String fileName;
    final byte[] bytes;

    public ByteArrayPartSource(String fileName, byte[] bytes) {
        this.fileName = fileName;
        // The array is kept, not copied, so later changes to it alter what is sent.
        this.bytes = bytes;
    }
}
