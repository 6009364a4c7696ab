package com.ralvavan.dp.reader.engine.navigation;
import android.graphics.Color;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ReaderEngineSettings;
import com.ralvavan.dp.reader.glasspane.ComicsAnnotationData;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.SyncLoadLayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.AbsLEPDF;
import com.ralvavan.dp.reader.layoutelements.translation.ComicsAnnotationListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationTranslation;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.readingmotion.OnReadingMotionChangedListener;
import com.ralvavan.dp.reader.readingmotion.navigator.INavigator;
import com.ralvavan.dp.reader.readingmotion.navigator.SmartNavigator;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the layout elements of one page or spread. It relays gestures, annotation clicks and load
 * lifecycle events both to its own listeners and through DispatchListenersManager.
 */
public class LayoutContainer extends FrameLayout implements OnPagerScrollListener, SyncLoadLayoutElement.LayoutElementSyncLoadListener, PropertyChangeListener {

	protected INavigationManager _navigationManager;

	/**
	 * Index of the shown page within the current spread, with 0 for the first or only page.
	 */
	private int _currentPageIndex;
	private boolean _endGestureReached = false;
	/**
	 * Set true once elements finish loading, preloading or starting.
	 */
	private boolean _isLELoaded;
	/**
	 * Follows the reader settings each time the CANZOOM property changes.
	 */
	private boolean _canZoom = true;

	// POUR AFFICHER EN DEBUG LE DEBUG ZONE
	private final List<Constants.Rect> _debugZone = new ArrayList<Constants.Rect>();

	protected Page _currentPage;

	protected List<LayoutElement<? extends LayoutElementDescription>> _layoutElements;

	protected List<OnLoadingListener> _onLoadingListener;

	protected OnPageSizeListener _onPageSizeListener;

	protected Constants.Rect _parentBounds;

	/**
	 * Stored in pixels.
	 */
	protected int _bottomOffset;

	protected PreviewConstraint _previewSize;

	protected SnapDirectionType _snapArticleDirection;

	private boolean _isLongPressEnded;

	/**
	 * Set to Preloaded when a preload begins.
	 */
	private ILayoutPager.ComponentStateType _stateType;

	private LayoutContainerOnlyLoadThread _layoutContainerLoadThread;

	private LoadLEBackgroundThread _leBackgroundLoadThread;

	private double _bestLayoutVerticalPadding;

	private double _bestLayoutHorizontalPadding;

	// parallax
	private boolean _isActivatedParallaxAnimation;

	protected List<OnCatchEventWellListener> _onCatchEventWellListeners;

	protected RectMask _navigationMask;

	public interface OnPageSizeListener {
		void onPageSizeChanged(boolean isScale, Constants.Rect bounds);
	}

