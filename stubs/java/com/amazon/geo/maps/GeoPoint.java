// Stand-in for Amazon Maps v1 (com.amazon.geo.maps), which is not served: a point in microdegrees.
package com.amazon.geo.maps;

public class GeoPoint {

    private final int _latitudeE6;
    private final int _longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        _latitudeE6 = latitudeE6;
        _longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return _latitudeE6;
    }

    public int getLongitudeE6() {
        return _longitudeE6;
    }
}
