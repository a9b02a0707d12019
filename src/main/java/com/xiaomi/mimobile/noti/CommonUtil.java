/*
 * Connects the app to the WiFi SDK, a call-reminder helper and the statistics tracker.
 * startWifiUpdate and registerWifiListeners each create their static SDK listener at most once.
 * Those callbacks report events, broadcast the free-WiFi count, post a rate-limited notification,
 * or open the app store page either directly or after fetching a signature. The notification path
 * checks a timestamp stored per type and limit, posts, then saves a new timestamp. Every event
 * goes through the report methods, which send nothing unless a privacy check passes, and
 * buildCommonParams supplies device, version, launch-source and network fields.
 */
package com.xiaomi.mimobile.noti;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.raltara.ui.ExternalInterface;
import com.raltara.ui.TMSDKWifiManager;
import com.xiaomi.mimobile.noti.okhttp.OkhttpManager;
import com.xiaomi.stats.analytics.StatisticsTracker;
import com.norlalin.mimobile.noti.net.MutualWithMi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
    private static final String logTag = "Noti-CommonUtil";

    private static final String freeWifiCountAction = "com.xiaomi.mimobile.noti.RET_FREE_WIFI_COUNT";
    private static final String freeWifiCountKey = "FREE_WIFI_COUNT";
    private static final String actionKey = "action";
    private static final String resultKey = "result";

    /**
     * Static for the process. The null checks in startWifiUpdate and registerWifiListeners mean
     * each listener is built and registered only once, however often those methods run.
     */
    private static TMSDKWifiManager.TMSDKWifiResultListener resultListener = null;
    private static TMSDKWifiManager.TMSDKWifiReportEventListener reportEventListener = null;
    /**
     * Filled lazily by their getters. Null or empty counts as not cached, so a failed lookup is
     * retried on the next call.
     */
    private static String cachedModel = null, cachedAppVersion = null, cachedMiuiVersion = null;

    /**
     * 启动WiFi数据更新
     *
     * @param context
     */
    public static void startWifiUpdate(final Context context) {
        // The refresh rates are set on every call, even when the listener below is already
        // registered.
        final TMSDKWifiManager instance = TMSDKWifiManager.getInstance();
        instance.setBackgroundRefreshRate(TMSDKWifiManager.UPDATE_RECOMMEND_RATE_BACK);
        instance.setUIRefreshRate(TMSDKWifiManager.UPDATE_RECOMMEND_RATE_FRONT);

        // Only the first call initialises the SDK and registers the listener. Later calls skip
        // straight to starting another update task.
        if (resultListener == null) {
            // 初始化SDK
            TMSDKWifiManager.init(context);
            // 创建一个WiFi更新监听器
            resultListener = new TMSDKWifiManager.TMSDKWifiResultListener() {
                @Override
                public void onConnectionFinish(int result) { // 当前连接已完成
                    // Built from the context captured on the first call, because later calls never
                    // replace this listener.
                    reportEvent(NotiConstants.EVENT_WIFI_CONNECTION, NotiConstants.EVENT_CONNECTION_FINISHED, buildCommonParams(context));
                    Log.i(logTag, "onConnectionFinish");
                }

                @Override
                public void onWifiListCheckFinish(int count) { // SDK本地WiFi列表更新完成
                    // A negative count triggers nothing: no event, no broadcast and no
                    // notification.
                    if (count >= 0) {
                        reportEventWithValue(NotiConstants.EVENT_WIFI_CONNECTION, NotiConstants.EVENT_FREE_WIFI_COUNT, count, buildCommonParams(context));
                        Log.i(logTag, "send free wifi count broadcast, count:" + count);
                        // Receivers match on this action string and read the count as an int under
                        // FREE_WIFI_COUNT.
                        Intent intent = new Intent(freeWifiCountAction);
                        intent.putExtra(freeWifiCountKey, count);
                        context.sendBroadcast(intent);
                        // Called on every non-negative count, including zero. The notification
                        // itself is gated by the three-day interval and by the absence of a WiFi
                        // connection.
                        showFreeWifiNotification(context, count);
                    }
                }
            };
            // 添加监听器
            instance.registerListener(resultListener);
        } else {
            Log.i(logTag, "already register mResultListener");
        }
        // 以后台任务刷新方式更新SDK的WIFI列表
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                instance.startUpdateTask();
            }
        });
    }

    /**
     * The work runs later on the main thread. Any exception is logged there and never reaches the
     * caller.
     */
    public static void obtainMsgNum() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    reportSimpleEvent(NotiConstants.EVENT_CALL_REMINDER, NotiConstants.EVENT_OBTAIN_MSG_NUM);
                    MutualWithMi.doObtainItem();
                } catch (Exception e) {
                    Log.e(logTag, "do obtain item error: ", e);
                }
            }
        });
    }

    /**
     * A bundle holding both "result" and "action" wins. Otherwise the string is parsed with
     * Boolean.valueOf, which gives true only for "true" in any letter case and false for null, and
     * action stays 1. Example: a null bundle and "TRUE" give result true with action 1.
     */
    public static void setCallForwardingResult(String string, Bundle bundle) {
        try {
            reportSimpleEvent(NotiConstants.EVENT_CALL_REMINDER, NotiConstants.EVENT_SET_CALL_FORWARDING_RESULT);
            boolean result;
            int action = 1;
            if (bundle != null && bundle.keySet() != null && bundle.keySet().contains(resultKey) && bundle.keySet().contains(actionKey)) {
                result = bundle.getBoolean(resultKey);
                action = bundle.getInt(actionKey);
            } else {
                result = Boolean.valueOf(string);
            }
            MutualWithMi.setCallForwardingResult(result, action);
        } catch (Exception e) {
            Log.e(logTag, "set call forwarding result: ", e);
        }

    }

    /**
     * The string is passed through unchanged. Failures are logged, not rethrown.
     */
    public static void notifyCountryCodeChanged(String string) {
        try {
            reportSimpleEvent(NotiConstants.EVENT_CALL_REMINDER, NotiConstants.EVENT_NOTIFY_COUNTRY_CODE_CHANGED);
            MutualWithMi.notifyCountryCodeChanged(string);
        } catch (Exception e) {
            Log.e(logTag, "notifyCountryCodeChanged: ", e);
        }
    }

    public static void doNothing() {
        //do nothing
    }

    /**
     * 注册Wifi数据更新相关监听器
     *
     * @param context
     */
    public static void registerWifiListeners(final Context context) {
        TMSDKWifiManager instance = TMSDKWifiManager.getInstance();
        // Built once. Only the two download event types are handled; any other type is ignored.
        if (reportEventListener == null) {
            // 创建一个用户行为上报监听器
            reportEventListener = new TMSDKWifiManager.TMSDKWifiReportEventListener() {
                @Override
                public void onReportEvent(TMSDKWifiManager.EventType eventType) {
                    if (TMSDKWifiManager.EventType.SPEED_DOWNLOAD.equals(eventType)) { // 提速卡下载
                        reportEvent(NotiConstants.EVENT_WIFI_MANAGER_DOWNLOAD, NotiConstants.EVENT_CLICK_SPEED_DOWNLOAD, buildCommonParams(context));
                        // The event name doubles as the preference key. A later getBooleanFlag
                        // with that name reads true.
                        UserPreferenceManager.setBooleanFlag(context, NotiConstants.EVENT_CLICK_SPEED_DOWNLOAD);
                    } else if (TMSDKWifiManager.EventType.BANNER_DOWNLOAD.equals(eventType)) { // 广告图片下载
                        reportEvent(NotiConstants.EVENT_WIFI_MANAGER_DOWNLOAD, NotiConstants.EVENT_CLICK_BANNER_DOWNLOAD, buildCommonParams(context));
                        UserPreferenceManager.setBooleanFlag(context, NotiConstants.EVENT_CLICK_BANNER_DOWNLOAD);
                    }
                }
            };
            // 添加监听器
            instance.registerReportEventListener(reportEventListener);
        }
        // WiFi卡片点击启动动作
        TMSDKWifiManager.setExternalInterface(new ExternalInterface() {
            @Override
            public void startExternalActivity() {
                // On a device whose Build.DEVICE equals this name, the plain store detail page
                // opens with no network request. Every other device fetches a signature first.
                if ("clover".equals(Build.DEVICE)) {
                    // pick launch market url if device name is clover
                    launchMarketDetail(context);
                } else {
                    launchMiniCardWithSignature(context);
                }
            }
        });
    }

    /**
     * Sends a POST with fixed form parameters. A network failure shows a toast. A non-success
     * status is only logged, and its body is closed. A success parses nonce and appSignature,
     * opens the signed mini card, reports the launch and registers PackageAddedReceiver.
     */
    private static void launchMiniCardWithSignature(final Context context) {
        OkhttpManager.getInstance().send(OkhttpManager.POST, "https://api.example/signature/market", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The callback may arrive off the main thread, so the toast is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.network_unavailable_msg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Log.i(logTag, "recv response for request: https://api.example/signature/market");
                if (!response.isSuccessful()) {
                    Log.e(logTag, "response: " + response);
                    response.body().close();
                } else {
                    // the body can be read only once, so keep it for the error log
                    String responseStr = null;
                    try {
                        responseStr = response.body().string();
                        Log.i(logTag, "response: " + responseStr);
                        JSONObject jObject = new JSONObject(responseStr);
                        // getString throws JSONException when a key is missing. That is caught
                        // below, so nothing is launched or reported.
                        String nonce = jObject.getString("nonce");
                        String appSignature = jObject.getString("appSignature");
                        launchMarketMiniCard(context, nonce, appSignature);
                        reportEvent(NotiConstants.EVENT_WIFI_MANAGER_DOWNLOAD, NotiConstants.EVENT_LAUNCH_MINI_CARD, buildCommonParams(context));
                        // Reached only when launchMarketMiniCard returned without throwing.
                        PackageAddedReceiver.register(context);
                    } catch (JSONException e) {
                        Log.e(logTag, "invalid response: " + responseStr, e);
                    }
                }
            }
        }, new OkhttpManager.ParamsProvider() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("appClientId", "YOUR_APP_CLIENT_ID");
                params.put("id", "com.tencent.wifimanager"); // WiFi管家包名
                params.put("ref", "MiMobileNoti"); // 来源
                return params;
            }
        });
    }

    private static void launchMarketMiniCard(Context context, String nonce, String appSignature) {
        // The signature and nonce from the server response are appended to the query exactly as
        // received.
        String url = "market://details/detailmini?id=com.tencent.wifimanager&ref=MiMobileNoti&startDownload=true&appClientId=YOUR_APP_CLIENT_ID&&appSignature=" + appSignature + "&nonce=" + nonce;
        Log.i(logTag, url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setPackage limits resolution to that one store package. FLAG_ACTIVITY_NEW_TASK is
        // required because the context passed in need not be an Activity.
        intent.setPackage("com.xiaomi.market");
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    private static void launchMarketDetail(Context context) {
        // Same launch as launchMarketMiniCard, but with only the package id and no signature or
        // download parameters.
        Uri uri = Uri.parse("market://details?id=com.tencent.wifimanager");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.xiaomi.market");
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    // 发送有免费wifi的通知消息
    public static void showFreeWifiNotification(Context context, int count) {
        // Both conditions must hold: at least three days since the last saved timestamp, and no
        // WiFi network connected or connecting. Otherwise only a log line is written.
        if (isNotifyIntervalElapsed(context, NotiConstants.FREE_WIFI_TYPE, NotiConstants.FREE_WIFI_LIMIT) && !hasWifiConnection2(context)) {
            Intent intent = new Intent(context, RouterActivity.class);
            intent.putExtra(NotiConstants.KEY_LAUNCH_FROM, "Notification");
            intent.putExtra(NotiConstants.KEY_TARGET, "FreeWifi");
            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent
            // and refreshes its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.notify_icon_free_wifi);
            // On API 26 and later the channel id is the package name. postNotification creates
            // that channel before notifying.
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, context.getPackageName()) : new Notification.Builder(context);
            Notification notification = builder
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(context.getString(R.string.notify_exist_free_wifi_title, count))
                    .setContentText(context.getString(R.string.notify_exist_free_wifi_content))
                    .setSmallIcon(R.mipmap.notify_icon_free_wifi)
                    .setLargeIcon(largeIcon)
                    .build();
            // Assigning the field replaces whatever flags the builder set, leaving
            // FLAG_AUTO_CANCEL set. The defaults likewise become sound only.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_SOUND;
            // Both helpers catch and log their own failures, so the notification is posted either
            // way.
            MiuiNotificationUtils.enableCustomizedIcon(notification);
            MiuiNotificationUtils.enableFloatWindow(notification, true);
            postNotification(context, NotiConstants.FREE_WIFI_TYPE, NotiConstants.FREE_WIFI_LIMIT, notification);
            reportEvent(NotiConstants.EVENT_WIFI_CONNECTION, NotiConstants.EVENT_NOTIFY_USER, buildCommonParams(context));
        } else {
            Log.i(logTag, "hasWifiConnection(context): " + hasWifiConnection2(context));
        }
    }

    /**
     * The timestamp key joins type and limit. A missing timestamp reads as -1, so the difference
     * is huge and the result is true. Example: saved at T, checked at T plus two days gives
     * 172,800,000 ms, below 259,200,000, so false.
     */
    private static boolean isNotifyIntervalElapsed(Context context, String key, int count) {
        long timestamp = UserPreferenceManager.getTimestamp(context, key, count);
        // Three days in milliseconds. 3*24*3600 is 259,200 as an int, and the 1000L turns the
        // product into a long.
        return System.currentTimeMillis() - timestamp >= 3 * 24 * 3600 * 1000L;
    }

    /**
     * The limit serves as the notification id, so a new post replaces any earlier one with the
     * same id. Saving the timestamp after notify starts the next three-day window.
     */
    private static void postNotification(Context context, String key, int count, Notification notification) {
        Log.i(logTag, "send mimobilenoti notification: " + key);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // the builder's channel, named by the package
            // Creating a channel whose id already exists does not add a second channel, so
            // repeating this on every post is harmless.
            nm.createNotificationChannel(new NotificationChannel(context.getPackageName(),
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        nm.notify(count, notification);
        UserPreferenceManager.saveTimestamp(context, key, count);
    }

    public static boolean hasWifiConnection2(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result counts as no WiFi. isConnectedOrConnecting also counts a network that is
        // still connecting.
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo != null && wifiNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Five entries. Values can be null: launchfrom before it is ever stored, and appVersion when
     * the package lookup fails. HashMap accepts the null.
     */
    public static HashMap<String, String> buildCommonParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put(NotiConstants.KEY_MODEL, getModel());
        params.put(NotiConstants.KEY_APP_VERSION, getAppVersion(context.getApplicationContext()));
        params.put(NotiConstants.KEY_MIUI_VERSION, getMiuiVersion());
        params.put(NotiConstants.KEY_LAUNCH_FROM, UserPreferenceManager.getLaunchFrom(context));
        params.put(NotiConstants.KEY_NETWORK, getNetworkType(context.getApplicationContext()));
        return params;
    }

    public static String getModel() {
        if (TextUtils.isEmpty(cachedModel)) {
            cachedModel = Build.MODEL;
        }
        return cachedModel;
    }

    public static String getAppVersion(Context context) {
        if (TextUtils.isEmpty(cachedAppVersion)) {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info != null) {
                    // If the lookup throws, the field stays null. The caller receives null and the
                    // lookup repeats next time.
                    cachedAppVersion = info.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return cachedAppVersion;
    }

    public static String getMiuiVersion() {
        if (TextUtils.isEmpty(cachedMiuiVersion)) {
            cachedMiuiVersion = Build.VERSION.INCREMENTAL;
        }
        return cachedMiuiVersion;
    }

    /**
     * With no active network this returns the literal string "null". Otherwise it returns the type
     * name, plus "-subtype" when a subtype exists. Example: "MOBILE" with subtype "LTE" gives
     * "MOBILE-LTE", while WiFi with an empty subtype gives just "WIFI".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return "null";
        }
        return TextUtils.isEmpty(info.getSubtypeName()) ? info.getTypeName() : String.format("%s-%s", info.getTypeName(), info.getSubtypeName());
    }

    public static void setPolicyText(Context context, TextView tv) {
        String agreement1 = context.getResources().getString(R.string.wifi_welcome_agreement1);
        String agreement2 = context.getResources().getString(R.string.wifi_welcome_agreement2);
        SpannableStringBuilder spb = new SpannableStringBuilder();
        spb.append(agreement1 + agreement2);

        // Spans cover only the second string. Example: a 10-character first part and a 4-character
        // second part give start 10 and end 14.
        int start = agreement1.length();
        int end = start + agreement2.length();

        Intent intent = new Intent(context, LicenseActivity.class);
        // The context may not be an Activity, so FLAG_ACTIVITY_NEW_TASK is added for the click
        // launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        spb.setSpan(new IntentClickableSpan(context, intent), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        int policyColor = context.getResources().getColor(R.color.user_policy_highlight_color);
        spb.setSpan(new ForegroundColorSpan(policyColor), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(spb);
        // Without LinkMovementMethod, taps on the TextView would not reach the clickable span.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void applyStatusBar(Activity activity, int color) {
        Window window = activity.getWindow();
        // Translucent status must be cleared, and system-bar background drawing enabled, for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // Zero clears any earlier system UI visibility flags, such as layout-behind-bar or
        // light-status flags.
        window.getDecorView().setSystemUiVisibility(0);
        // Only the first child of the content frame is adjusted. If the activity has no content
        // view yet, the null check skips the inset change.
        View contentChild = ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        if (contentChild != null) {
            ViewCompat.setFitsSystemWindows(contentChild, false);
            ViewCompat.requestApplyInsets(contentChild);
        }
    }

    public static void reportEvent(String event, String action, Map<String, String> params) {
        // Reads the stored privacy flag through the application context. Until WelcomeFragment
        // records acceptance, nothing is tracked.
        if (UserPreferenceManager.isPrivacyAccepted(NotiApplication.getContext())) {
            StatisticsTracker.trackEvent(event, action, params);
        }
    }

    public static void reportEventWithValue(String event, String action, long value, Map<String, String> params) {
        if (UserPreferenceManager.isPrivacyAccepted(NotiApplication.getContext())) {
            StatisticsTracker.trackEventWithValue(event, action, value, params);
        }
    }

    public static void reportSimpleEvent(String event, String action) {
        // Gated by a different privacy check than reportEvent; this one comes from MutualWithMi.
        if (MutualWithMi.isPrivacyAccepted()) {
            StatisticsTracker.trackSimpleEvent(event, action);
        }
    }
}
