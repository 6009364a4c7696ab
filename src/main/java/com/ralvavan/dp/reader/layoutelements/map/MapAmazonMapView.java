/*
 * Implements IMapView on top of an Amazon MapView. Pins are grouped by colour into three item
 * overlays. addMapMarker routes each pin to the overlay of its colour and inserts that overlay on
 * first use, and clearAllMarkers removes and empties all three. Tapping a pin opens an info window
 * anchored at its geo point and moves the camera there; a later map tap closes it. Coordinates
 * cross the Amazon API as microdegree ints through a pair of converters. A MyLocationOverlay
 * supplies location fixes, and an optional LocationManager listener forwards updates until
 * onDestroy.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.Projection;
import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MyLocationOverlay;
import com.amazon.geo.maps.OverlayItem;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class MapAmazonMapView extends MapView implements IMapView {

    private MapController _amazonMapConroller;
    private MyLocationOverlay _myLocationMarker;
    private OverlayItem _marker;
    private LocationListener _locationListener;

    private MarkersOverlay _listMarkerRed;
    private MarkersOverlay _listMarkerPurple;
    private MarkersOverlay _listMarkerGreen;

    public MapAmazonMapView(Context context, String authKey) {
        super(context, authKey);

        // The controller is kept for every camera move and zoom change below.
        _amazonMapConroller = getController();
        // Created here but shown only once setGeolocalisation(true, …) adds it to the overlay
        // list.
        _myLocationMarker = new MyLocationOverlay(getContext(), this);

        setBuiltInZoomControls(true);
        displayZoomControls(true);
        setClickable(true);

        // Each colour overlay records its insertion index now, from the overlay count at
        // construction: with no overlays, max(0 - 1, 0) gives 0; with 3 it gives 2. All three
        // overlays get the same index.
        _listMarkerRed = new MarkersOverlay(getResources().getDrawable(R.drawable.afdpreaderengine_marker_red), Math.max(getOverlays().size() - 1, 0));
        _listMarkerPurple = new MarkersOverlay(getResources().getDrawable(R.drawable.afdpreaderengine_marker_purple), Math.max(getOverlays().size() - 1, 0));
        _listMarkerGreen = new MarkersOverlay(getResources().getDrawable(R.drawable.afdpreaderengine_marker_green), Math.max(getOverlays().size() - 1, 0));

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return super.onTrackballEvent(event);
    }

    /**
     * One instance per pin colour. Items live in a private list that the base class reads back
     * through createItem and size. Each change must be followed by populate so the drawn items
     * match the list. Each instance also owns at most one open info window.
     */
    public class MarkersOverlay extends ItemizedOverlay<OverlayItem> {

        private ArrayList<OverlayItem> _ListMarkers = new ArrayList<OverlayItem>();
        private int _indexOverlay;
        private Drawable _marker;
        private LinearLayout _infoWinLayout;
        private MapMarkerInfoWindow _infoWindow;
        /**
         * Set when a pin tap opens an info window, and cleared when a later map tap removes it.
         */
        private boolean _isTapped;

        public MarkersOverlay(Drawable defaultMarker, int indexOverlay) {
            // boundCenterBottom sets the drawable's bounds so the bottom centre of the pin sits on
            // its point. Those bounds are later used to place the info window.
            super(ItemizedOverlay.boundCenterBottom(defaultMarker));
            _indexOverlay = indexOverlay;
            _marker = defaultMarker;
            _isTapped = false;
        }

        public void addMarkerItem(OverlayItem marker) {
            _ListMarkers.add(marker);
            // Without populate the base class would keep drawing the old set of items.
            populate();
        }

        private void clearMarkerItems() {
            _ListMarkers.clear();
            populate();
        }

        public int getIndexOverlay() {
            return _indexOverlay;
        }

        public void setIndexOverlay(int indexOverlay) {
            _indexOverlay = indexOverlay;
        }

        @Override
        protected OverlayItem createItem(int i) {

            return _ListMarkers.get(i);
        }

        @Override
        public int size() {
            return _ListMarkers.size();
        }

        @Override
        public boolean onTap(GeoPoint p, MapView mapView) {
            // close the info window opened by a previous marker tap
            for (OverlayItem cachedMarker : _ListMarkers) {
                // When the flag is set, the first pass through this loop removes the window and
                // clears the flag, so the removal happens at most once per tap. An empty list
                // removes nothing.
                if (cachedMarker.getPoint() != p) {
                if (_infoWinLayout != null && _isTapped) {
                    _isTapped = false;
                        ((MapView) MapAmazonMapView.this.getView()).removeView(_infoWinLayout);
                        // The zoom controls are restored together with the removal of the window.
                        MapAmazonMapView.this.setBuiltInZoomControls(true);
                        MapAmazonMapView.this.displayZoomControls(true);

                    }

                }
            }

            // Delegates to the base class only after any open window has been removed.
            return super.onTap(p, mapView);
        }

        @Override
        protected boolean onTap(int index) {
            // Each tap builds a new window and layout and replaces the references held in the
            // fields.
            _isTapped = true;

            OverlayItem item = createItem(index);

            Projection projection = MapAmazonMapView.this.getProjection();
            Point pt = new Point();
            projection.toPixels(item.getPoint(), pt);

            _infoWindow = new MapMarkerInfoWindow(MapAmazonMapView.this.getContext());
            _infoWindow.addInfoWindow(item.getTitle(), item.getSnippet(), true);

            _infoWinLayout = new LinearLayout(MapAmazonMapView.this.getContext());
            _infoWinLayout.setGravity(Gravity.CENTER);
            _infoWinLayout.addView(_infoWindow);

            // The window is half the display width, for example 540 px on a 1080 px wide display.
            int infoWidth = DeviceUtils.getDisplaySize(MapAmazonMapView.this.getContext()).x / 2;
            // The vertical offset is the window's current height minus the pin drawable's bound
            // height.
            int infoHeight = _infoWindow.getHeight() - _marker.getBounds().height();

            // The window is pinned to the item's geo point with a horizontal offset of half its
            // width and aligned bottom-centre.
            MapView.LayoutParams params = new MapView.LayoutParams(infoWidth, ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), _infoWindow.getWidth() / 2, infoHeight, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

            MapView mapView = (MapView) MapAmazonMapView.this.getView();
            mapView.addView(_infoWinLayout, params);

            // Converts the E6 coordinates back to degrees, for example 48856600 becomes 48.8566,
            // and then centres the camera on the tapped pin.
            moveCameraTo(microdegreesToDegrees(item.getPoint().getLatitudeE6()), microdegreesToDegrees(item.getPoint().getLongitudeE6()));

            return super.onTap(index);
        }

    }

    /**
     * The int cast truncates toward zero: 48.8566 gives 48856600, and -2.3522219 gives -2352221.
     * Values within ±180 degrees fit in an int.
     */
    private int degreesToMicrodegrees(double degrees) {
        return (int) (degrees * 1E6);
    }

    /**
     * Dividing by the double 1E6 yields a double, so no precision is lost on the way back.
     */
    private double microdegreesToDegrees(int microdegrees) {
        return microdegrees / 1E6;
    }

    /**
     * A colour that matches none of the three branches, null included, places no pin.
     */
    @Override
    public void addMapMarker(double latitude, double longitude, String label, String description, MapAnnotationDescription.MapPinColor color) {
        GeoPoint point = new GeoPoint(degreesToMicrodegrees(latitude), degreesToMicrodegrees(longitude));

        OverlayItem marker = new OverlayItem(point, label, description);
        _marker = marker;

        // Adds marker on to the overlay of its color
        if (color == MapAnnotationDescription.MapPinColor.RED) {
            _listMarkerRed.addMarkerItem(marker);
            // The colour overlay is inserted at the fixed index computed in the constructor when
            // it is not already in the overlay list.
            if (!getOverlays().contains(_listMarkerRed)) {
                getOverlays().add(_listMarkerRed.getIndexOverlay(), _listMarkerRed);
            }
        }
        else if (color == MapAnnotationDescription.MapPinColor.VIOLET) {
            _listMarkerPurple.addMarkerItem(marker);
            if (!getOverlays().contains(_listMarkerPurple)) {
                getOverlays().add(_listMarkerPurple.getIndexOverlay(), _listMarkerPurple);
            }
        }
        else if (color == MapAnnotationDescription.MapPinColor.GREEN) {
            _listMarkerGreen.addMarkerItem(marker);
            if (!getOverlays().contains(_listMarkerGreen)) {
                getOverlays().add(_listMarkerGreen.getIndexOverlay(), _listMarkerGreen);
            }
        }

    }

    @Override
    public void animateCameraTo(double latitude, double longitude) {
        GeoPoint point = new GeoPoint(degreesToMicrodegrees(latitude), degreesToMicrodegrees(longitude));
        _amazonMapConroller.animateTo(point);
    }

    @Override
    public void animateCameraTo(double latitude, double longitude, float zoomLevel) {
        GeoPoint point = new GeoPoint(degreesToMicrodegrees(latitude), degreesToMicrodegrees(longitude));
        // The zoom is cast to int, so 14.7 becomes zoom level 14.
        _amazonMapConroller.animateTo(point);
        _amazonMapConroller.setZoom((int) zoomLevel);
    }

    @Override
    public void changeMapType(LEMapDescription.LEMapType mapType) {
        // The view only toggles satellite imagery: SATELLITE, HYBRID and TERRAIN all turn it on.
        // Any other value, null included, leaves the current setting unchanged.
        if (mapType == LEMapDescription.LEMapType.STANDARD) {
            setSatellite(false);
        }
        else if (mapType == LEMapDescription.LEMapType.SATELLITE || mapType == LEMapDescription.LEMapType.HYBRID || mapType == LEMapDescription.LEMapType.TERRAIN) {
            setSatellite(true);
        }

    }

    @Override
    public void clearAllMarkers() {
        // This removes the colour overlays and empties their marker lists. The location overlay
        // added by setGeolocalisation stays.
        getOverlays().remove(_listMarkerRed);
        getOverlays().remove(_listMarkerPurple);
        getOverlays().remove(_listMarkerGreen);
        _listMarkerRed.clearMarkerItems();
        _listMarkerPurple.clearMarkerItems();
        _listMarkerGreen.clearMarkerItems();
    }

    @Override
    public MapCameraPosition getCameraPosition() {
        return null;
    }

    @Override
    public Location getMyLocation() {
        // Comes from the location overlay and is null until it has a fix.
        return _myLocationMarker.getLastFix();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void goToMyLocation() {
        // With a fix, the camera is centred on it at the fixed zoom level 17. Without one, only a
        // debug line is logged.
        if (getMyLocation() != null) {
            double latitude = getMyLocation().getLatitude();
            double longitude = getMyLocation().getLongitude();
            GeoPoint point = new GeoPoint(degreesToMicrodegrees(latitude), degreesToMicrodegrees(longitude));

            _amazonMapConroller.animateTo(point);
            _amazonMapConroller.setZoom(17);
        }
        else {
            Log.d("Location", "Location value is null!!!");
        }

    }

    @Override
    public void initialize(Context context) {

    }

    @Override
    public boolean isGeolocEnabled() {
        // Reports the overlay's own state, which setGeolocalisation switches on and off.
        return _myLocationMarker.isMyLocationEnabled();
    }

    @Override
    public boolean isMyLocationAvailable() {
        return getMyLocation() != null;
    }

    @Override
    public void moveCameraTo(double latitude, double longitude) {
        GeoPoint point = new GeoPoint(degreesToMicrodegrees(latitude), degreesToMicrodegrees(longitude));
        // Animates just like animateCameraTo; this two-argument form leaves the zoom unchanged.
        _amazonMapConroller.animateTo(point);

    }

    @Override
    public void moveCameraTo(double latitude, double longitude, float zoomLevel) {
        GeoPoint point = new GeoPoint(degreesToMicrodegrees(latitude), degreesToMicrodegrees(longitude));
        _amazonMapConroller.animateTo(point);
        _amazonMapConroller.setZoom((int) zoomLevel);

    }

    /**
     * initialize, onCreate, onPause and onResume do nothing for this view; onDestroy stops location updates.
     */
    @Override
    public void onCreate(Bundle savedInstantState) {

    }

    @Override
    public void onDestroy() {
        // Clearing the field makes a repeat call skip the removal.
        if (_locationListener != null) {
            ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(_locationListener);
            _locationListener = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setGeolocalisation(boolean isEnableGeolocalisation, boolean centerMapOnCurrentPosition) {

        if (isEnableGeolocalisation) {
            _myLocationMarker.enableMyLocation();
            // The location overlay is added to the overlay list when it is not already there.
            if (!getOverlays().contains(_myLocationMarker)) {
                getOverlays().add(_myLocationMarker);
            }
        }
        else {
            // Removing an overlay that is not in the list leaves the list unchanged.
            _myLocationMarker.disableMyLocation();
            getOverlays().remove(_myLocationMarker);
        }

    }

    @Override
    public void setMapControlsSettings(boolean isZoomControlsEnabled, boolean isCompassEnabled, boolean isMyLocationButtonEnabled) {

    }

    @Override
    public void setMapGesturesSettings(boolean isScrollGesturesEnabled, boolean isZoomGesturesEnabled, boolean isTiltGesturesEnabled, boolean isRotateGesturesEnabled) {

    }

    @Override
    public void setOnCameraChangeListener(MapOnCameraChangeListener onCameraChangeListener) {

    }

    @Override
    public void setOnMyLocationChangeListener(final MapOnMyLocationChangeListener mapOnMyLocationChangeListener) {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // With empty criteria and enabledOnly false, the best provider is picked among all
        // providers, including disabled ones.
        String provider = locationManager.getBestProvider(new Criteria(), false);

        // A minimum time and distance of 0 request every update. The previous listener is removed
        // here, and the current one in onDestroy.
        if (_locationListener != null) {
            locationManager.removeUpdates(_locationListener);
        }
        // The listener is assigned inside the call so that its reference is kept for later
        // removal.
        locationManager.requestLocationUpdates(provider, 0, 0, _locationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                // Every fix is handed unchanged to the caller's listener.
                mapOnMyLocationChangeListener.onMyLocationChanged(location);
            }
        });
    }
}
