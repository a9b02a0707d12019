// Replacement for the account SDK's obfuscated HTTP helper com.xiaomi.d.g.aa (its source is not
// in the tree): a() sends the params as a form POST, b() as a GET query; both send the cookies as
// one Cookie header, the headers and the timeout over HttpURLConnection, and throw IOException on
// a reply other than 200.
package com.xiaomi.d.g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class aa {

    /** A reply body. */
    public static class f_2 {
        private final String body;

        f_2(String body) {
            this.body = body;
        }

        public String d() {
            return body;
        }
    }

    public static f_2 a(String url, Map<String, String> params, Map<String, String> headers,
                        Map<String, String> cookies, boolean followRedirects, Integer timeoutMs) throws IOException {
        return send("POST", url, params, headers, cookies, followRedirects, timeoutMs);
    }

    public static f_2 b(String url, Map<String, String> params, Map<String, String> cookies,
                        Map<String, String> headers, boolean followRedirects, Integer timeoutMs) throws IOException {
        return send("GET", url, params, headers, cookies, followRedirects, timeoutMs);
    }

    private static String join(Map<String, String> map, String sep, boolean encode) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(encode ? URLEncoder.encode(e.getKey(), "UTF-8") : e.getKey()).append('=')
                        .append(encode ? URLEncoder.encode(e.getValue(), "UTF-8") : e.getValue());
            }
        }
        return sb.toString();
    }

    private static f_2 send(String method, String url, Map<String, String> params, Map<String, String> headers,
                            Map<String, String> cookies, boolean followRedirects, Integer timeoutMs) throws IOException {
        String query = join(params, "&", true);
        boolean get = "GET".equals(method);
        if (get && !query.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(followRedirects);
            if (timeoutMs != null) {
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
            }
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            String cookie = join(cookies, "; ", false);
            if (!cookie.isEmpty()) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (!get) {
                byte[] body = query.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.write(chunk, 0, n);
                }
                return new f_2(buf.toString("UTF-8"));
            }
        } finally {
            conn.disconnect();
        }
    }
}
