package com.ralvavan.dp.reader.readingmotion.navigator;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigates over reading zones split for the maximum zoom. Neighbouring split zones are merged
 * while the zoom stays acceptable. _indexSplitRZ is the first zone of the merged block and
 * _mergedRZCount counts the zones added to it.
 */
public abstract class SplitNavigator extends SmartNavigator {

	private static final String LOG_TAG = "SplitNavigator";

	private List<ReadingZone> _splitRZ;

	protected int _mergedRZCount;
	protected int _indexSplitRZ;

	protected boolean _goToForward;

	@Override
	public Object clone() {
		SplitNavigator clone = (SplitNavigator) super.clone();

		// The list is copied because initialize() on the clone clears it, and that must not empty
		// this navigator's list.
		if (getSplitRZ() != null)
			clone.setSplitRZ(new ArrayList<ReadingZone>(getSplitRZ()));

		clone.setIndexSplitRZ(_indexSplitRZ);
		clone.setMergedRZCount(_mergedRZCount);

		return clone;
	}

	public int getIndexSplitRZ() {
		return _indexSplitRZ;
	}

	public int getMergedRZCount() {
		return _mergedRZCount;
	}

	protected ReadingZone getMergedSplitRZAverage(Constants.Point P, ReadingMotion RM) {
		// Get current layout
		LayoutContainer current = getCurrentLayoutContainer();

		// Page bounds in view coordinates: the container origin, with the original size times the
		// current scale.
		Constants.Rect currentPageBounds = new Constants.Rect(current.getBounds().origin.x,
				current.getBounds().origin.y, current.getOriginalSize().width
						* current.getScale(), current.getOriginalSize().height * current.getScale());

		Constants.Size paddingScaled = new Constants.Size(current.getPaddingLeft(), current.getPaddingTop());

		// Split the reading zones of the reading motion for the maximum zoom
		setSplitRZ(RZSplitter.getSplitReadingZonesOriginalSize(getCurrentLayoutContainer(), RM,
				SmartNavigator.ZOOM_MAX_LIMIT));

		// Find index of which split RZ contains the point P
		_indexSplitRZ = RZSplitter.findSplitReadingZone(getSplitRZ(), currentPageBounds, P, paddingScaled);

		// A point outside every split zone falls back to the first zone.
		if (_indexSplitRZ < 0)
			_indexSplitRZ = 0;

		return mergeSplitRZAverage(getSplitRZ(), _indexSplitRZ, true, false);
	}

	public List<ReadingZone> getSplitRZ() {
		return _splitRZ;
	}

	@Override
	public void initialize() {
		super.initialize();

		// -1 means no split zone is selected yet.
		_indexSplitRZ = -1;
		_mergedRZCount = 0;
		_goToForward = true;

		if (_splitRZ != null)
			_splitRZ.clear();
		else
			_splitRZ = new ArrayList<ReadingZone>();
	}

	@Override
	public void initializeNavigation(LayoutContainer container, Constants.Point locationInPage, int index) {
		super.initializeNavigation(container, locationInPage, index);

		initializeWithRM(container, index);

		if (locationInPage != null) {
			// Find the split reading zone containing the location
			LayoutContainer current = getCurrentLayoutContainer();

			Constants.Rect currentPageBounds = new Constants.Rect(current.getBounds().origin.x,
					current.getBounds().origin.y, current.getOriginalSize().width
							* current.getScale(), current.getOriginalSize().height * current.getScale());
			Constants.Size paddingScaled = new Constants.Size(current.getPaddingLeft(), current.getPaddingTop());

			// A negative result is kept here, unlike getMergedSplitRZAverage which clamps it to 0.
			_indexSplitRZ = RZSplitter.findSplitReadingZone(getSplitRZ(), currentPageBounds, locationInPage,
					paddingScaled);

			_mergedRZCount = 0;
		}
	}

	public void initializeWithRM(LayoutContainer container) {
		initializeWithRM(container, -1);
	}

	public void initializeWithRM(LayoutContainer container, int index) {
		initialize();

		setCurrentLayoutContainer(container);
		// This is static, so every navigator shares it. It must be set before splitting, because
		// the splitter reads it.
		SmartNavigator.ZOOM_MAX_LIMIT = (float) getCurrentLayoutContainer().getZoomMax();

		// Set list of reading motions
		setReadingMotions(container.getPageModel().getReadingMotions());

		// Set current reading motion
		if (index != -1 && index < getReadingMotions().size()) {
			// With index -1, or one out of range, only the container and the motion list are set
			// and no current motion is chosen.
			setCurrentRM(getReadingMotions().get(index));
			setSplitRZ(RZSplitter.getSplitReadingZonesOriginalSize(getCurrentLayoutContainer(), getCurrentRM(),
					SmartNavigator.ZOOM_MAX_LIMIT));

			_isRunning = true;

			// Reset split index and merge count
			_indexSplitRZ = -1;
			_mergedRZCount = 0;
		}
	}

