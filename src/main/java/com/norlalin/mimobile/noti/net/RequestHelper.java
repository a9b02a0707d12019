/*
 * Builds HTTP requests against one base URL. Each public request method packs its arguments into a
 * key-value map, appends the given path to BASE_URL and passes everything to sendRequest.
 * sendRequest adds userId and serviceToken as cookies and a User-Agent header, calls aa.a or aa.b,
 * and returns result.d(). Any exception or null result yields null, so callers must check for null
 * rather than catch.
 */
package com.norlalin.mimobile.noti.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.xiaomi.d.g.aa;

import java.util.HashMap;
import java.util.Map;

public class RequestHelper {
    /**
     * Every request method prefixes uri with this string, so uri must be a relative path without a
     * leading slash.
     */
    private static final String BASE_URL = "https://api.demo.example/";

    /**
     * userId is sent twice: in the parameter map and, through sendRequest, as a cookie.
     */
    public static String requestWithImei(Context context, String uri, String userId, String serviceToken, String imei, String versionNo) {
        Map<String, String> kv = new HashMap<>();
        kv.put("userId", userId);
        kv.put("imei", imei);
        kv.put("versionNo", versionNo);
        return sendRequest(context, BASE_URL + uri, kv, 1, serviceToken, userId);
    }

    public static String requestWithCreateTime(Context context, String uri, String userId, String createtime, String serviceToken) {
        Map<String, String> kv = new HashMap<>();
        kv.put("userId", userId);
        kv.put("createTime", createtime);
        return sendRequest(context, BASE_URL + uri, kv, 1, serviceToken, userId);
    }

    /**
     * Each argument is stored under a fixed key, and some keys differ from the parameter names
     * (sim_Type is sent as sim_type). The keys, not the Java names, define the request.
     */
    public static String submitOrder(Context context, String uri, String serviceToken,
                                     String operType, String phoneNo, String userId,
                                     String sim_Type, String channel, String orderid,
                                     String effactDay, String product_id, String Is_effect,
                                     String pack_peroid, String product_price,
                                     String netWorkSeriesNumber, String versionNo) {
        Map<String, String> kv = new HashMap<>();
        kv.put("operType", operType);
        kv.put("phoneNo", phoneNo);
        kv.put("userId", userId);
        kv.put("sim_type", sim_Type);
        kv.put("channel", channel);
        kv.put("orderid", orderid);
        kv.put("effactDay", effactDay);
        kv.put("product_id", product_id);
        kv.put("Is_effect", Is_effect);
        kv.put("pack_peroid", pack_peroid);
        kv.put("product_price", product_price);
        kv.put("netWorkSeriesNumber", netWorkSeriesNumber);
        kv.put("versionNo", versionNo);
        // Passes method 1, as do the other two public methods. sendRequest is private, so its aa.a
        // branch is the only one reached.
        return sendRequest(context, BASE_URL + uri, kv, 1, serviceToken, userId);
    }


    private static String sendRequest(Context context, String url, Map<String, String> kv, int method, String serviceToken, String userId) {
        try {
            Map<String, String> cookies = new HashMap<>();
            Map<String, String> headers = new HashMap<>();
            // The system agent string comes first, and buildUserAgent's suffix starts with ";" so
            // that it joins onto it.
            headers.put("User-Agent", System.getProperty("http.agent") + buildUserAgent(context));
            cookies.put("userId", userId);
            cookies.put("serviceToken", serviceToken);
            aa.f_2 result;
            // Method 2 selects aa.b and any other value selects aa.a. The two calls take the
            // header and cookie maps in opposite positions, so keep each order as written.
            if (method == 2) {
                result = aa.b(url, kv, cookies, headers, true, 15000);
            } else {
                result = aa.a(url, kv, headers, cookies, true, 15000);
            }
            // A null result falls through to return null, the same value returned after an
            // exception is caught and printed.
            if (result != null)
                return result.d();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String buildUserAgent(Context context) {
        // With versionName "1.2" on SDK 30, the result is
        // ";app/DemoApp;appVersion=1.2;OS/Android;osVersion/30".
        return String.format(";app/DemoApp;appVersion=%1$s;OS/Android;osVersion/%2$s",
                getAppVersion(context), Build.VERSION.SDK_INT);
    }

    public static String getAppVersion(Context context) {
        // Remains "unknown" only when the lookup throws NameNotFoundException; otherwise the
        // package's versionName is returned as given.
        String version = "unknown";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }
}
