package com.ralvavan.dp.connection.model.search;

/**
 * The area of a geographic search, given by two corners.
 */
public class GeoBox {

    public final LatLng topLeft;
    public final LatLng bottomRight;

    public GeoBox(LatLng topLeft, LatLng bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }
}
