package com.ralvavan.storekit.fragment;

/**
 * A screen that refreshes its content on demand (network back, rights changed)
 */
public interface UpdateCallback {

    void update();
}
