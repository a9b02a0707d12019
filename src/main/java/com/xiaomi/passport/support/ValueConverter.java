package com.xiaomi.passport.support;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Turns a Java value into one that JSONObject.put takes: collections and arrays into JSONArray,
 * maps into JSONObject, other values unchanged.
 */
public class ValueConverter {
    public static Object convertValue(Object value) {
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                // Nested values are converted too, at any depth.
                array.put(convertValue(item));
            }
            return array;
        }
        // Only object arrays are matched; int[] and other primitive arrays come back unchanged.
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.put(convertValue(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys become strings, so a null key becomes "null".
                    object.put(String.valueOf(e.getKey()), convertValue(e.getValue()));
                } catch (JSONException ex) {
                    // a NaN or infinite number is left out
                }
            }
            return object;
        }
        // Null and plain values come back as they were given.
        return value;
    }
}
