// Replacement for the push service's geofence centre (outside code).
package com.xiaomi.protocol.message;

/**
 * Replacement for the push service's fence centre: latitude and longitude.
 */
public class Location {
    private final double latitude;
    private final double longitude;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