	public interface OnLoadingListener {
		void onFinishedLECreated(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

		void onFinishedLELoading(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

		void onFinishedLEPreloading(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

		void onFinishedLEStarting(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

		void onFinishedLoading(LayoutContainer container);

		void onFinishedPreloading(LayoutContainer container);

		void onFinishedUnloading(LayoutContainer container);
	}

	/************************************************************************************************************/
	/*************************************************** IEvent *************************************************/
	/************************************************************************************************************/
	public boolean performAnnotationClicked(String annotationID, ComicsAnnotationListener listener) {
		// A null id is not a click: listeners get a null selection, and only when comics settings
		// exist. The method then returns false.
		boolean performClic = false;

		if (annotationID != null) {

			if (getPageModel() != null) {
				List<ReadingMotion> readingMotions = getPageModel().getReadingMotions();
				List<ReadingZone> currentRZs = null;
				ReadingZone currentRZ = null;
				if (_navigationManager != null && _navigationManager.getNavigator() != null && _navigationManager.getNavigator().getCurrentRZ() != null) {

					currentRZ = _navigationManager.getNavigator().getCurrentRZ();

					currentRZs = (_navigationManager.getNavigator().getCurrentReadingZonesMerged() != null && !_navigationManager.getNavigator().getCurrentReadingZonesMerged().isEmpty()) ? _navigationManager.getNavigator()
							.getCurrentReadingZonesMerged() : null;

				}
				if (readingMotions != null && !readingMotions.isEmpty()) {
					Map<String, AnnotationTranslation> annotationTranslations = new HashMap<String, AnnotationTranslation>();
					List<String> annotationIds = new ArrayList<String>();
					for (ReadingMotion readingMotion : readingMotions) {

						// Translations from every reading motion are gathered only outside
						// bubble-by-bubble mode, meaning there is no current zone or it has no
						// scene ID. Inside that mode the zone branch below fills the map instead.
						if (currentRZ == null || currentRZ.getSceneID() == null) {
							// on ne reset les translations que si on est
							// pas soit meme en rz->bulle par bulle
							annotationTranslations.putAll(readingMotion.getAllAnnotationTranslations());
						}
						annotationIds.addAll(readingMotion.getAllAnnotation());
					}

					ComicsAnnotationData data = new ComicsAnnotationData(annotationID, annotationIds, annotationTranslations);

					// With several merged zones, the first annotation comes from the earliest zone
					// that has one and is never overwritten. The last annotation comes from the
					// latest zone that has one.
					if (currentRZ != null && currentRZ.getSceneID() != null) {
						if (currentRZs != null) {
							for (ReadingZone rz : currentRZs) {
								annotationTranslations.putAll(rz.getAnnotationTranslations());
								if (rz.getFirstAnnotationId() != null && data.getFirstAnnotation() == null) {
									data.setFirstAnnotation(rz.getFirstAnnotationId());
								}
								String annotationLastId = rz.getLastAnnotationId();
								if (annotationLastId != null) {
									data.setLastAnnotation(annotationLastId);
								}
							}
						} else {
							annotationTranslations.putAll(currentRZ.getAnnotationTranslations());
							data.setFirstAnnotation(currentRZ.getFirstAnnotationId());
							String annotationLastId = currentRZ.getLastAnnotationId();
							data.setLastAnnotation(annotationLastId);
						}
					}
					else if (!annotationIds.isEmpty()) {
						// Outside bubble-by-bubble mode the range spans every annotation of the
						// page, in reading-motion order.
						data.setFirstAnnotation(annotationIds.get(0));
						String annotationLastId = annotationIds.get(annotationIds.size() - 1);
						data.setLastAnnotation(annotationLastId);
					}

					// A click counts only when the id belongs to one of the page's reading motions
					// and also has a translation in the collected map. In bubble-by-bubble mode
					// that map holds only the current zones' translations, so annotations outside
					// those zones are ignored.
					performClic = annotationIds.contains(annotationID) && annotationTranslations.containsKey(annotationID);
					if (performClic) {
						data.setListener(listener);
						for (OnCatchEventWellListener onCatchEvent : _onCatchEventWellListeners) {
							onCatchEvent.onComicsAnnotationSelected(data);
						}
					}
				}
			}
		}
		else if (ReaderEngineSettings.COMICS_SETTINGS != null) {
			for (OnCatchEventWellListener onCatchEvent : _onCatchEventWellListeners) {
				onCatchEvent.onComicsAnnotationSelected(null);
			}
		}
		return performClic;
	}

	public void performCatchBeginGesture(final ITouchEventWell.GestureType type, final ITouchEventWell.GestureDirection direction, final Constants.Point point) {

		// A new gesture clears the end-reached flag before anyone is notified. Local listeners
		// hear of it before the glasspane is hidden and before the global dispatch.
		_endGestureReached = false;

		for (OnCatchEventWellListener onCatchEventListener : _onCatchEventWellListeners) {
			onCatchEventListener.onCatchBeginGesture(LayoutContainer.this, type, direction, point);
		}

		this.hideGlasspane(type);

		DispatchListenersManager.getInstance().perform(_onCatchBeginGestureEvent, LayoutContainer.this, type, direction, point);
	}

	public void performCatchEndGesture(final ITouchEventWell.GestureType type, final ITouchEventWell.GestureDirection direction) {

		for (OnCatchEventWellListener onCatchEventListener : _onCatchEventWellListeners) {
			onCatchEventListener.onCatchEndGesture(LayoutContainer.this, type, direction);
		}

		DispatchListenersManager.getInstance().perform(_onCatchEndGestureEvent, LayoutContainer.this, type, direction);

		// The page index inside the spread is refreshed only after gestures that can move the
		// page, namely fling or a horizontal or vertical scroll. Listeners hear of it only when
		// the index actually changed.
		if (_currentPageIndex != getCurrentPageIndexInSpread() && (type == ITouchEventWell.GestureType.Fling || type == ITouchEventWell.GestureType.ScrollHorizontal || type == ITouchEventWell.GestureType.ScrollVertical)) {
			_currentPageIndex = getCurrentPageIndexInSpread();
			notifyPageIndexChangeListener(_currentPageIndex);
		}
	}

	protected void performFinishedLECreated(final List<LayoutElement<? extends LayoutElementDescription>> LELoaded) {

		// Local listeners are notified while holding the list's lock, so removeOnLoadingListener
		// and removeAllOnLoadingListener on other threads wait until the loop ends. Global
		// dispatch follows outside the lock.
		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedLECreated(this, LELoaded);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedLECreated(LayoutContainer.this, LELoaded);
			}
		});

	}

