package com.ralvavan.dp.reader.engine.navigation;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.SyncLoadLayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.AbsLEPDF;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.readingmotion.ReflowDetector;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.SafeHandler;
import java.beans.PropertyChangeListener;
import java.util.List;

public class LayoutContainer extends FrameLayout implements OnPagerScrollListener, SyncLoadLayoutElement.LayoutElementSyncLoadListener, PropertyChangeListener
{
	public void setOnLayoutContainerScrollPermit(OnLayoutContainerScrollPermit onLayoutContainerScrollPermit)
	{
		_onLayoutContainerScrollPermit = onLayoutContainerScrollPermit;
		// A new listener receives the current permits right away instead of waiting for the next
		// bounds update.
		performScrollPermitListener();
	}

	public interface OnLayoutContainerScrollPermit
	{
		public void onScrollToRightPermitChanged(boolean itsPermit);

		public void onScrollToLeftPermitChanged(boolean itsPermit);

		public void onScrollToTopPermitChanged(boolean itsPermit);

		public void onScrollToBottomPermitChanged(boolean itsPermit);
	}

	public interface OnPageSizeListener
	{
		void onPageSizeChanged(boolean newOriginalSize, Constants.Rect bounds);
	}

	protected Handler _safeHandler = SafeHandler.getInstance().createHandler();

	protected OnPageSizeListener _onPageSizeListener;
	private OnLayoutContainerScrollPermit _onLayoutContainerScrollPermit;

	// Component state to control the Start/Unload/onModelAdded
	private ILayoutPager.ComponentStateType _stateType;

	private boolean _isLoadedPreview;
	private boolean _previewIsReady = false;

	private boolean _preloaded = false;

	// The states variables use to protect the method behaviors
	private boolean _isOnStartCalled;
	private boolean _isStarted;
	private boolean _isLEAdded;

	protected List<OnCatchEventWellListener> _onCatchEventWellListeners;

	// The listener to change the actual articleIndex \ pageIndex on the model
	private OnPageIndexChangeListener _pageIndexChangeListener;

	// The list of layout elements describe in the model, managed by override
	// class
	protected List<LayoutElement<? extends LayoutElementDescription>> _layoutElements;
	private final List<LayoutElement<? extends LayoutElementDescription>> _debugReadingMotions;

	private double _initBestLayoutVerticalPadding;
	private double _initBestLayoutHorizontalPadding;
	private double _initHorizontalScrollPadding;
	private double _initVerticalScrollPadding;
	private double _bestLayoutVerticalPadding;
	private double _bestLayoutHorizontalPadding;
	private double _verticalScrollPadding;
	private double _horizontalScrollPadding;

	private double _scaledBestLayoutVerticalRemoved;
	private double _scaledBestLayoutHorizontalRemoved;

	private boolean _enableVerticalPaddingDraw = false;
	private boolean _enableHorizontalPaddingDraw = false;

	// Layout controllers values
	protected Constants.Rect _bounds;
	private Constants.Rect _scrollLimit;
	private Constants.Rect _pageContainer;
	private Constants.Rect _initalPageContainer;
	protected Constants.Rect _visibleRect;
	protected Constants.Rect _parentBounds;
	protected double _parentScale;

	private double _lastScaleCenterX = 0f;
	private double _lastScaleCenterY = 0f;

	protected boolean _isOriginalSize;
	protected double _scale;

	protected SnapDirectionType _snapArticleDirection;

	protected Page _currentPage;
	protected int _backgroundColor = -1;
	protected int _paddingPaintColor = -16777216;
	protected boolean _isAutorizedScale;
	private Constants.PageDisplay _pageDisplayMode;
	private Constants.Size _pageOriginalSize;

	public LayoutContainer _boundContainer;
	public boolean _isUpdatedByBoundContainer = false;

	private GlassPanView _glassPanView;
	protected LayoutContainerAnimManager _animationsManager;
	protected ImageView _backGroundThumbView;
	protected RectMask _navigationMask;

	// Scene highlight
	private boolean _isSceneHighlightEnabled = false;
	private boolean _isPageOverlayEnabled = false;
	private final Paint _highlightPaint;
	private int _alphaHighlight;
	private final List<Constants.Rect> _relativeHighlightRects;

