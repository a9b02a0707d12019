// Replacement for the geofencing service's client (outside code).
package com.xiaomi.geofence.client;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the geofencing service's client: keeps the registered fences, per package and
 * id, in memory.
 */
public class GeoFenceClient {
    public static final Map<String, String> fences = new LinkedHashMap<>();

    public GeoFenceClient(Context context) {
    }

    public void registerFence(Context context, double latitude, double longitude, float radius, long expiration,
            String packageName, String id, String coordinateType) {
        synchronized (fences) {
            fences.put(packageName + "/" + id, latitude + "," + longitude + "," + radius + "," + expiration + "," + coordinateType);
        }
    }

    public void unregisterFence(Context context, String packageName, String id) {
        synchronized (fences) {
            fences.remove(packageName + "/" + id);
        }
    }
}
