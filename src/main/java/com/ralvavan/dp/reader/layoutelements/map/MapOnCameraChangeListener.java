package com.ralvavan.dp.reader.layoutelements.map;

/**
 * Hears the camera of a map move.
 */
public interface MapOnCameraChangeListener {

    void onCameraChanged(MapCameraPosition position);
}
