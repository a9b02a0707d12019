/*
 * Sends the passport HTTP calls over HttpURLConnection and turns replies into text, a JSON map, a
 * stream or a parameter map. Every public method goes through open, which builds the request,
 * sends it, throws on 401 or 403, and returns null for any other non-2xx status; each reader then
 * passes that null on. asString reads the body as UTF-8 and always disconnects. asMap parses a
 * top-level JSON object into plain maps and lists through convert. join builds both the form or
 * query string and the Cookie header.
 */
package com.xiaomi.passport.http;

import com.xiaomi.sdk.request.PassportResults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The passport calls' HTTP: GET with the parameters in the query, POST with them as a form; the
 * cookies go in one Cookie header; null values are left out. HTTP 401 means an expired token,
 * 403 a denied request; any other reply that is not 2xx gives null.
 */
public class PassportHttp {
    /**
     * Applies to both connecting and reading, so a stalled server fails after 30 s at each stage.
     */
    private static final int TIMEOUT_MS = 30000;

    public static ResponseContent.StringContent submit(String url, Map<String, String> params,
                                                       Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, ExpiredTokenException {
        // Sends the parameters as a URL-encoded POST body.
        return asString(open(url, params, cookies, true), readBody);
    }

    public static ResponseContent.StringContent fetch(String url, Map<String, String> params,
                                                      Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, ExpiredTokenException {
        // Sends the parameters in the query string of a GET.
        return asString(open(url, params, cookies, false), readBody);
    }

    public static ResponseContent.MapContent submitMap(String url, Map<String, String> params,
                                                       Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, ExpiredTokenException {
        // Gives null when submit gave null, when the body isn't a JSON object, or when the body
        // fails to parse.
        return asMap(submit(url, params, cookies, true));
    }

    public static ResponseContent.MapContent fetchMap(String url, Map<String, String> params,
                                                      Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, ExpiredTokenException {
        // Same as submitMap, but over a GET.
        return asMap(fetch(url, params, cookies, true));
    }

    public static ResponseContent.StreamContent fetchStream(String url, Map<String, String> params,
                                                            Map<String, String> cookies)
            throws IOException, AccessDeniedException, ExpiredTokenException {
        // Unlike asString, this keeps the connection open, because the caller reads the stream
        // later; the caller owns the stream and must close it.
        HttpURLConnection conn = open(url, params, cookies, false);
        if (conn == null) {
            return null;
        }
        return new ResponseContent.StreamContent(headersOf(conn), conn.getInputStream());
    }

    /**
     * Follows the URL (and its redirects) and gives the parameters it ended with: the query of the
     * last URL, and with readBody the fields of a JSON reply.
     */
    public static PassportResults.ErrorInfo request(String url, Map<String, String> params,
                                                    Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, ExpiredTokenException {
        HttpURLConnection conn = open(url, params, cookies, false);
        if (conn == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        // Reads the connection's final URL rather than the one requested, so parameters added by a
        // followed redirect are picked up.
        String query = conn.getURL().getQuery();
        if (query != null) {
            // For example, "a=1&b=x%20y" gives a→1 and b→"x y"; a pair with no '=' or starting
            // with '=' is skipped.
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    // Splits only at the first '=', so "k=a=b" maps k to "a=b".
                    result.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        // asString disconnects once the body is read, so the else branch below only has to close
        // connections whose body was never read.
        ResponseContent.MapContent map = readBody ? asMap(asString(conn, true)) : null;
        if (map != null) {
            for (Map.Entry<String, Object> e : map.map().entrySet()) {
                // Body fields overwrite same-named query parameters; nested objects and arrays
                // become their Map or List toString.
                result.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
        } else {
            conn.disconnect();
        }
        return new PassportResults.ErrorInfo(result);
    }

    private static HttpURLConnection open(String url, Map<String, String> params, Map<String, String> cookies,
                                          boolean post) throws IOException, AccessDeniedException,
            ExpiredTokenException {
        // A GET carries the parameters in the URL; a POST keeps the URL as given and sends the
        // parameters in the body below.
        HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : withQuery(url, params)).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setUseCaches(false);
        // Joins cookies unencoded with "; ", so {sid=abc, uid=1} becomes "sid=abc; uid=1" in map
        // iteration order.
        String cookie = join(cookies, "; ", false);
        if (!cookie.isEmpty()) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (post) {
            // URL encoding leaves only ASCII characters, so the byte length used for the
            // fixed-length header equals the string length.
            byte[] body = join(params, "&", true).getBytes(StandardCharsets.UTF_8);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // Must be set before getOutputStream, and the byte count written must match it
            // exactly, or the write fails.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        // Sends the request if it hasn't been sent yet and waits for the status.
        int status = conn.getResponseCode();
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            conn.disconnect();
            throw new ExpiredTokenException("token expired: " + url);
        }
        if (status == HttpURLConnection.HTTP_FORBIDDEN) {
            conn.disconnect();
            throw new AccessDeniedException("access denied: " + url);
        }
        // Integer division keeps the whole 200–299 range: 204 / 100 = 2 passes, while 404 / 100 =
        // 4 gives null.
        if (status / 100 != 2) {
            conn.disconnect();
            return null;
        }
        return conn;
    }

    static String withQuery(String url, Map<String, String> params) {
        String query = join(params, "&", true);
        return query.isEmpty() ? url : url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    private static ResponseContent.StringContent asString(HttpURLConnection conn, boolean readBody)
            throws IOException {
        // Lets a null from open pass through as null, so callers test for it only once.
        if (conn == null) {
            return null;
        }
        try {
            String body = null;
            if (readBody) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    // Stops when read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        bytes.write(buf, 0, n);
                    }
                }
                body = bytes.toString("UTF-8");
            }
            return new ResponseContent.StringContent(headersOf(conn), body);
        } finally {
            // Disconnects even when reading throws, so a failed read never leaves the connection
            // open.
            conn.disconnect();
        }
    }

    private static ResponseContent.MapContent asMap(ResponseContent.StringContent content) {
        if (content == null || content.getBody() == null) {
            return null;
        }
        try {
            Object value = new JSONTokener(content.getBody()).nextValue();
            // A body whose top level is an array, string or number gives null rather than a map.
            if (!(value instanceof JSONObject)) {
                return null;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) convert(value);
            return new ResponseContent.MapContent(content.getHeaders(), map);
        } catch (JSONException e) {
            return null;
        }
    }

    /** JSON objects become HashMaps, arrays ArrayLists, null null; numbers stay as parsed (small ones Integer). */
    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject jo = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = jo.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(jo.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray ja = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                list.add(convert(ja.get(i)));
            }
            return list;
        }
        // Turns JSONObject.NULL into a Java null, so map values never hold the JSON null marker.
        return value == JSONObject.NULL ? null : value;
    }

    private static Map<String, String> headersOf(HttpURLConnection conn) {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            // Skips the null key, under which HttpURLConnection reports the status line, and keeps
            // only the first value of a repeated header such as Set-Cookie.
            if (e.getKey() != null && !e.getValue().isEmpty()) {
                headers.put(e.getKey(), e.getValue().get(0));
            }
        }
        return headers;
    }

    private static String join(Map<String, String> map, String separator, boolean encode) {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                // Drops an entry whose key or value is null without adding a separator, so no
                // stray "&" or "; " appears.
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(encode ? encode(e.getKey()) : e.getKey()).append('=')
                        .append(encode ? encode(e.getValue()) : e.getValue());
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch only guards the
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
