/*
 * Gives the map element one set of calls for markers, camera moves, map type, on-screen controls,
 * gestures and the user's location. The caller does not depend on the maps service that draws the
 * map. The element's lifecycle reaches the underlying map through onCreate, onResume, onPause and
 * onDestroy. Listeners are registered to hear camera and location changes.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;

/**
 * A map shown by a map element, whichever maps service draws it.
 */
public interface IMapView {

    /**
     * Each marker is placed at a latitude and longitude, with a title, a snippet and a pin colour
     * taken from the annotation description.
     */
    void addMapMarker(double latitude, double longitude, String title, String snippet, MapAnnotationDescription.MapPinColor pinColor);

    void animateCameraTo(double latitude, double longitude);

    void animateCameraTo(double latitude, double longitude, float zoom);

    void changeMapType(LEMapDescription.LEMapType mapType);

    void clearAllMarkers();

    MapCameraPosition getCameraPosition();

    Location getMyLocation();

    /**
     * The view that the element adds to its hierarchy to show the map.
     */
    View getView();

    void goToMyLocation();

    void initialize(Context baseContext);

    boolean isGeolocEnabled();

    boolean isMyLocationAvailable();

    void moveCameraTo(double latitude, double longitude);

    void moveCameraTo(double latitude, double longitude, float zoom);

    void setGeolocalisation(boolean enable, boolean BtnEnable);

    void setMapControlsSettings(boolean zoomControlsEnabled, boolean compassEnabled, boolean mylocationbuttonEnabled);

    void setMapGesturesSettings(boolean zoomGesturesEnabled, boolean rotateGesturesEnabled, boolean scrollGesturesEnabled, boolean tiltGesturesEnabled);

    void setOnCameraChangeListener(MapOnCameraChangeListener mapOnCameraChangeListener);

    void setOnMyLocationChangeListener(MapOnMyLocationChangeListener mapOnMyLocationChangeListener);

    /**
     * Lifecycle calls that the host forwards, so the underlying map view follows the element's
     * state.
     */
    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onDestroy();
}
