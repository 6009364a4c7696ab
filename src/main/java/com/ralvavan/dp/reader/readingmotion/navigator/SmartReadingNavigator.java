/*
 * Guided reading through an article's reading motions: each reading motion is split into reading
 * zones, and the navigator steps an index through that list and animates the view to a merged
 * zone. When the list is used up, it moves to the next or previous reading motion. If that reading
 * motion lies on another page, changePage animates toward a page edge, and
 * onAnimationMultipleEnded then either snaps to the page or loads the target page of another
 * article. currentPageLoaded, isAtIndex and _pageListener then rebuild the zone list and resume
 * stepping. Direction and page-change flags are shared fields that must be set before changePage,
 * because the later delayed callbacks read them and return early once the navigator stops running.
 */
package com.ralvavan.dp.reader.readingmotion.navigator;

import android.os.Handler;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderView.OnPageLoadListener;
import com.ralvavan.dp.reader.engine.navigation.GuidedReadingEndOfAnimationListener;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainerAnimManager;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectEvent;
import com.ralvavan.dp.reader.readingmotion.navigator.SmartNavigator.NavigationDirection;
import com.ralvavan.utils.AnimationMultiple.AnimationMultipleListener;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as animation, pager and page-load listener, so each asynchronous step of a page
 * change calls back into this instance.
 */
