/*
 * Handles tap-to-zoom. Each start with a point takes the reading motion under that point, builds a
 * reading zone by merging the split zones around it, and animates the view there. The last zone is
 * kept between starts. When a new tap gives the same zone origin, the mode stops, the view returns
 * to the page bounds at zoom 1, and the stored zone is cleared. Step navigation, zoom steps and
 * pausing do nothing.
 */
package com.ralvavan.dp.reader.readingmotion.navigator;

import android.util.Log;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;

public class SmartZoomingNavigator extends SplitNavigator {

	private static final String LOG_TAG = "SmartZoomingNavigator";

	public SmartZoomingNavigator() {
		super();

		initialize();
	}

	@Override
	public INavigator cloneForNavigation() {
		// The copy comes from SplitNavigator.clone, which gives it its own list of split zones and
		// copies the split index and merge count.
		return (INavigator) clone();
	}

	@Override
	public void decreaseZoom() {
		return;
	}

	@Override
	public void goToFirst() {
		return;
	}

	@Override
	public void increaseZoom() {
		return;
	}

	@Override
	public boolean isAvailableNext() {
		return false;
	}

	@Override
	public boolean isAvailablePrevious() {
		return false;
	}

	@Override
	public boolean isPageChanging() {
		return false;
	}

	@Override
	public void next() {
		return;
	}

	@Override
	public void pause() {
		return;
	}

	@Override
	public void previous() {
		return;
	}

	@Override
	public void reset() {
		initialize();
	}

	@Override
	public boolean resume() {
		return true;
	}

	@Override
	public void start(LayoutContainer container, Object... params) {
		super.start(container, params);

		// If the first argument is not a point, it is only logged and nothing below runs.
		if (params.length >= 1 && params[0] instanceof Constants.Point) {
			setReadingMotionAnimationMultipleListener();

			Constants.Point P = (Constants.Point) params[0];

			// With no stored zone, the navigator is re-initialized from the container's reading
			// motions, so the comparison below finds no last zone and zooms in.
			if (getLastRZ() == null || getLastRZ().getZone() == null)
				initializeWithRM(container);

			// Set current RM and current RZ
			setCurrentRM(container.getReadingMotion(P));
			setCurrentRZ(getMergedSplitRZAverage(P, getCurrentRM()));

			{ // Compare current and last RZ in order to quit smart zooming if needed
				// Origins are truncated to four decimals before comparing, so 0.12345 and 0.12349
				// both become 0.1234 and count as the same zone.
				double currentRZx = Math
						.floor(getCurrentRZ().getZone().origin.x * 10000.0f) / 10000.0f;
				double currentRZy = Math
						.floor(getCurrentRZ().getZone().origin.y * 10000.0f) / 10000.0f;
				double lastRZx = getLastRZ().getZone() != null ? Math
						.floor(getLastRZ().getZone().origin.x * 10000.0f) / 10000.0f : 0;
				double lastRZy = getLastRZ().getZone() != null ? Math
						.floor(getLastRZ().getZone().origin.y * 10000.0f) / 10000.0f : 0;

				if (getLastRZ().getZone() != null && currentRZx == lastRZx && currentRZy == lastRZy) {
					// Quit smart zooming

					_manager.stop(true);

					if (getReaderView() != null) {
						// Move back to the current page bounds at zoom 1

						Constants.Rect relativeCurrentPageBoundsInSpread = getReaderView().getCurrentLayoutContainer()
								.getRelativeCurrentPageBoundsInSpread();
						getReaderView().startPageAnimationMoveTo(relativeCurrentPageBoundsInSpread, 1);
					}

					// A null zone makes the next tap zoom in again instead of quitting.
					getLastRZ().setZone(null);
					return;
				}
			}

			// Set current RM and current RZ as last RM and last RZ
			setLastRM(getCurrentRM());
			setLastRZ(getCurrentRZ());

			// Move to target zone (current reading zone)
			animateMoveToReadingZone(getCurrentRZ());
		} else
			Log.d(LOG_TAG, "start : Invalid extras.");
	}

}
