/*
 * Builds a whole multipart/form-data body in memory at construction, from an array of parts, and
 * hands it to Apache HttpClient as a repeatable entity of known length. Each part gets a boundary
 * line before it and a CRLF after it. The body ends with the closing boundary.
 */
package com.xiaomi.passport.multipart;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data request body made of parts.
 */
public class MultipartEntity extends AbstractHttpEntity {
    private final byte[] content;

    public MultipartEntity(Part[] parts) {
        // A random UUID with its dashes removed gives a 32-character hex boundary that part
        // content is unlikely to contain.
        String boundary = UUID.randomUUID().toString().replace("-", "");
        setContentType("multipart/form-data; boundary=" + boundary);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Part part : parts) {
                out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
                part.write(out);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            // The closing delimiter carries two trailing dashes. With an empty parts array, the
            // body is only this line.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        content = out.toByteArray();
    }

    @Override
    public boolean isRepeatable() {
        // Because content is a fixed byte array and getContent opens a fresh stream over it each
        // time, the body can be sent again.
        return true;
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
