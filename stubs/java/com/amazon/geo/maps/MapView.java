// Stand-in for Amazon Maps v1 (com.amazon.geo.maps), which is not served: a plain view group holding
// a map's center, zoom and overlays, with no tiles drawn.
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    /**
     * Overlays in this list are never drawn and never get onTap calls from this view, unlike the
     * library's MapView.
     */
    private final List<Overlay> _overlays = new ArrayList<Overlay>();
    private final MapController _controller = new MapController(this);
    private GeoPoint _center = new GeoPoint(0, 0);
    private int _zoomLevel = 1;
    private boolean _satellite;
    private boolean _builtInZoomControls;

    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapController getController() {
        return _controller;
    }

    public List<Overlay> getOverlays() {
        return _overlays;
    }

    void setMapCenter(GeoPoint center) {
        _center = center;
        invalidate();
    }

    public GeoPoint getMapCenter() {
        return _center;
    }

    int setZoomLevel(int zoomLevel) {
        _zoomLevel = Math.max(1, Math.min(21, zoomLevel));
        invalidate();
        return _zoomLevel;
    }

    public int getZoomLevel() {
        return _zoomLevel;
    }

    public void setSatellite(boolean on) {
        _satellite = on;
    }

    public boolean isSatellite() {
        return _satellite;
    }

    public void setBuiltInZoomControls(boolean on) {
        _builtInZoomControls = on;
    }

    /**
     * This is empty here, so no zoom controls appear; the library shows them.
     */
    public void displayZoomControls(boolean takeFocus) {
    }

    /**
     * Web-Mercator projection of the current center and zoom (256 px tiles).
     */
    public Projection getProjection() {
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) {
                    out = new Point();
                }
                double scale = 256 * Math.pow(2, _zoomLevel);
                out.x = (int) Math.round((worldX(in) - worldX(_center)) * scale + getWidth() / 2.0);
                out.y = (int) Math.round((worldY(in) - worldY(_center)) * scale + getHeight() / 2.0);
                return out;
            }
        };
    }

    private static double worldX(GeoPoint p) {
        return (p.getLongitudeE6() / 1E6 + 180) / 360;
    }

    private static double worldY(GeoPoint p) {
        double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * Places a child view at a map point.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {

        /**
         * The FrameLayout layout here ignores point, x, y and alignment, so a child sits at its
         * gravity position, not at the map point as in the library.
         */
        public final GeoPoint point;
        public final int x;
        public final int y;
        public final int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
