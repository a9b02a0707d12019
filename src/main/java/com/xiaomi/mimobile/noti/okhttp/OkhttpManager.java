/*
 * Keeps one OkHttp client behind a synchronized singleton and sends asynchronous requests with it.
 * send builds either a form POST or a GET with the parameters in its query. It then enqueues the
 * call, so the callback is answered on OkHttp's threads.
 */
package com.xiaomi.mimobile.noti.okhttp;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.Map;

/**
 * One OkHttp client for the app's small requests, answered on the callback.
 */
public class OkhttpManager {
    /** method POST sends the parameters as a form; any other method, in a GET query. */
    public static final int POST = 1;

    private static OkhttpManager instance;
    private final OkHttpClient client = new OkHttpClient();

    public interface ParamsProvider {
        Map<String, String> getParams();
    }

    /**
     * Synchronized so concurrent first callers share one instance, and with it one client and
     * connection pool.
     */
    public static synchronized OkhttpManager getInstance() {
        if (instance == null) {
            instance = new OkhttpManager();
        }
        return instance;
    }

    public void send(int method, String url, Callback callback, ParamsProvider provider) {
        // A null provider or a null map sends no parameters; a POST then still carries an empty
        // form body.
        Map<String, String> params = provider == null ? null : provider.getParams();
        Request.Builder builder = new Request.Builder();
        if (method == POST) {
            FormEncodingBuilder form = new FormEncodingBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    form.add(e.getKey(), e.getValue());
                }
            }
            builder.url(url).post(form.build());
        } else {
            // Parameters are added after any already in the URL: ?a=1 with {b: 2} gives ?a=1&b=2.
            HttpUrl.Builder query = HttpUrl.parse(url).newBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    query.addQueryParameter(e.getKey(), e.getValue());
                }
            }
            builder.url(query.build());
        }
        client.newCall(builder.build()).enqueue(callback);
    }
}
