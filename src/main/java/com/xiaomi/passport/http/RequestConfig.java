package com.xiaomi.passport.http;

import java.util.Map;

/**
 * Where a login request goes and what it carries: the query parameters in the URL, the body
 * parameters as a form.
 */
public class RequestConfig {
    String url;
    Map<String, String> query;
    Map<String, String> body;
    boolean secure;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setQuery(Map<String, String> query) {
        this.query = query;
    }

    public void setBody(Map<String, String> body) {
        this.body = body;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
