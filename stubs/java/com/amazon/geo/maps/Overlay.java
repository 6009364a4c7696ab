// Stand-in for Amazon Maps v1 (com.amazon.geo.maps), which is not served: something drawn on a map.
package com.amazon.geo.maps;

public abstract class Overlay {

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
