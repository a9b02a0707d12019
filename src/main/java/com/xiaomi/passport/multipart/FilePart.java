/*
 * Writes one file field of a multipart form: its part headers, then the raw bytes of a
 * ByteArrayPartSource. MultipartEntity frames each part with the boundary lines.
 */
package com.xiaomi.passport.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A file field of a form.
 */
public class FilePart extends Part {
    private final String name;
    private final ByteArrayPartSource source;

    public FilePart(String name, ByteArrayPartSource source) {
        this.name = name;
        this.source = source;
    }

    @Override
    void write(OutputStream out) throws IOException {
        // Field name and file name are inserted as given, without escaping. The headers end with a
        // blank line ("\r\n\r\n") before the content starts.
        String headers = "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + source.fileName
                + "\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.US_ASCII));
        out.write(source.bytes);
    }
}
