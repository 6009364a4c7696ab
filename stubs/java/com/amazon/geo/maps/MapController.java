// Stand-in for Amazon Maps v1 (com.amazon.geo.maps), which is not served: moves a map's center and
// zoom.
package com.amazon.geo.maps;

public class MapController {

    private final MapView _mapView;

    MapController(MapView mapView) {
        _mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        _mapView.setMapCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return _mapView.setZoomLevel(zoomLevel);
    }
}
