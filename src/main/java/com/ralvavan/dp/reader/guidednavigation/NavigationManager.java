package com.ralvavan.dp.reader.guidednavigation;

import com.ralvavan.dp.reader.readingmotion.INavigationManager;

/**
 * Base of the navigation managers the reader loads by class name: they navigate by reading
 * motions.
 */
public abstract class NavigationManager implements INavigationManager {

    @Override
    public boolean isRMNavigationMode() {
        return true;
    }
}
