/*
 * Abstraction for HTTP fetches that bundles the status code, location, body and headers into one
 * HttpResponse, and reports I/O failures as IOException.
 */
package com.xiaomi.d.deviceinfo;

import java.io.IOException;
import java.util.Map;

public interface HttpFetcher {
    String EXTENSION_PRAGMA = "extension-pragma";

    class HttpResponse {
        public final String body;
        public final Map<String, String> headers;
        public final String location;
        public final int statusCode;

        /**
         * Stores the given headers map by reference, so later changes to that map show through
         * this response.
         */
        public HttpResponse(int statusCode, String location, String body, Map<String, String> headers) {
            this.statusCode = statusCode;
            this.location = location;
            this.body = body;
            this.headers = headers;
        }
    }

    HttpResponse fetch(String str) throws IOException;

    HttpResponse fetch(String str, Map<String, String> map, Map<String, String> map2) throws IOException;
}
