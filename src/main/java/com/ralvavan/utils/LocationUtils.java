package com.ralvavan.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Helper class used to retrieve current location with a criteria or a specific
 * provider.
 *
 */
public class LocationUtils {

    /**
     * Interface definition for a callback to be invoked when retrieved a valid
     * location
     *
     */
    public static interface GetCurrentLocationListener {

        /**
         * Called when the location has changed.
         *
         * There are no restrictions on the use of the supplied Location object.
         *
         * @param location
         *            The new location, as a Location object.
         */
        public void onGetCurrentLocation(Location location);

        /**
         * Called when the cannot retrieve current location with the given
         * provider of criteria
         */
        public void onGetCurrentLocationFailed();
    }

    /**
     * Get the Android Intent to edit location settings
     *
     * @return the Intent
     */
    public static Intent getAndroidLocationSettingsIntent() {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /**
     * Return the current location of the Android device based on a criteria and
     * fetches the device position
     *
     * @param context
     *            an application context
     * @param criteria
     *            the criteria used to request a location
     * @param listener
     *            the listener to retrieve the valid location.
     *            <b>android.permission.ACCESS_FINE_LOCATION</b> or <b>android.
     *            permission.ACCESS_COARSE_LOCATION</b>
     */
    public static void getCurrentLocation(Context context, Criteria criteria,
            GetCurrentLocationListener listener) {
        // If neither GPS nor network is both permitted and turned on, the listener is told of
        // failure synchronously, before any request is made.
        if (isGpsLocationAccessible(context) || isNetworkLocationAccessible(context)) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // With enabledOnly set to true, only enabled providers are considered. The result may
            // be null, which isEmpty treats like an empty name.
            String provider = locationManager.getBestProvider(criteria, true);
            if (!TextUtils.isEmpty(provider)) {
                requestCurrentLocation(context, provider, listener);
            } else if (listener != null) {
                listener.onGetCurrentLocationFailed();
            }

        } else if (listener != null) {
            listener.onGetCurrentLocationFailed();
        }
    }

    /**
     * Return the current location of the Android device by using the
     * LocationManager.GPS_PROVIDER and fetches the device position.
     *
     * @param context
     * @param listener
     */
    public static void getCurrentLocationWithGPS(Context context, GetCurrentLocationListener listener) {
        if (isGpsLocationAccessible(context)) {
            requestCurrentLocation(context, LocationManager.GPS_PROVIDER, listener);
        } else if (listener != null) {
            listener.onGetCurrentLocationFailed();
        }
    }

    /**
     * Return the current location of the Android device by using the
     * LocationManager.NETWORK_PROVIDER and fetches the device position.
     *
     * @param context
     * @param listener
     */
    public static void getCurrentLocationWithNetwork(Context context, GetCurrentLocationListener listener) {
        if (isNetworkLocationAccessible(context)) {
            requestCurrentLocation(context, LocationManager.NETWORK_PROVIDER, listener);
        } else if (listener != null) {
            listener.onGetCurrentLocationFailed();
        }
    }

    /**
     * Detect if the device supports the android.permission.ACCESS_FINE_LOCATION
     * permission and if the gps location is turned on
     *
     * @param context
     *            an application context
     * @return true if can access gps, false otherwise
     */
    public static boolean isGpsLocationAccessible(Context context) {
        // checkCallingOrSelfPermission also accepts the permission of an IPC caller, not only this
        // app.
        boolean hasGps = context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        if (hasGps) {
            // The provider state is queried only after the permission check succeeds.
            boolean gpsEnabled = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
            return hasGps && gpsEnabled;
        }
        return false;
    }

    /**
     * Detect if the device supports the
     * android.permission.ACCESS_COARSE_LOCATION permission and if the network
     * location is turned on
     *
     * @param context
     *            an application context
     * @return true if can access the network, false otherwise
     */
    public static boolean isNetworkLocationAccessible(Context context) {
        boolean hasNetwork = context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        if (hasNetwork) {
            boolean networkEnabled = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return hasNetwork && networkEnabled;
        }
        return false;
    }

    /**
     * Request the current location of the Android device by using the provider
     * parameters
     *
     * @param context
     * @param provider
     * @param listener
     */
    private static void requestCurrentLocation(Context context, String provider,
            final GetCurrentLocationListener listener) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Minimum interval is 20 ms and minimum distance is 500 m. The listener unregisters after
        // the first fix or failure, so the caller gets one result. No Looper is passed, so this
        // must run on a thread that has one.
        locationManager.requestLocationUpdates(provider, 20, 500, new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                if (listener != null) {
                    listener.onGetCurrentLocation(location);
                }
                locationManager.removeUpdates(this);
            }

            @Override
            public void onProviderDisabled(String provider) {
                // A provider disabled while waiting counts as failure.
                if (listener != null) {
                    listener.onGetCurrentLocationFailed();
                }
                locationManager.removeUpdates(this);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Only the out-of-service and temporarily-unavailable statuses end the request.
                // AVAILABLE keeps waiting.
                if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    if (listener != null) {
                        listener.onGetCurrentLocationFailed();
                    }
                    locationManager.removeUpdates(this);
                }
            }
        });
    }
}
