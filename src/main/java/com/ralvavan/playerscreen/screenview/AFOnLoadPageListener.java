package com.ralvavan.playerscreen.screenview;

/**
 * Told when the bitmap of the current page has been decoded, or has failed to.
 */
public interface AFOnLoadPageListener {

	public void pageLoadedWithSuccess(boolean replacePage);

	public void pageLoadedWithError(int statusDecode);
}
