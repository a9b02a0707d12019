package com.xiaomi.passport.support;

import java.util.Locale;

/**
 * The locale in the form the passport server and the app config use, e.g. "en_US".
 */
public class LocaleUtils {
    public static String getLocaleKey(Locale locale) {
        if (locale == null) {
            return null;
        }
        String country = locale.getCountry();
        // Locale("en", "US") gives "en_US"; a locale with no country gives just "en".
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    public static String getLocaleString(Locale locale) {
        // Same key as getLocaleKey; a null locale gives null.
        return getLocaleKey(locale);
    }
}
