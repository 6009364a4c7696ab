// Stand-in for Amazon Maps v1 (com.amazon.geo.maps), which is not served: the user's location,
// taken from the last known fix of the location service.
package com.amazon.geo.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {

    private final Context _context;
    private boolean _enabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        _context = context;
    }

    public boolean enableMyLocation() {
        _enabled = true;
        return true;
    }

    public void disableMyLocation() {
        _enabled = false;
    }

    public boolean isMyLocationEnabled() {
        return _enabled;
    }

    public Location getLastFix() {
        if (!_enabled) {
            return null;
        }
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            // no location permission: no fix
        }
        return null;
    }
}
