/*
 * Loads the login screens' configurable texts and display switches for the default locale and
 * stores each one in AppConfigure under that locale. It sets the application context, fetches a
 * map from the account host's uiConfig path, and continues only when code is the integer 0 and
 * data is a map. Each data entry whose value is a map is saved field by field, and only fields of
 * the expected type are kept. Any exception is logged as a warning.
 */
package com.xiaomi.passport.task;

import android.app.Application;

import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.api.AppContextHolder;
import com.xiaomi.passport.api.PassportApi;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.http.PassportHttp;
import com.xiaomi.passport.http.ResponseContent;
import com.xiaomi.passport.support.LocaleUtils;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches the texts and switches of the login screens for the current locale and keeps them in
 * AppConfigure. Reply: {"code":0,"data":{"loginPrompt":{"display":true,"text":"...","version":1},...}};
 * without a usable reply the layouts' own texts stay.
 */
public class DownLoadAppConfigRunnable implements Runnable {
    private static final String TAG = "DownLoadAppConfig";
    private static final String URL = PassportApi.ACCOUNT_HOST + "/appConf/uiConfig";

    private final Application mApplication;

    public DownLoadAppConfigRunnable(Application application) {
        mApplication = application;
    }

    @Override
    public void run() {
        AppContextHolder.setApplicationContext(mApplication);
        // Locale.US gives "en_US", and a locale with no country gives only its language. The same
        // key is sent as _locale and is used to store every value.
        String country = LocaleUtils.getLocaleString(Locale.getDefault());
        try {
            ResponseContent.MapContent content = PassportHttp.fetchMap(URL,
                    Collections.singletonMap("_locale", country), null, true);
            // Integer.valueOf(0).equals matches only an Integer zero, so a code that arrives as a
            // Long or as the string "0" is treated as a failure.
            if (content == null || !Integer.valueOf(0).equals(content.get("code"))
                    || !(content.get("data") instanceof Map)) {
                return;
            }
            AppConfigure configure = AppConfigure.getInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) content.get("data")).entrySet()) {
                if (!(entry.getValue() instanceof Map)) {
                    continue;
                }
                AppConfigure.ConfigureId id = AppConfigure.ConfigureId.getConfigureId(String.valueOf(entry.getKey()));
                Map<?, ?> item = (Map<?, ?>) entry.getValue();
                // Each field is saved only when it is present with the expected type; for example,
                // a "version" of 1.0 parsed as a Double is skipped.
                if (item.get("display") instanceof Boolean) {
                    configure.saveDisplay(id, (Boolean) item.get("display"), country);
                }
                if (item.get("text") instanceof String) {
                    configure.saveText(id, (String) item.get("text"), country);
                }
                if (item.get("version") instanceof Integer) {
                    configure.saveVersion(id, (Integer) item.get("version"), country);
                }
            }
        } catch (Exception e) {
            // Entries saved before the exception stay saved; only the rest of the loop is lost.
            Logger.warn(TAG, "app config not loaded", e);
        }
    }
}
