package com.ralvavan.dp.reader.layoutelements.map;

import android.location.Location;

/**
 * Hears the user's location on a map change.
 */
public interface MapOnMyLocationChangeListener {

    void onMyLocationChanged(Location location);
}
