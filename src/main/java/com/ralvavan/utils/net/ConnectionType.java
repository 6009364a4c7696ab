package com.ralvavan.utils.net;

/**
 * Kind of network connection.
 */
public enum ConnectionType {
    WIFI,
    MOBILE,
    ETHERNET,
    WIMAX,
    BLUETOOTH,
    OTHER
}
