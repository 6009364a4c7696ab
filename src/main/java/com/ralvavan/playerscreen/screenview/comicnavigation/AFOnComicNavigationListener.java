package com.ralvavan.playerscreen.screenview.comicnavigation;

import java.util.EventListener;

/**
 * Told by AFComicNavigationModel when the current page or scene changes.
 */
public interface AFOnComicNavigationListener extends EventListener {

	public void onComicNavigationChanged(AFComicNavigationChangedEvent event);
}
