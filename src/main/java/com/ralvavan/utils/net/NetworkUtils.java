/*
 * Collects the connection types of every network that currently reports itself connected, asking
 * the system ConnectivityManager for all networks and mapping each platform type constant onto
 * ConnectionType. A missing service or network list gives the same empty set as being offline.
 */
package com.ralvavan.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.EnumSet;

/**
 * Network state helper.
 */
public class NetworkUtils {

    /**
     * @return the types of the connected networks (empty when offline)
     */
    public static EnumSet<ConnectionType> getAvailableConnection(Context context) {
        // An EnumSet holds each type once, so two connected mobile networks still give a single
        // MOBILE.
        EnumSet<ConnectionType> result = EnumSet.noneOf(ConnectionType.class);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return result;
        }
        NetworkInfo[] networks = cm.getAllNetworkInfo();
        if (networks == null) {
            return result;
        }
        for (NetworkInfo network : networks) {
            if (network != null && network.isConnected()) {
                result.add(toConnectionType(network.getType()));
            }
        }
        return result;
    }

    private static ConnectionType toConnectionType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.ETHERNET;
            case ConnectivityManager.TYPE_WIMAX:
                return ConnectionType.WIMAX;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return ConnectionType.BLUETOOTH;
            // Any other platform type becomes OTHER, so the set only holds the six enum values.
            default:
                return ConnectionType.OTHER;
        }
    }
}
