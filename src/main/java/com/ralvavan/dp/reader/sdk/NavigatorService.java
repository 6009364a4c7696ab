/*
 * Declares the SDK navigation service: the current location or locations, goTo with an animation
 * flag and optional page position, page and article stepping, and gesture and navigation listener
 * registration.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.Point;

import java.util.List;

public interface NavigatorService extends Service {
    void addGestureListener(GestureListener gestureListener);
    void addNavigationListener(NavigationListener listener);
    /**
     * Takes only the locations; the userInitiated flag that onNewLocations receives is not a
     * parameter here.
     */
    void dispatchNewLocations(List<Location> locations);
    Location getCurrentLocation();
    List<Location> getCurrentLocations();
    void goTo(Location location, boolean animated);
    void goTo(Location location, boolean animated, Point pagePosition);
    void goToNextArticle();
    void goToNextPage();
    void goToPreviousArticle();
    void goToPreviousPage();
    void removeGestureListener(GestureListener gestureListener);
    void removeNavigationListener(NavigationListener listener);

    interface NavigationListener {
        void onNewLocations(List<Location> locations, boolean userInitiated);
    }
}
