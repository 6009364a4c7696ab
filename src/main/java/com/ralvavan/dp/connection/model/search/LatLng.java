package com.ralvavan.dp.connection.model.search;

/**
 * A position of a geographic search.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