	protected void performFinishedLELoading(final List<LayoutElement<? extends LayoutElementDescription>> LELoaded) {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedLELoading(this, LELoaded);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedLELoading(LayoutContainer.this, LELoaded);
			}
		});

		// The flag is set only after every listener has run, so callbacks still see it as false.
		_isLELoaded = true;
	}

	protected void performFinishedLEPreloading(final List<LayoutElement<? extends LayoutElementDescription>> LELoaded) {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedLEPreloading(this, LELoaded);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedLEPreloading(LayoutContainer.this, LELoaded);
			}
		});

		_isLELoaded = true;
	}

	protected void performFinishedLEStarting(final List<LayoutElement<? extends LayoutElementDescription>> LELoaded) {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedLEStarting(this, LELoaded);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedLEStarting(LayoutContainer.this, LELoaded);
			}
		});

		_isLELoaded = true;
	}

	protected void performFinishedLoading() {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedLoading(this);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedLoading(LayoutContainer.this);
			}
		});

	}

	protected void performFinishedPreloading() {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedPreloading(this);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedPreloading(LayoutContainer.this);
			}
		});

	}

	protected void performFinishedUnloading() {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedUnloading(this);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedUnloading(LayoutContainer.this);
			}
		});

	}

	public boolean performHorizontalPageScrolled(final float value) {
		boolean perform = true;
		for (OnCatchEventWellListener onCatchEventWellListener : _onCatchEventWellListeners) {
			perform = true;
		}

		return perform;
	}

	public void performHorizontalScrollFinished() {
		for (OnCatchEventWellListener onCatchEventWellListener : _onCatchEventWellListeners) {
			onCatchEventWellListener.onCatchHorizontalScrollFinished();
		}
	}

	public boolean performPageFlinged(float velocityX, float velocityY) {

		boolean perform = true;
		for (OnCatchEventWellListener onCatchEventListener : _onCatchEventWellListeners) {
			perform = true;
		}
		return perform;
	}

	public void performPageSizeChanged(boolean isScale, Constants.Rect bounds) {
		if (_onPageSizeListener != null) {
			_onPageSizeListener.onPageSizeChanged(isScale, bounds);
		}
	}

	public boolean performVerticalPageScrolled(float value) {
		boolean perform = true;
		for (OnCatchEventWellListener onCatchEventWellListener : _onCatchEventWellListeners) {
			perform = true;
		}

		return perform;
	}

	public void preload(final SnapDirectionType direction) {
		preload(direction, true);
	}

	public void preload(final SnapDirectionType direction, boolean reinitBounds) {

		if (Debug.LOGENABLED) {
			Log.i("LayoutContainer", "--Preload " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID (" + _currentPage.getArticleIndex() + ")  & page index (" + _currentPage.getIndexInArticle() + ")");
		}

		// Preloading starts only when no layout elements exist and no load task has been created.
		// Further calls are no-ops until that state is cleared.
		if (_layoutElements == null || _layoutElements.size() == 0) {

			if (_layoutContainerLoadThread == null) {

				if (Debug.LOGENABLED) {
					Log.i("LayoutContainer", "--Preload " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " islayoutContainerLoadThreadNull : parent article ID ("
							+ _currentPage.getArticleIndex() + ")  & page index (" + _currentPage.getIndexInArticle() + ")");
				}

				_currentPage.getStatus().setState(Status.LoadState.Loading);
				_stateType = ILayoutPager.ComponentStateType.Preloaded;

				_snapArticleDirection = direction;

				if (reinitBounds) {
					reinitBounds();
				}
				// initPreview is skipped while the parent width is still 0, as it is before bounds
				// are known. Bounds are reinitialised first so the check sees current values.
				if (_parentBounds.size.width != 0.0 && _previewSize != null) {
					initPreview(false);
				}

				// Page bullée initialisation sur la page zero

				_currentPageIndex = 0;

				// Page droite
				if (direction.equals(SnapDirectionType.RIGHT)) {
					if (_currentPage instanceof Spread) {
						List<Page> pages = ((Spread) _currentPage).getPages();
						if (pages != null && pages.size() > 0) {
							int last = ((Spread) _currentPage).getPages().size() - 1;
							_currentPageIndex = last;
						}
					}
				}

				// If resources are not yet available, no task is created and the status stays
				// Loading. A later preload call can then start the load.
				if (_currentPage.getStatus().isResourcesAvailable()) {

					if (Debug.LOGENABLED) {
						Log.i("LayoutContainer", "--Preload " + (!(this instanceof SubLayoutContainer) ? "LayoutContainer" : "SublayoutContainer") + " isResourcesAvailable : parent article ID (" + _currentPage.getArticleIndex()
								+ ")  & page index (" + _currentPage.getIndexInArticle() + ")");
					}

					if (_currentPage.getBackgroundElements().size() > 0) {
						// The background task is created only when the page has background
						// elements.
						_leBackgroundLoadThread = new LoadLEBackgroundThread("");
					}

					_layoutContainerLoadThread = new LayoutContainerOnlyLoadThread("");
					// On the main thread both tasks go to the medium executor. On any other thread
					// they run synchronously on the caller, background elements first.
					if (Looper.getMainLooper() == Looper.myLooper()) {
						if (_leBackgroundLoadThread != null) {
							_leBackgroundLoadThread.executeOnExecutor(Executors.getMediumTaskExecutor());
						}
						_layoutContainerLoadThread.executeOnExecutor(Executors.getMediumTaskExecutor());
					}
					else {
						if (_leBackgroundLoadThread != null) {
							_leBackgroundLoadThread.run();
						}
						_layoutContainerLoadThread.run();
					}
				}
			}
		}
	}

	public void preloadPDFTiles(Constants.Rect rect) {

		// A null rect defers tile preloading: each later reading-zone change preloads at that
		// zone's target scale and rect. This needs a non-null navigation manager, and it only has
		// an effect with a SmartNavigator.
		if (rect == null) {

			if (_navigationManager.getNavigator() != null) {
				INavigator navigator = _navigationManager.getNavigator();
				if (navigator instanceof SmartNavigator) {
					((SmartNavigator) navigator).setOnReadingMotionChangedListener(new OnReadingMotionChangedListener() {
						@Override
						public void onReadingZoneChanged(ReadingZone zone, Constants.Rect targetRect, double scale) {
							 Constants.Rect relativeRectToScreen = computeRelativeRectToScreen(targetRect, scale);
							 preloadTiles((float) scale, relativeRectToScreen);
							 invalidate();
						}
					});
				}
			}
		}
		else {
			// An explicit rect is preloaded at once at the current scale.
			preloadTiles((float) getScale(), rect);
		}
	}

	/************************************************************************************************************/
	/*********************************************** PropertyChange *********************************************/
	/************************************************************************************************************/

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		if (evt.getSource() instanceof ReaderSettings) {
			if (evt.getPropertyName().equals(ReaderSettings.Properties.ZOOMMAX.toString())) {
				// Zoom is only clamped down when the new maximum is below the current scale.
				// Raising the maximum leaves the scale unchanged.
				if (_currentPage.getReaderSettings().getZoomMax() < getScale()) {
					setScale(_currentPage.getReaderSettings().getZoomMax());
				}
			}
			else if (evt.getPropertyName().equals(ReaderSettings.Properties.CANZOOM.toString())) {
				_canZoom = _currentPage.getReaderSettings().canZoom();
				// Disabling zoom resets the scale to 1.0 anchored at 0,0.
				if (!_canZoom) {
					setScaleFactor(1.0, 0.0, 0.0, false);
				}
			}
			else if (evt.getPropertyName().equals(ReaderSettings.Properties.PAGEDISPLAY.toString())) {
				reinitBounds();
			}
			else if (evt.getPropertyName().equals(ReaderSettings.Properties.SNAPACTIVATED.toString())) {

				// touchUp is called only when snapping becomes active, not when it is turned off.
				if (_currentPage.getReaderSettings().isSnapActivated()) {
					this.touchUp();
				}
			}
		}
	}

	public void refreshScaleFactor() {
		// Resets the scale to 1.0 around the centre of the parent bounds. For example, 800x600
		// bounds pivot at 400,300.
		setScaleFactor(1.0, _parentBounds.size.width / 2.0, _parentBounds.size.height / 2.0, true);
	}

	/************************************************************************************************************/
	/********************************************* MetaModel *****************************************************/
	/************************************************************************************************************/

	protected void registerPageListeners() {
		if (_currentPage != null) {
			_currentPage.getReaderSettings().addPropertyChangeListener(this);
			// The resources listener is registered for the RESOURCESAVAILABLE property only.
			_currentPage.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesListener);
		}
	}

	public void reinitBounds() {
		this.initBounds(_parentBounds);
	}

	public void removeAllOnLoadingListener() {

		synchronized (_onLoadingListener) {
			_onLoadingListener.clear();
		}
	}

	public void removeBottomOffset() {
		_bottomOffset = 0;
	}

	public void removeOnEventWellListener(OnCatchEventWellListener onCatchEventWellListener) {
		_onCatchEventWellListeners.remove(onCatchEventWellListener);
	}

	public void removeOnLoadingListener(OnLoadingListener onLoadingListener) {

		synchronized (_onLoadingListener) {
			_onLoadingListener.remove(onLoadingListener);
		}

	}

	public void resumePDFTile() {
		// Requires the layout elements list to be set. Only PDF elements are resumed.
		int layoutElementsCount = _layoutElements.size();
		for (int index = 0; index < layoutElementsCount; index++) {
			LayoutElement<? extends LayoutElementDescription> layoutElementToStart = _layoutElements.get(index);
			if (layoutElementToStart instanceof AbsLEPDF) {
				((AbsLEPDF) layoutElementToStart).resumeTile();
			}
		}
	}

	public void setActivatedParallaxAnimation(boolean isActivated) {
		_isActivatedParallaxAnimation = isActivated;
	}

	public void setBestLayoutHorizontalPadding(double bestLayoutHorizontalPadding) {
		this._bestLayoutHorizontalPadding = bestLayoutHorizontalPadding;
	}

	public void setBestLayoutVerticalPadding(double bestLayoutVerticalPadding) {
		this._bestLayoutVerticalPadding = bestLayoutVerticalPadding;
	}

	public void setBottomOffset(int offset) {
		// The offset is given in dips but stored in pixels.
		_bottomOffset = Pixels.convertDipsToPixels(offset);
	}

	public void setDebugReadingMotion(Constants.Rect debugZone) {
		_debugZone.clear();
		// Only the most recent debug zone is kept.
		_debugZone.add(debugZone); // FIXME : ajouter plutrot un currentRZ ou
		// une liste de RZ (bullage) ?
	}

	protected void setLayoutContainerBackground(final Page page) {
		// A transparent colour leaves the current background as it is rather than clearing it.
		if (page.getReaderSettings().getBackgroundColor() != Color.TRANSPARENT) {
			this.setBackgroundColor(page.getReaderSettings().getBackgroundColor());
		}
	}

	public void setLongPressEnded(final boolean isLongPressEnded) {
		this._isLongPressEnded = isLongPressEnded;
	}

	public void setMaskTarget(Constants.Rect targetRect) {

		if (_navigationMask != null) {
			if (targetRect != null) {
				double width = getOriginalSize().width;
				double height = getOriginalSize().height;
				// targetRect is in fractions of the original size. With width 1000, a left of 0.25
				// gives 250. Values are truncated toward zero by the int cast.
				int left = (int) (targetRect.left() * width);
				int top = (int) (targetRect.top() * height);
				int right = (int) (targetRect.right() * width);
				int bottom = (int) (targetRect.bottom() * height);
				_navigationMask.setCurrentFocus(new android.graphics.Rect(left, top, right, bottom));
			}
			else {
				// A null target clears the mask focus. Without a mask the call does nothing.
				_navigationMask.setCurrentFocus(null);
			}

		}
	}

	public void setNavigationManager(INavigationManager navigationManager) {
		_navigationManager = navigationManager;
	}

}
