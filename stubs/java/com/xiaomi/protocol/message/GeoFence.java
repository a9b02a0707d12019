// Replacement for the push service's geofence record (outside code).
package com.xiaomi.protocol.message;

/**
 * Replacement for the push service's geofence: id, centre, radius in metres and the coordinate
 * system of the centre.
 */
public class GeoFence {
    public enum CoordinateType { WGS84, GCJ02 }

    private final String id;
    private final Location location;
    private final double radius;
    private final CoordinateType coordinateType;

    public GeoFence(String id, Location location, double radius, CoordinateType coordinateType) {
        this.id = id;
        this.location = location;
        this.radius = radius;
        this.coordinateType = coordinateType;
    }

    public String getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public double getRadius() {
        return radius;
    }

    public CoordinateType getCoordinateType() {
        return coordinateType;
    }
}
