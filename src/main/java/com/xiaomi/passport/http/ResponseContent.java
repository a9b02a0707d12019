/*
 * Wraps a server reply as its headers plus one of three body forms: text, a parsed key-value map,
 * or an open input stream. The constructors are package-private, so only code in this package
 * builds replies. Each subclass passes the headers up and keeps its body as given. Headers are
 * copied into a map that ignores case, so getHeader("set-cookie") and getHeader("Set-Cookie") find
 * the same entry.
 */
package com.xiaomi.passport.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * A server reply as the passport calls read it. Header names are matched without regard to case.
 */
public class ResponseContent {
    /**
     * CASE_INSENSITIVE_ORDER makes two incoming names that differ only in case collapse into a
     * single entry.
     */
    protected final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    ResponseContent(Map<String, String> headers) {
        // A null header map leaves the reply with no headers instead of failing.
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show in later getHeader calls.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public static class StringContent extends ResponseContent {
        private final String body;

        StringContent(Map<String, String> headers, String body) {
            super(headers);
            this.body = body;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "StringContent{headers=" + headers + ", body=" + body + "}";
        }
    }

    public static class MapContent extends ResponseContent {
        private final Map<String, Object> map;

        MapContent(Map<String, String> headers, Map<String, Object> map) {
            super(headers);
            this.map = map;
        }

        public Object get(String key) {
            return map.get(key);
        }

        Map<String, Object> map() {
            return map;
        }

        @Override
        public String toString() {
            return "MapContent{" + map + "}";
        }
    }

    public static class StreamContent extends ResponseContent {
        private final InputStream stream;

        StreamContent(Map<String, String> headers, InputStream stream) {
            super(headers);
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }

        /**
         * An IOException on close is swallowed, so callers can close from a finally block without
         * handling it.
         */
        public void closeStream() {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }
}
