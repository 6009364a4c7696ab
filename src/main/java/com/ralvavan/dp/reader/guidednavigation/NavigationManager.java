package com.ralvavan.dp.reader.guidednavigation;

import com.ralvavan.dp.reader.readingmotion.INavigationManager;

/**
 * Base of the navigation managers the reader loads by class name. A manager navigates by reading
 * motions once it has been switched to that mode.
 */
public abstract class NavigationManager implements INavigationManager {

    private boolean _rmNavigationMode;

    @Override
    public boolean isRMNavigationMode() {
        return _rmNavigationMode;
    }

    public void setRMNavigationMode(boolean rmNavigationMode) {
        _rmNavigationMode = rmNavigationMode;
    }
}
