package com.norlalin.mimobile.noti.base;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a Retrofit client with a Gson converter for one back-end base URL.
 */
public class ServiceCreator {

    /**
     * A new Retrofit and service object is built on every call. Retrofit throws if baseUrl does
     * not end in '/'.
     */
    public static <T> T createService(String baseUrl, Class<T> api) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks on the main thread, as Retrofit does by itself only where it finds Dalvik:
                // the callers show toasts and touch views in them.
                .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                .build()
                .create(api);
    }
}