	// Applies the paddings and requests a layout from the UI thread
	private final Runnable requestLayoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			applyPadding();
			requestLayout();
		}
	};

	public void setOnPageSizeListener(OnPageSizeListener onPageSizeListener)
	{
		_onPageSizeListener = onPageSizeListener;
	}

	public void setPageContainer(Constants.Rect pageContainer)
	{
		this._pageContainer = pageContainer;
	}

	public void setPageDisplayMode(Constants.PageDisplay displayMode)
	{
		this._pageDisplayMode = displayMode;
	}

	public void setPreviewBitmap(Bitmap bitmap)
	{
		// A null bitmap clears the thumbnail and marks the preview as not ready.
		_previewIsReady = bitmap != null;
		_backGroundThumbView.setImageBitmap(bitmap);
	}

	public void setRelativeHighlightRects(List<Constants.Rect> relativeHighlightRects)
	{
		// The rects are copied into the container's own list, so later changes to the caller's
		// list have no effect here. The argument must not be null.
		_relativeHighlightRects.clear();
		_relativeHighlightRects.addAll(relativeHighlightRects);

		// Compute the page original size when the highlight rects change
		_pageOriginalSize = getOriginalSize();
	}

	public void setSceneAlphaHighlight(int alpha)
	{
		_alphaHighlight = alpha;
	}

	public void setScrollLimit(Constants.Rect scrollLimit)
	{
		_scrollLimit = scrollLimit;
	}

	public void setParentBounds(Constants.Rect parentBounds)
	{
		_parentBounds = parentBounds;
		// Changing the parent bounds updates the screen bounds and resets the marker channels.
		getParentBoundsInScreenUpdate();

		initMarkerChannels();
	}

	/**
	 * Sets the listener notified when the page index changes
	 * 
	 * @param l
	 */
	public void setPageIndexChangeListener(OnPageIndexChangeListener l)
	{
		_pageIndexChangeListener = l;
	}

	public void setScale(double newScale)
	{
		// The factor is the ratio of the new scale to the current one: from 2 to 3 gives 1.5.
		// adjustOrigin is true here, so the origin is scaled around (0, 0).
		double previousScale = getScale();
		setScaleFactor(newScale / previousScale, 0, 0, true);
	}

	public void setScale(double newScale, double xMiddle, double yMiddle)
	{
		double previousScale = getScale();
		setScaleFactor(newScale / previousScale, xMiddle, yMiddle, false);
	}

	public void setScaleFromOrigin(double newScale)
	{
		double previousScale = getScale();
		// adjustOrigin is false, so the origin stays in place and only the size changes.
		setScaleFactor(newScale / previousScale, 0, 0, false);
	}

	/**
	 * The scaleFactor is relative to the actual scale value.
	 * 
	 * @param layoutScaleFactor
	 *            2 double the size | 0.5 Half the size
	 * @param xMiddle
	 *            from where the scale is done
	 * @param yMiddle
	 *            from where the scale is done
	 * @param adjustOrigin
	 *            moves the origin around the scale center
	 * @return true if succeed
	 */
	public boolean setScaleFactor(double layoutScaleFactor, double xMiddle, double yMiddle, boolean adjustOrigin)
	{
		return setScaleFactor(layoutScaleFactor, xMiddle, yMiddle, adjustOrigin, false);
	}

	public boolean setScaleFactor(double layoutScaleFactor, double xMiddle, double yMiddle, boolean adjustOrigin, boolean fromParent)
	{
		return setScaleFactor(layoutScaleFactor, xMiddle, yMiddle, adjustOrigin, fromParent, true);
	}

	/**
	 * The scaleFactor is relative to the actual scale value.
	 * 
	 * @param layoutScaleFactor
	 *            2 double the size | 0.5 Half the size
	 * @param xMiddle
	 *            from where the scale is done
	 * @param yMiddle
	 *            from where the scale is done
	 * @param adjustOrigin
	 *            moves the origin around the scale center
	 * @param propagateToParent
	 *            if true the factor is applied to the parent scale, without
	 *            the scale limits
	 * @param fromController
	 *            if true the scale is forwarded to the bound container and the
	 *            limits are applied
	 * @return true if succeed
	 */
	public boolean setScaleFactor(double layoutScaleFactor, double xMiddle, double yMiddle, boolean adjustOrigin, boolean propagateToParent, boolean fromController)
	{
		// The scale center is recorded before the authorization check, so it is kept even when the
		// scale is refused.
		_lastScaleCenterX = xMiddle;
		_lastScaleCenterY = yMiddle;
		if (!_isAutorizedScale)
			return false;

		// Change the parent scale of this LayoutContainer
		if (propagateToParent)
		{
			_parentScale *= layoutScaleFactor;
		}
		// Change the scale of this LayoutContainer
		else
		{
			double limitedScaleFactor = applyLimitScale(layoutScaleFactor);
			// A limited factor of exactly 1 for a request other than 1 means the scale already
			// sits at its limit, so the call returns false and leaves bounds, paddings and
			// elements untouched.
			if (limitedScaleFactor == 1 && layoutScaleFactor != limitedScaleFactor)
			{
				return false;
			}
			layoutScaleFactor = limitedScaleFactor;
			_scale *= (layoutScaleFactor);
		}

		// Original size holds only when both the parent scale and the own scale are exactly 1.
		boolean originalSize = _parentScale == 1 && _scale == 1;

		// Adjust vertical padding to reframe to border
		double upPaddingVertTemp = 0;
		double upPaddingHorTemp = 0;
		if (_initalPageContainer != null)
		{
			// Extra height gained at the current scale, halved per side: height 1000 at scale 1.5
			// gives 500, so 250 is removed from each vertical padding.
			double scaledBestLayoutVerticalPadding = (_initalPageContainer.size.height * getScale() - _initalPageContainer.size.height);
			_scaledBestLayoutVerticalRemoved = -scaledBestLayoutVerticalPadding / 2;

			double scaledBestLayoutHorizontalPadding = (_initalPageContainer.size.width * getScale() - _initalPageContainer.size.width);
			_scaledBestLayoutHorizontalRemoved = -scaledBestLayoutHorizontalPadding / 2;

			// Space freed per side by the parent scale: height 1000 at parent scale 0.8 gives
			// (1000 - 800) / 2 = 100.
			upPaddingVertTemp = _initalPageContainer.size.height - _initalPageContainer.size.height * _parentScale;
			upPaddingVertTemp = upPaddingVertTemp / 2;

			upPaddingHorTemp = _initalPageContainer.size.width - _initalPageContainer.size.width * _parentScale;
			upPaddingHorTemp = upPaddingHorTemp / 2;

			// While the growth still fits inside the initial best-layout padding, the scale is
			// centered on the parent instead of on the given point, so the page stays centered.
			xMiddle = (-_scaledBestLayoutHorizontalRemoved <= _initBestLayoutHorizontalPadding) ? _parentBounds.getCenter().x : xMiddle;
			yMiddle = (-_scaledBestLayoutVerticalRemoved <= _initBestLayoutVerticalPadding) ? _parentBounds.getCenter().y : yMiddle;
		}

		if (adjustOrigin)
		{
			// The origin is scaled around the center point: origin 100, center 300 and factor 2
			// give 300 + (100 - 300) * 2 = -100.
			_bounds.origin.x = xMiddle + (_bounds.origin.x - xMiddle) * layoutScaleFactor;
			_bounds.origin.y = yMiddle + (_bounds.origin.y - yMiddle) * layoutScaleFactor;
		}
		_bounds.size.width *= layoutScaleFactor;
		_bounds.size.height *= layoutScaleFactor;

		// The scroll limit is scaled around (0, 0), including its origin.
		_scrollLimit.origin.x *= layoutScaleFactor;
		_scrollLimit.origin.y *= layoutScaleFactor;
		_scrollLimit.size.width *= layoutScaleFactor;
		_scrollLimit.size.height *= layoutScaleFactor;

		// ADJUST the padding horizontal after the _parentScale
		if (_enableHorizontalPaddingDraw)
		{
			// Paddings shrink as the page grows but stay within [0, initial value]: initial 200
			// with 250 removed gives max(-50, 0) = 0.
			_bestLayoutHorizontalPadding = Math.max(_initBestLayoutHorizontalPadding + _scaledBestLayoutHorizontalRemoved, 0);
			_bestLayoutHorizontalPadding = Math.min(_initBestLayoutHorizontalPadding, _bestLayoutHorizontalPadding);
			_horizontalScrollPadding = Math.max(_initHorizontalScrollPadding + _scaledBestLayoutHorizontalRemoved, 0);
			_horizontalScrollPadding = Math.min(_initHorizontalScrollPadding, _horizontalScrollPadding);
		}

		if (_enableVerticalPaddingDraw)
		{
			// ADJUST the padding vertical after the _parentScale
			_bestLayoutVerticalPadding = Math.max(_initBestLayoutVerticalPadding + _scaledBestLayoutVerticalRemoved, 0);
			_bestLayoutVerticalPadding = Math.min(_initBestLayoutVerticalPadding, _bestLayoutVerticalPadding);
			_verticalScrollPadding = Math.max(_initVerticalScrollPadding + _scaledBestLayoutVerticalRemoved, 0);
			_verticalScrollPadding = Math.min(_initVerticalScrollPadding, _verticalScrollPadding);

		}

		// Box the page content within the paddings
		if (_pageContainer != null)
		{
			_pageContainer.origin.x = _bestLayoutHorizontalPadding;
			_pageContainer.origin.y = _bestLayoutVerticalPadding;
			// The page box keeps the initial size plus twice the initial padding, minus the space
			// freed by the parent scale on each side.
			_pageContainer.size.height = _initalPageContainer.size.height + (_initBestLayoutVerticalPadding - upPaddingVertTemp) * 2;
			_pageContainer.size.width = _initalPageContainer.size.width + (_initBestLayoutHorizontalPadding - upPaddingHorTemp) * 2;
		}

		// Adjust the layout elements size
		for (int i = 0, size = _layoutElements.size(); i < size; i++)
		{
			// Elements receive the relative factor for this step, not the absolute scale.
			_layoutElements.get(i).setFactorScale(layoutScaleFactor);
		}
		for (int i = 0, size = _debugReadingMotions.size(); i < size; i++)
		{
			_debugReadingMotions.get(i).setFactorScale(layoutScaleFactor);
		}

		// Listeners are notified only when the original-size state flips, and the cache fade-out
		// starts only when leaving the original size.
		if (originalSize != _isOriginalSize)
		{
			_isOriginalSize = originalSize;

			performPageSizeChanged(_isOriginalSize, _bounds);

			if (!_isOriginalSize)
				startCacheFadeOut();
		}

		// The bound container gets fromController false, so it neither forwards the factor back to
		// this container nor applies limits; this stops the two containers from calling each other
		// forever.
		if (_boundContainer != null && fromController && !propagateToParent)
		{
			_boundContainer.setScaleFactor(layoutScaleFactor, xMiddle, yMiddle, adjustOrigin, propagateToParent, false);
		}

		// Limits are applied only for calls coming from the controller, so a forwarded call leaves
		// clamping to the container that forwarded it.
		if (fromController)
			applyLimit();

		return true;
	}

	public void softRefresh()
	{
		if (_layoutElements != null)
		{
			for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements)
			{
				layoutElement.softRefresh();
			}
		}
	}

	public void start()
	{
		// Dump the stack when called outside the UI thread
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			Thread.dumpStack();
		}

		if (_currentPage != null)
		{
			_currentPage.getStatus().setCurrentPage(true);
			if (Debug.LOGENABLED)
			{
				Log.i("LayoutContainer", "--Start " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID ("
						+ _currentPage.getArticleIndex() + ")  & page index (" + _currentPage.getIndexInArticle() + ")");
			}
		}

		// The state is set to Started before pending actions run, so those actions see the started
		// state.
		_stateType = ILayoutPager.ComponentStateType.Started;
		launchPendingActions();
		performFinishedLEStarting(_layoutElements);
		_isStarted = true;

		// Layout elements are started only once they are added, and only once per start/unload
		// cycle. unload resets _isOnStartCalled.
		if (_isLEAdded && !_isOnStartCalled)
		{
			for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements)
			{
				layoutElement.start();
			}
			_isOnStartCalled = true;
			initMarkerChannels();
		}

		_reflowDetector.setReflowDetectorActivation(true);
	}

	public void stopPDFTile()
	{
		for (int i = 0, size = _layoutElements.size(); i < size; i++)
		{
			LayoutElement<? extends LayoutElementDescription> layoutElement = _layoutElements.get(i);
			// Only PDF elements have tiles to stop; other elements are skipped.
			if (layoutElement instanceof AbsLEPDF)
			{
				((AbsLEPDF) layoutElement).stopTile();
			}
		}
	}

	public void touchUp()
	{
		if (!_animationsManager.animationIsAlreadySnapping() && animationShouldSnap())
		{
			// Any running snap is stopped before a new one starts, so only one snap runs at a
			// time.
			_animationsManager.stopAnimationSnap();
			_animationsManager.startAnimationSnap(0, 0, null);
		}
	}

	public void touchUp(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection)
	{
		if (!_animationsManager.animationIsAlreadySnapping() && animationShouldSnap())
		{
			_animationsManager.stopAnimationSnap();
			_animationsManager.startAnimationSnap(0, 0, gestureDirection);
		}

		// The page position is broadcast only when no animation is running, meaning the page has
		// settled.
		if (!_animationsManager.isRunning())
		{
			DispatchListenersManager.getInstance().perform(new DispatchEvent<OnPageVisibleListener.Consolidator>(OnPageVisibleListener.Consolidator.class)
			{
				@Override
				public void dispatch(OnPageVisibleListener.Consolidator consolidator)
				{
					consolidator.onPagePositionLocationSpreadEvent(LayoutContainer.this, getCurrentPageIndexInSpread());
				}
			});
		}
	}

	public void unload(SnapDirectionType snapDirection)
	{
		// Dump the stack when called outside the UI thread
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			Thread.dumpStack();
		}

		_stateType = ILayoutPager.ComponentStateType.Unloaded;

		if (_currentPage != null)
		{
			_currentPage.getStatus().setCurrentPage(false);
			if (Debug.LOGENABLED)
			{
				Log.i("LayoutContainer", "--Unload " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID ("
						+ _currentPage.getArticleIndex() + ")  & page index (" + _currentPage.getIndexInArticle() + ")");
			}
		}

		// Dropping the post-load action keeps it from running after the page is unloaded.
		_postLoad = null;
		_snapArticleDirection = snapDirection;
		_isOnStartCalled = false;
		removeBottomOffset();
		_onPageSizeListener = null;
		_onCatchEventWellListeners.clear();

		EventWellLayout eventWellLayout = EventWellLayout.getInstance(getContext());
		// Elements are unloaded under the list lock, and each one is removed from the event well
		// before it unloads.
		synchronized (_layoutElements)
		{
			for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements)
			{
				eventWellLayout.removeViewToReceiveEvents(layoutElement.getEventWellListener());
				layoutElement.unload();
			}
		}

		reinitBounds();

		if (_navigationMask != null)
		{
			_navigationMask.setCurrentFocus(null);
		}

		_reflowDetector.removeOnReflowListener();
		_reflowDetector.setReflowDetectorActivation(false);
	}

	protected void unregisterPageListener()
	{
		if (_currentPage != null)
		{
			_currentPage.getReaderSettings().removePropertyChangeListener(this);
			_currentPage.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesListener);
		}
	}

	public void updateBounds()
	{
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values: 12.6
		// becomes 13.
		int x = (int) (_bounds.origin.x + 0.5);
		int y = (int) (_bounds.origin.y + 0.5);
		int width = (int) (_bounds.size.width + 0.5);
		int height = (int) (_bounds.size.height + 0.5);

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		layoutParams.setMargins(x, y, 0, 0);

		// A negative origin means the content is scrolled. An origin x of -300 with a left padding
		// of 20 gives a visible x of 280, and the result is never below 0.
		_visibleRect.origin.x = Math.max(0, -_bounds.origin.x - getPaddingLeft());
		_visibleRect.origin.y = Math.max(0, -_bounds.origin.y - getPaddingTop());
		_visibleRect.size.width = Math.min(_parentBounds.size.width, getBoundsWithoutPadding().size.width);
		_visibleRect.size.height = Math.min(_parentBounds.size.height, getBoundsWithoutPadding().size.height);

		for (int i = 0, size = _layoutElements.size(); i < size; i++)
		{
			_layoutElements.get(i).onParentVisibleRectChange(_visibleRect, _parentBounds);
		}

		// Keep the bound container at the same position when both share the same scale
		if (_boundContainer != null)
		{
			// The flag makes the bound container skip pushing its own position back. It clears
			// itself on that container's next update, so the sync happens once per move.
			if (!_isUpdatedByBoundContainer)
			{
				// Positions are shared only while both containers have the same layout scale.
				if (getLayoutScale() == _boundContainer.getLayoutScale())
				{
					_boundContainer.getAnimationsManager().stopAllAnimations();
					_boundContainer._isUpdatedByBoundContainer = true;
					_boundContainer._bounds.origin.x = _bounds.origin.x;
					_boundContainer._bounds.origin.y = _bounds.origin.y;
					_boundContainer.updateBounds();
				}
			}
			else
			{
				_isUpdatedByBoundContainer = false;
			}
		}

		// Padding and layout requests must run on the UI thread. From any other thread they are
		// posted through the handler.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			applyPadding();
			requestLayout();
		}
		else
		{
			_safeHandler.post(requestLayoutRunnable);
		}

		if (_onLayoutContainerScrollPermit != null)
		{
			performScrollPermitListener();
		}

		onBoundsUpdated();
	}

	@SuppressLint("NewApi")
	public void updateModel(Page page)
	{
		_preloaded = false;

		if (Debug.LOGENABLED)
		{
			Log.i("LayoutContainer", "--UpdateModel " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID ("
					+ page.getArticleIndex() + ")  & page index (" + page.getIndexInArticle() + ")");
		}

		_currentPage = page;
		setLayoutContainerBackground(page);

		// Background colors come from the model only for non-PDF documents. An unparsable color
		// falls back to -1.
		if (page.getReaderSettings().getDocumentType() != Constants.AVEDocumentType.AVEDocumentTypePdf)
		{
			if (page.getBackgroundColor() != null)
			{
				_backgroundColor = Constants.parseColor(page.getBackgroundColor(), -1);
			}
			setBackgroundColor(_backgroundColor);

			// A reader setting of 0 keeps the previous padding paint color.
			if (page.getReaderSettings().getBackgroundColor() != 0)
			{
				_paddingPaintColor = page.getReaderSettings().getBackgroundColor();
			}
		}

		boolean pushTransition = _currentPage.getReaderSettings().getTransitionType() == PageTransition.TransitionType.PUSH;

		// The glass pan is built once and then reused on later model updates.
		if (_currentPage.getReaderSettings().displayGlassPan() && _glassPanView == null)
		{
			buildGlassPan();
		}

		setActivatedParallaxAnimation(pushTransition);
		_isLoadedPreview = false;
		_stateType = ILayoutPager.ComponentStateType.ModelAdded;

		if (_glassPanView != null)
		{
			_glassPanView.updateModel(page);
		}

		registerPageListeners();

		_highlightPaint.setColor(_currentPage.getReaderSettings().getReflowSettings().getSceneHighlightColor());
		_isSceneHighlightEnabled = _currentPage.getReaderSettings().getReflowSettings().isSceneHighlightEnabled();
		_isPageOverlayEnabled = _currentPage.getReaderSettings().getReflowSettings().isPageOverlayEnabled();

		// Tint the container when logs are enabled
		if (Debug.LOGENABLED)
		{
			setBackgroundColor(this instanceof SubLayoutContainer ? -16711936 : -256);
		}
	}

	//==============================================//
	//==================SYNC LOAD===================//
	//==============================================//
	private final Object _lockSyncLoading = new Object();
	private int _nbrLESyncLoading;
	private Runnable _postLoad;

	public boolean waitLELoadedSync(int timeout)
	{
		boolean success = true;
		boolean timedout = true;
		// With a timeout of 0 or less there is no wait: timedout stays true, the warning is
		// logged, and true is returned.
		if (timeout > 0)
		{
			timedout = false;
			final String LOG_TAG = "LayoutContainer";
			final long starting = System.currentTimeMillis();
			// Wakes the waiting thread once the timeout is reached
			final Runnable happyFin = new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (_lockSyncLoading)
					{
						_lockSyncLoading.notify();
					}
				}
			};

			// This delayed runnable only notifies the lock so the waiting loop wakes up and sees
			// that the time is up.
			_safeHandler.postDelayed(happyFin, timeout);
			try
			{
				synchronized (_lockSyncLoading)
				{
					// Each wake-up rechecks the pending count and the elapsed time, so a spurious
					// or early notify does not end the wait.
					while (_nbrLESyncLoading != 0 && !timedout)
					{
						_lockSyncLoading.wait();
						timedout = (System.currentTimeMillis() - starting) > timeout;
					}
				}
			}
			catch (InterruptedException ie)
			{
				success = false;
				Log.w(LOG_TAG, "waitLELoadedSync interrupted : " + ie.toString());
			}
		}
		if (timedout)
		{
			Log.w("LayoutContainer", "waitLELoadedSync Timed Out after " + timeout + " ms");
		}
		// A timeout still returns true; only an interrupt returns false.
		return success;
	}

	//==============================================//
	//==================REFLOW======================//
	//==============================================//
	private final ReflowDetector _reflowDetector;
}
