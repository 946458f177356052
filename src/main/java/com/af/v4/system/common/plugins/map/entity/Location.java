/*
 * Immutable value pairing a longitude and latitude with the coordinate system they are given in.
 * Nothing checks the ranges or that the system is non-null.
 */
package com.af.v4.system.common.plugins.map.entity;

import com.af.v4.system.common.plugins.map.enmu.CoordSystem;

/**
 * 经纬度及其坐标系
 */
public class Location {

    private final double longitude;

    private final double latitude;

    private final CoordSystem coordSystem;

    public Location(double longitude, double latitude, CoordSystem coordSystem) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.coordSystem = coordSystem;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public CoordSystem getCoordSystem() {
        return coordSystem;
    }
}