	protected ReadingZone mergeSplitRZ(List<ReadingZone> splitRZ, int indexSplitRZ, boolean forward,
			boolean inverseZone) {
		_splitRZ = splitRZ;

		ReadingZone result = new ReadingZone();
		result.setZone(_splitRZ.get(indexSplitRZ).getZone());

		Constants.Rect mergedRZ = result.getZone();

		// This is the zoom that fits the starting zone alone, and every merge is checked against
		// it. With _userZoom 1, zoom-in is enabled only above 1.3 × 0.95 ≈ 1.235.
		double scale = zoomForRect(mergedRZ);

		// Zoom in is enabled when the zone zoom exceeds the user zoom plus a margin, with a 5% tolerance
		_zoomInEnable = (scale > (_userZoom + 0.3) * 0.949999988079071);

		_mergedRZCount = 0;

		_goToForward = forward;
		int forward_direction = forward ? 1 : -1;
		int indexMin = 0;
		int indexMax = _splitRZ.size();
		int index = indexSplitRZ;
		index += forward_direction;

		// Going backward, iterate down to the first zone
		if (!forward) {
			indexMax = indexMin;
		}

		boolean merge = true;
		// Forward, index runs from indexSplitRZ+1 up to size-1. Backward, indexMax is 0 and index
		// runs down to 0. Merging stops at the first refused zone, so the result is always
		// contiguous. With 5 zones and indexSplitRZ 2, forward tries 3 then 4 and backward tries 1
		// then 0.
		while ((index < indexMax && indexMax != indexMin || index >= indexMax && indexMax == indexMin) && merge) {
			// Set merged RZ
			Constants.Rect mergedRZTest = _splitRZ.get(index).getZone();
			mergedRZ = mergedRZ.union(mergedRZTest);

			// Check if merge is available and verify if zoom is bounded by the minimal zoom
			if (shouldBeMerged(mergedRZ, mergedRZTest, scale)) {
				// The count goes negative when merging backward.
				_mergedRZCount += forward_direction;
				result.setZone(mergedRZ);
			} else
				merge = false;

			index += forward_direction;
		}

		// Forward with inverseZone also extends backward, moving _indexSplitRZ to the earliest
		// merged zone.
		if (inverseZone && forward) {
			mergedRZ = result.getZone();
			merge = true;

			index = indexSplitRZ;
			index--;

			while (index >= 0 && merge) {
				// Set merged RZ
				Constants.Rect mergedRZTest = _splitRZ.get(index).getZone();
				mergedRZ = mergedRZ.union(mergedRZTest);

				// Check if merge is available and verify if zoom is bounded by the minimal zoom
				if (shouldBeMerged(mergedRZ, mergedRZTest, scale)) {
					_indexSplitRZ = index;
					_mergedRZCount++;
					result.setZone(mergedRZ);
				} else
					merge = false;

				index--;
			}
		}

		return result;
	}

	protected ReadingZone mergeSplitRZAverage(List<ReadingZone> splitRZ, int indexSplitRZ, boolean forward,
			boolean inverseZone) {
		// Returns null when the index is past the end, which includes an empty list.
		if (indexSplitRZ < splitRZ.size()) {
			ReadingZone result = new ReadingZone();
			result.setZone(splitRZ.get(indexSplitRZ).getZone());

			Constants.Rect mergedRZ = result.getZone();

			double scale = zoomForRect(mergedRZ);
			// Zoom in is enabled when the zone zoom exceeds the user zoom plus a margin, with a 5% tolerance
			_zoomInEnable = (scale > (_userZoom + 0.3) * 0.949999988079071);

			_mergedRZCount = 0;

			_goToForward = forward;
			int indexMax = _splitRZ.size();

			// Merge alternately with previous and next zones while merging is allowed
			boolean checkBefore = true;
			int indexBefore = indexSplitRZ - 1;
			boolean checkNext = true;
			int indexNext = indexSplitRZ + 1;

			// Alternates one step before and one step after. Each side stops at its first refusal
			// or at the list end while the other side goes on. _indexSplitRZ follows the earliest
			// merged zone.
			while (checkBefore || checkNext) {
				if (indexBefore >= 0 && checkBefore) {
					checkBefore = mergeZone(mergedRZ, _splitRZ.get(indexBefore).getZone(), scale, result);

					if (checkBefore) {
						_indexSplitRZ = indexBefore;
						_mergedRZCount++;
					}

					indexBefore--;
				} else
					checkBefore = false;

				if (indexNext < indexMax && checkNext) {
					checkNext = mergeZone(mergedRZ, _splitRZ.get(indexNext).getZone(), scale, result);

					if (checkNext)
						_mergedRZCount++;

					indexNext++;
				} else
					checkNext = false;
			}

			return result;
		}

		return null;
	}

	public void setIndexSplitRZ(int indexSplitRZ) {
		_indexSplitRZ = indexSplitRZ;
	}

	public void setMergedRZCount(int mergedRZCount) {
		_mergedRZCount = mergedRZCount;
	}

	public void setSplitRZ(List<ReadingZone> splitRZ) {
		_splitRZ = splitRZ;
	}

}