public class SmartReadingNavigator extends SplitNavigator implements OnPagerChangeListener, AnimationMultipleListener,
        OnPageLoadListener {

	private static final String LOG_TAG = "SmartReadingNavigator";

	/** Margin variable. (all side) */
	private static float MARGIN = 0.005f;

	/** Tolerance value. */
	private static float TOLERANCE = 0.04f;

	/**
	 * Set from checkChangedPage when the new reading motion is on another page than the last one,
	 * and cleared once zone stepping resumes on the new page.
	 */
	private boolean _isChangedPage;

	/**
	 * Direction saved for the callbacks after a page change; false makes currentPageLoaded and
	 * _pageListener start at the last zone and step backward.
	 */
	private boolean _wasGoToForward;

	/**
	 * Set by goToFirst so the page-change callbacks start at zone 0 and read forward even though
	 * changePage(false) was used; cleared once forward reading starts.
	 */
	private boolean _isChangePageToFirstRM;

	/**
	 * True when the article indexes of the last and current reading motions differ by at most one;
	 * it selects the snap path in onAnimationMultipleEnded and the bottom-offset removal in
	 * changePage.
	 */
	private boolean _changePageToNextArticle;

	protected Handler _handler;

	public SmartReadingNavigator() {
		super();
		initialize();
	}

	/**
	 * Initialize the navigator.
	 */
	@Override
	public void initialize() {
		super.initialize();
		_isChangedPage = false;
		// A handler is created only when none exists, so reset keeps the existing one, while a
		// clone, whose handler is null, gets a new one here.
		if (_handler == null) {
			_handler = SafeHandler.getInstance().createHandler();
		}
	}

	/**
	 * {@inheritDocs}
	 */
	@Override
	public void next() {
		performAnimationRunning(true);
		// When the zone list is used up, readNextSplitRZ moves on to the next reading motion,
		// which may start a page change.
		readNextSplitRZ(false);
	}

	/**
	 * {@inheritDocs}
	 */
	@Override
	public void previous() {
		performAnimationRunning(true);
		readPreviousSplitRZ();
	}

	/**
	 * {@inheritDocs}
	 */
	@Override
	public void pause() {
		// Only the flag is cleared; the delayed runnables check isRunning and return, so a page
		// change in flight ends without resuming the stepping.
		_isRunning = false;
	}

	/**
	 * {@inheritDocs}
	 */
	@Override
	public void reset() {
		initialize();
	}

	/**
	 * {@inheritDocs}
	 */
	@Override
	public boolean resume() {
		LayoutContainer layoutContainer = getCurrentLayoutContainer();
		boolean res = false;
		if (layoutContainer != null && getCurrentRM() != null && !getSplitRZ().isEmpty()) {
			_isRunning = true;
			_mergedRZCount = 0;
			// Stepping the index back with the merge count at 0 makes next() show the same zone
			// again; e.g. index 3 becomes 2 and readNextSplitRZ raises it back to 3.
			_indexSplitRZ--;
			next();
			res = true;
		}
		return res;
	}

	/**
	 * {@inheritDocs}
	 */
	@Override
	public void start(LayoutContainer layoutContainer, Object... params) {

		super.start(layoutContainer, params);
		setCurrentLayoutContainer(layoutContainer);
		// params[0] must be the detect event and params[1] the direction; otherwise navigation is
		// not begun and only a debug line is logged.
		if (params.length >= 2 && params[0] instanceof ReadingMotionDetectEvent && params[1] instanceof NavigationDirection) {
			startWithReadingMotion((ReadingMotionDetectEvent) params[0], (NavigationDirection) params[1]);
		}
		else {
			Log.d(LOG_TAG, "start : Invalid extras.");
		}
	}

	/**
	 * Start the navigation with specify reading motion.
	 * 
	 * @param event ReadingMotionDetectEvent value
	 * @param direction NavigationDirection value
	 */
	public void startWithReadingMotion(ReadingMotionDetectEvent event, NavigationDirection direction) {
		initializeNavigation(event.getLayoutContainer(), event.getPTarget(), event.getIndexRM());

		// With no direction, the current zone is shown in place, clamping a negative index to 0
		// and using the average merge; FORWARD steps to the next zone, and any other direction
		// steps forward with force set.
		if (direction == null || direction == SmartNavigator.NavigationDirection.NONE) {
			setIndexSplitRZ(Math.max(getIndexSplitRZ(), 0));
			ReadingZone rectMerge = mergeSplitRZAverage(getSplitRZ(), getIndexSplitRZ(), true, false);
			animateMoveToReadingZone(rectMerge);
		}
		else if (direction == NavigationDirection.FORWARD) {
			readNextSplitRZ(false);
		}
		else {
			readNextSplitRZ(true);
		}
	}

	/**
	 * {@inheritDocs}
	 */
	@Override
	public void stop(boolean useSnappingAnimation) {
		stop(useSnappingAnimation, null);
	}

	@Override
	public void stop(boolean useSnappingAnimation, GuidedReadingEndOfAnimationListener endAnimationListener) {
		// Without snapping, the page-load and animation listeners are detached before the parent
		// stop so no later callback resumes navigation; with snapping, the view animates to the
		// current page bounds and only the running flag is cleared.
		if (!useSnappingAnimation) {
			getReaderView().removeAllOnCurrentPageLoadListeners(this);
			getCurrentLayoutContainer().getAnimationsManager().setAnimationMultipleListener(null);
			super.stop(useSnappingAnimation, endAnimationListener);
		}
		else {
			Rect rect = getCurrentLayoutContainer().getRelativeCurrentPageBoundsInSpread();
			getReaderView().startPageAnimationMoveTo(rect, 1);
			_isRunning = false;
		}
	}

	/**
	 * {@inheritDocs}
	 */
	@Override
	public boolean isAvailableNext() {
		int mergedCount = Math.max(0, getMergedRZCount());
		// Zones merged forward count as already shown; e.g. index 2 with 1 merged out of 4 zones
		// gives 3 < 3, so next is available only if the reading motion has a successor.
		return _indexSplitRZ + mergedCount < getSplitRZ().size() - 1 || (getCurrentRM() != null && getCurrentRM().getNextReadingMotion() != null);
	}

	/**
	 * {@inheritDocs}
	 */
	@Override
	public boolean isAvailablePrevious() {
		int mergedCount = Math.min(0, getMergedRZCount());
		// Only a negative merge count moves the position back; e.g. index 1 with count -1 gives 0,
		// so previous depends on a preceding reading motion.
		return _indexSplitRZ + mergedCount > 0 || (getCurrentRM() != null && getCurrentRM().getPreviousReadingMotion() != null);
	}

	/**
	 * Check if the page is changing.
	 * 
	 * @return boolean value
	 */
	@Override
	public boolean isPageChanging() {
		return _isChangedPage;
	}

	// ########################################################################
	// ########## PRIVATE METHODS #############################################
	// ########################################################################

	/**
	 * Change the Page.
	 */
	private void changePage() {
		// Uses the shared _goToForward, so callers set it before calling.
		changePage(_goToForward);
	}

	/**
	 * Change the Page.
	 * 
	 * @param goToForward (boolean) true is forward navigation
	 */
	private void changePage(boolean goToForward) {
		if (getReaderView() == null) {
			return;
		}
		String lastRMPageID = getLastRM().getPageID();
		String currentRMPageID = getCurrentRM().getPageID();
		int currentArticleIndex = getReaderView().getArticleIndexForPageID(currentRMPageID);
		int lastArticleIndex = getReaderView().getArticleIndexForPageID(lastRMPageID);

		performAnimationRunning(true);
		int indexToGo;

		// A jump of more than one article saves the direction and animates to the current page,
		// leaving the load of the other article to onAnimationMultipleEnded; otherwise the
		// animation targets the first or last page of the spread.
		_changePageToNextArticle = true;
		if (Math.abs(lastArticleIndex - currentArticleIndex) > 1) {
			_changePageToNextArticle = false;
		}

		if (!_changePageToNextArticle) {
			_wasGoToForward = goToForward;
			indexToGo = getCurrentLayoutContainer().getCurrentPageIndexInSpread();
		}
		else {
			indexToGo = getPageIndexInSpreadForChangePageAnimationDirection(goToForward);
		}

		Rect pageRect = getCurrentLayoutContainer().getRelativePageBoundsInSpread(indexToGo);
		getCurrentLayoutContainer().stopPDFTile();
		// The listener is set before the move starts so that the end of this animation reaches
		// onAnimationMultipleEnded.
		getCurrentLayoutContainer().getAnimationsManager().setAnimationMultipleListener(this);
		getCurrentLayoutContainer().getAnimationsManager().startAnimationMoveToRect(pageRect, 1);
		getCurrentLayoutContainer().notifyPageIndexChangeListener(indexToGo);
		if (_changePageToNextArticle) {
			getCurrentLayoutContainer().getAnimationsManager().startAnimationRemoveBottomOffset();
		}
	}

	/**
	 * Returns the last page index of a spread when going forward and 0 otherwise, and 0 for a
	 * non-spread page; e.g. a two-page spread going forward gives 1.
	 */
	private int getPageIndexInSpreadForChangePageAnimationDirection(boolean goToForward) {
		int indexToGo = 0;
		Page page = getCurrentLayoutContainer().getPageModel();
		if (page instanceof Spread) {
			Spread spread = (Spread) page;
			if (goToForward) {
				indexToGo = spread.getPages().size() - 1;
			}
			else {
				indexToGo = 0;
			}
		}
		return indexToGo;
	}

	/**
	 * Read the next reading motion.
	 */
	private void readNextReadingMotion() {
		// The current reading motion is kept as last, so with no successor it is restored and
		// nothing moves.
		setLastRM(getCurrentRM());
		// read next RM
		if (getCurrentRM() != null) {
			setCurrentRM(getCurrentRM().getNextReadingMotion());
		}
		// check next rm
		if (getCurrentRM() != null) {
			_isChangedPage = checkChangedPage(getLastRM(), getCurrentRM());
			// Index -1 with merge count 0 makes the following readNextSplitRZ start at zone 0.
			_indexSplitRZ = -1;
			_mergedRZCount = 0;
			// On a page change, the zone list is rebuilt in the page callbacks, so only changePage
			// runs here.
			if (_isChangedPage) {
				_goToForward = true;
				changePage();
			}
			else {
				setSplitRZ(RZSplitter.getSplitReadingZonesOriginalSize(getCurrentLayoutContainer(), getCurrentRM(), SmartNavigator.ZOOM_MAX_LIMIT));
				readNextSplitRZ(false);
			}
		}
		else {
			// back to last + init readingMotion.
			setCurrentRM(getLastRM());
		}
	}

	/**
	 * Read the next splitRZ.
	 * 
	 * @param force boolean force Or not the navigation
	 */
	private void readNextSplitRZ(boolean force) {

		if (_goToForward) {
			// Going forward, zones merged into the shown zone are skipped; e.g. index 2 with 2
			// merged becomes 4, and zone 5 is shown next.
			_indexSplitRZ = _indexSplitRZ + _mergedRZCount;
		}

		// next RZ
		if (_indexSplitRZ + 1 < getSplitRZ().size() && _indexSplitRZ + 1 >= 0) {
			_indexSplitRZ++;
			ReadingZone rectMerge = mergeSplitRZ(getSplitRZ(), _indexSplitRZ, true, force);
			animateMoveToReadingZone(rectMerge);
		}
		else {
			readNextReadingMotion();
		}
	}

	/**
	 * Read the previous reading motion.
	 */
	private void readPreviousReadingMotion() {
		setLastRM(getCurrentRM());
		// read previous RM
		if (getCurrentRM() != null) {
			setCurrentRM(getCurrentRM().getPreviousReadingMotion());
		}
		// check previous rm
		if (getCurrentRM() != null) {
			_isChangedPage = checkChangedPage(getLastRM(), getCurrentRM());

			_indexSplitRZ = getSplitRZ().size();
			_mergedRZCount = 0;

			if (_isChangedPage) {
				_goToForward = false;
				changePage();
			}
			else {

				setSplitRZ(RZSplitter.getSplitReadingZonesOriginalSize(getCurrentLayoutContainer(), getCurrentRM(), SmartNavigator.ZOOM_MAX_LIMIT));
				// Reset after the list is rebuilt, so readPreviousSplitRZ steps down to the new
				// list's last zone.
				_indexSplitRZ = getSplitRZ().size();
				readPreviousSplitRZ();
			}
		}
		else {
			// back to last + init readingMotion.
			setCurrentRM(getLastRM());
		}
	}

	/**
	 * Read the previous splitRZ.
	 */
	private void readPreviousSplitRZ() {

		if (!_goToForward) {
			// Going backward, the merge count is added so zones merged behind the shown one are
			// skipped; e.g. index 5 with count -2 becomes 3, and zone 2 is shown next.
			_indexSplitRZ = _indexSplitRZ + _mergedRZCount;
		}

		// previous RZ
		if (_indexSplitRZ - 1 >= 0) {
			_indexSplitRZ--;
			ReadingZone rectMerge = mergeSplitRZ(getSplitRZ(), _indexSplitRZ, false, false);

			animateMoveToReadingZone(rectMerge);
		}
		else {
			readPreviousReadingMotion();
		}
	}

	/**
	 * Go to the first reading motion.
	 */
	@Override
	public void goToFirst() {

		setLastRM(getCurrentRM());

		ReadingMotion firstRM = getCurrentRM();
		// firstRM keeps the last non-null reading motion seen, so the walk ends on the chain's
		// start even when the current one is already first.
		while (getCurrentRM() != null) {
			firstRM = getCurrentRM();
			setCurrentRM(getCurrentRM().getPreviousReadingMotion());
		}
		// back to last + read the first RM.
		setCurrentRM(firstRM);

		_isChangedPage = checkChangedPage(getLastRM(), getCurrentRM());
		_indexSplitRZ = -1;
		_mergedRZCount = 0;
		// changePage(false) aims at the spread's first page, while _goToForward and
		// _isChangePageToFirstRM make the later callbacks start at zone 0 and read forward.
		if (_isChangedPage) {
			_goToForward = true;
			_isChangePageToFirstRM = true;
			changePage(false);
		}
		else {
			setSplitRZ(RZSplitter.getSplitReadingZonesOriginalSize(getCurrentLayoutContainer(), getCurrentRM(), SmartNavigator.ZOOM_MAX_LIMIT));
			readNextSplitRZ(false);
		}
	}

	// ########################################################################
	// ########## ZOOM METHODS ################################################
	// ########################################################################

	/**
	 * Increase the state zoom.
	 */
	@Override
	public void increaseZoom() {
		// Ignored while the reader view animates; the current zone is re-merged with the new zoom
		// in the current direction and animated.
		if (getReaderView() == null || !getReaderView().isAnimationRunning()) {
			if (_userZoom + SmartNavigator.ZOOM_STEP < SmartNavigator.ZOOM_MAX_LIMIT) {
				_userZoom = _userZoom + SmartNavigator.ZOOM_STEP;
				ReadingZone rectMerge = mergeSplitRZ(getSplitRZ(), _indexSplitRZ, _goToForward, false);
				animateMoveToReadingZone(rectMerge);
			}
		}
	}

	/**
	 * Decrease the state zoom.
	 */
	@Override
	public void decreaseZoom() {
		if (getReaderView() == null || !getReaderView().isAnimationRunning()) {
			if (_userZoom - SmartNavigator.ZOOM_STEP > SmartNavigator.ZOOM_MIN_LIMIT) {
				// The guard checks _userZoom, but the new zoom is computed from
				// _currentScaleZoneRelative.
				_userZoom = _currentScaleZoneRelative - SmartNavigator.ZOOM_STEP;
				ReadingZone rectMerge = mergeSplitRZ(getSplitRZ(), _indexSplitRZ, _goToForward, false);
				animateMoveToReadingZone(rectMerge);
			}
		}
	}

	// ########################################################################
	// ########## CALLBACKS ###################################################
	// ########################################################################

	@Override
	public void onAnimationMultipleStarted(Object animManager) {
	}

	@Override
	public void onAnimationMultipleStopped(Object animManager) {
	}

	@Override
	public void onAnimationMultipleChanged(Object animManager, float[] values) {
	}

	@Override
	public void onAnimationMultipleEnded(Object animManager) {
		ReaderView readerView = getReaderView();
		if (readerView == null) {
			return;
		}

		// Near path: stop listening to this manager, register for the load of the current reading
		// motion's page, and snap there; currentPageLoaded continues.
		if (_changePageToNextArticle) {
			((LayoutContainerAnimManager) animManager).setAnimationMultipleListener(null);
			readerView.addOnPageLoadListener(getCurrentRM().getPageID(), this);
			readerView.snapTo(this, getCurrentRM().getPageID());
		}
		else {
			// Far path: resolve the article of the current reading motion's page and go to its
			// current page, at the spread's last page when going backward or page 0 otherwise;
			// nothing happens if the article has no current page.
			String pageId = getCurrentRM().getPageID();

			int articleIndexToGo = readerView.getArticleIndexForPageID(pageId);
			Article articleToGo = readerView.getAveDocument().getArticles().get(articleIndexToGo);
			Page page = articleToGo.getCurrentPage(readerView.getContext());
			if (page != null) {
				int indexToGoInSpread = 0;
				if (page instanceof Spread) {
					Spread spread = (Spread) page;
					if (!_wasGoToForward) {
						indexToGoInSpread = spread.getPages().size() - 1;
					}
				}

				// Registered before the navigation starts, so that currentPageLoaded receives the
				// load it triggers.
				readerView.addOnPageLoadListener(pageId, this);
				getCurrentLayoutContainer().stopPDFTile();
				readerView.goToPageInSpreadInArticle(articleIndexToGo, 0, indexToGoInSpread, null, true);
			}
		}
	}

	@Override
	public void currentPageLoaded(final LayoutContainer sender, int pageIndex) {

		// Runs after 300 ms on the handler: rebuilds the zones for the loaded container, picks the
		// first or last zone by direction, and finds the first spread page that intersects that
		// zone, paging there when it differs and letting _pageListener resume.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				if (!isRunning()) {
					return;
				}

				// set layout container
				setCurrentLayoutContainer(sender);
				getCurrentLayoutContainer().setBottomOffset(_manager.getBottomOffset());

				// get rect
				setSplitRZ(RZSplitter.getSplitReadingZonesOriginalSize(getCurrentLayoutContainer(), getCurrentRM(), SmartNavigator.ZOOM_MAX_LIMIT));

				// setting the indexSplitRZ
				if (_wasGoToForward == false && _isChangePageToFirstRM == false) {
					// Backward moves start from the last zone unless the move goes to the first
					// reading motion.
					_indexSplitRZ = getSplitRZ().size() - 1;
				}
				else {
					_indexSplitRZ = 0;
				}
				ReadingZone rzTmp = getSplitRZ().get(_indexSplitRZ);

				// set current page
				int indexPageToGo = 0;
				Spread spreadModel = null;
				Page pageModel = getCurrentLayoutContainer().getPageModel();
				// For a non-spread page model, indexPageToGo stays 0.
				if (pageModel instanceof Spread) {
					spreadModel = (Spread) pageModel;
					indexPageToGo = getCurrentLayoutContainer().getCurrentPageIndexInSpread();
				}

				Rect rect = rzTmp.getZone();
				boolean isIn = false;

				if (spreadModel != null) {
					// find the first page of the spread intersecting the zone
					indexPageToGo = 0;
					while (indexPageToGo < spreadModel.getPages().size() && isIn == false) {
						Rect tmpPageRect = getCurrentLayoutContainer().getRelativePageBoundsInSpread(indexPageToGo);
						isIn = rect.isIntersect(tmpPageRect);
						if (!isIn) {
							indexPageToGo++;
						}
					}
				}

				if (indexPageToGo != getCurrentLayoutContainer().getCurrentPageIndexInSpread()) {
					getCurrentLayoutContainer().goToPage(indexPageToGo, _pageListener, true);
				}
				else {

					// The index is set one past the end or to -1 because the read methods step
					// before showing, so the last or first zone is shown.
					if (_wasGoToForward == false && _isChangePageToFirstRM == false) {
						_indexSplitRZ = getSplitRZ().size();
						readPreviousSplitRZ();
					}
					else {
						_indexSplitRZ = -1;
						readNextSplitRZ(false);
						_isChangePageToFirstRM = false;
					}
					_isChangedPage = false;
				}

			}
		};
		_handler.postDelayed(r, 300);
	}

	/**
	 * Continues after a page turn inside a spread: it detaches itself, then after 350 ms resumes
	 * from the first or last zone as currentPageLoaded does; cloneForNavigation sets it to null.
	 */
	AnimationMultipleListener _pageListener = new AnimationMultipleListener() {

		@Override
		public void onAnimationMultipleStopped(Object animManager) {
		}

		@Override
		public void onAnimationMultipleStarted(Object animManager) {
		}

		@Override
		public void onAnimationMultipleEnded(Object animManager) {
			((LayoutContainerAnimManager) animManager).setAnimationMultipleListener(null);

			Runnable r = new Runnable() {

				@Override
				public void run() {
					if (!isRunning()) {
						return;
					}
					// setting the indexSplitRZ
					if (_wasGoToForward == false && _isChangePageToFirstRM == false) {
						_indexSplitRZ = getSplitRZ().size();
						readPreviousSplitRZ();
					}
					else {
						_indexSplitRZ = -1;
						readNextSplitRZ(false);
						_isChangePageToFirstRM = false;
					}
					_isChangedPage = false;
				}
			};
			_handler.postDelayed(r, 350);
		}

		@Override
		public void onAnimationMultipleChanged(Object animManager, float[] values) {
		}
	};

	@Override
	public void isAtIndex(Pager pager, int index, ITouchEventWell touchEventWell) {
		// Unregisters first so this fires once per pager move.
		pager.removeOnPagerChangeListener(this);

		setCurrentLayoutContainer(pager.getCurrentLayoutPager().getLayoutContainer());
		LayoutContainer layoutContainer = getCurrentLayoutContainer();
		// ZOOM_MAX_LIMIT is a static field of SmartNavigator, so this update applies to every
		// navigator that reads it.
		SmartNavigator.ZOOM_MAX_LIMIT = (float) getCurrentLayoutContainer().getZoomMax();
		layoutContainer.setBottomOffset(_manager.getBottomOffset());
		setSplitRZ(RZSplitter.getSplitReadingZonesOriginalSize(layoutContainer, getCurrentRM(), SmartNavigator.ZOOM_MAX_LIMIT));

		// setting the indexSplitRZ
		if (_goToForward == false && _isChangePageToFirstRM == false) {
			_indexSplitRZ = getSplitRZ().size() - 1;
		}
		else {
			_indexSplitRZ = 0;
		}
		ReadingZone rzTmp = getSplitRZ().get(_indexSplitRZ);

		// set current page
		int indexPageToGo = 0;
		Spread spreadModel = null;
		Page pageModel = layoutContainer.getPageModel();

		if (pageModel instanceof Spread) {
			spreadModel = (Spread) pageModel;
			indexPageToGo = layoutContainer.getCurrentPageIndexInSpread();
		}

		Rect rect = rzTmp.getZone();
		boolean isIn = false;
		if (spreadModel != null) {
			// find the first page of the spread intersecting the zone
			indexPageToGo = 0;
			while (indexPageToGo < spreadModel.getPages().size() && isIn == false) {
				Rect tmpPageRect = layoutContainer.getRelativePageBoundsInSpread(indexPageToGo);
				isIn = rect.isIntersect(tmpPageRect);
				if (!isIn) {
					indexPageToGo++;
				}
			}
		}

		if (indexPageToGo != layoutContainer.getCurrentPageIndexInSpread()) {
			// Copied so that _pageListener resumes in the direction used here.
			_wasGoToForward = _goToForward;
			layoutContainer.goToPage(indexPageToGo, _pageListener, true);
		}
		else {
			if (_goToForward) {
				_indexSplitRZ = -1;
				readNextSplitRZ(false);
			}
			else {
				_indexSplitRZ = getSplitRZ().size();
				readPreviousSplitRZ();
			}
			_isChangedPage = false;
		}
	}

	/**
	 * merge a list of RZ.
	 * 
	 * @param shapeList value of rects
	 * @param margin value of margins
	 * @return List&lt;Rect&gt; value of rects
	 */
	protected List<Rect> mergeRZForMask(List<Rect> shapeList, float margin) {

		// Consumes shapeList from the front, intersecting each rect with every rect left in the
		// list.
		Rect shape1, shape2;
		List<Rect> shapeListResult = new ArrayList<Rect>();
		List<Rect> shapeListNext = new ArrayList<Rect>();

		// The loop empties the caller's list.
		while (shapeList.size() != 0) {

			shape1 = shapeList.get(0);
			shapeList.remove(0);

			shape2 = new Rect();

			for (Rect nextShape : shapeList) {
				if (nextShape.isIntersect(shape1) && !nextShape.isEqual(shape1)) {

					Rect rectInters = new Rect();

					rectInters.set(shape1);
					nextShape.intersect(rectInters);
					Rect rectInt = (Rect) rectInters.clone();

					// remove a coherent margin when it is too small.
					if (rectInters.size.width < margin || rectInters.size.height < margin) {
						continue;
					}

					// modify origin and size.
					rectInt.origin.x += margin;
					rectInt.origin.y += margin;
					rectInt.size.width -= 2 * margin;
					rectInt.size.height -= 2 * margin;

					// verify if the W-H are null.
					int clipWidth = (int) Math.abs(Math.ceil(rectInt.size.width * getCurrentLayoutContainer().getOriginalSize().width));
					int clipHeight = (int) Math.abs(Math.ceil(rectInt.size.height * getCurrentLayoutContainer().getOriginalSize().height));
					if (clipWidth == 1 || clipHeight == 1 || clipWidth == 0 || clipHeight == 0) {
						continue;
					}

					shapeListResult.add(rectInt);
					// shape2 holds the previous overlap for this shape1, so an overlap equal to
					// the one just queued is not queued again.
					if (!shape2.isEqual(rectInters)) {
						shapeListNext.add(rectInters);
					}
					shape2 = rectInters;
				}
			}
		}

		// Recursion runs only when more than one inset rect was produced; each level adds the
		// inset rects of overlaps of the previous overlaps.
		if (shapeListResult.size() > 1) {
			shapeListResult.addAll(mergeRZForMask(shapeListNext, margin));
		}
		return shapeListResult;
	}

	// ########################################################################
	// ########## CLONE ##############################################
	// ########################################################################

	@Override
	public Object clone() {
		SmartReadingNavigator smartReadingNavigator = (SmartReadingNavigator) super.clone();
		// Copies the direction and page-change flags; the handler is cleared, so the clone needs
		// initialize or reset before a delayed callback posts.
		smartReadingNavigator._isChangedPage = _isChangedPage;
		smartReadingNavigator._goToForward = _goToForward;
		smartReadingNavigator._wasGoToForward = _wasGoToForward;
		smartReadingNavigator._isChangePageToFirstRM = _isChangePageToFirstRM;
		smartReadingNavigator._changePageToNextArticle = _changePageToNextArticle;

		// the handler is not shared with the clone
		smartReadingNavigator._handler = null;
		return smartReadingNavigator;
	}

	@Override
	public SmartReadingNavigator cloneForNavigation() {
		SmartReadingNavigator smartReadingNavigator = (SmartReadingNavigator) clone();
		// With no reader view, changePage and onAnimationMultipleEnded return at once in the
		// clone.
		smartReadingNavigator.setReaderView(null);
		smartReadingNavigator._pageListener = null;
		return smartReadingNavigator;
	}
}
