package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.OnGlasspaneChangeRequest;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.SyncLoadLayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.AbsLEPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.LEPDF;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.persistance.Persistor;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;

/**
 * Page view that computes scale, padding, bounds and scroll limit for the current page or spread
 * and draws highlight, mask, padding and cache overlays.
 */
public class LayoutContainer extends FrameLayout implements OnPagerScrollListener,
		SyncLoadLayoutElement.LayoutElementSyncLoadListener, PropertyChangeListener {

	/**
	 * Permit listener
	 */
	public interface OnLayoutContainerScrollPermit {
		void onScrollToRightPermitChanged(boolean newValue);

		void onScrollToLeftPermitChanged(boolean newValue);

		void onScrollToTopPermitChanged(boolean newValue);

		void onScrollToBottomPermitChanged(boolean newValue);
	}

	private static Paint _paintDebug = new Paint();
	private OnLayoutContainerScrollPermit _onLayoutContainerScrollPermit;

	protected PreviewConstraint _previewSize;

	protected Handler _safeHandler = SafeHandler.getInstance().createHandler();

	/** Navigator for the reader */
	protected INavigationManager _navigationManager;

	/** LayoutElement composing the page */
	protected List<LayoutElement<? extends LayoutElementDescription>> _layoutElements;

	/** Page containing this Layout view */
	protected Page _currentPage;

	/** Current bounds */
	protected Constants.Rect _bounds;

	/** Original screen refit scale to page */
	protected double _screenFitScale = 1f;


	/** The padding around the page */
	protected double _pageHorizontalPadding;
	protected double _pageVerticalPadding;

	/** The width of the content of this view */
	private double _contentWidth;

	private boolean _enableCache;

	private Constants.Rect _scrollLimit;
	protected Constants.Rect _parentBounds;

	protected boolean _isOriginalSize;

	private double _bestLayoutHorizontalPadding;
	private double _bestLayoutVerticalPadding;
	private int _alphaHighlight;

	private VideoView _video;
	static boolean firstInit = true;

	private boolean _displayMask = true;

	private boolean _spreadCanSnap = false;

	private boolean _forceLoadBackground = true;

	private final Handler _handler;
	private final List<Constants.Rect> _relativeHighlightRects;

	private final Paint _highlightPaint;
	private final Paint _paddingPaint;

	private boolean _isSceneHighlightEnabled = false;

	private final Point _screenSize;

	protected RectMask _navigationMask;

	private Paint _cachePaint;
	private Rect _cacheRect;

	private boolean _isPageOverlayEnabled = false;

	private boolean _enableVerticalPaddingDraw = false;
	private boolean _enableHorizontalPaddingDraw = false;

	private Constants.Size _pageOriginalSize;
	private LEPDF _optimisationBackground;

	/**
	 * Update maximum scroll point, scale, point of view. We want the page to be
	 * full screen, but we don't want deteriorate the viewing quality. Original
	 * size of page is for example 1024x768, we are looking to position this
	 * scaled view in the center of the screen.
	 */
	private void computePaddingSmartFill(Constants.Rect pageRect) {
		double wp = 1f * _currentPage.getSize().width;
		double hp = 1f * _currentPage.getSize().height;

		// Multiplying by 1f keeps the ratio from being truncated if the sizes are integers (1024 /
		// 768 would give 1).
		double r2 = 1f * pageRect.size.width / pageRect.size.height;
		double rp = 1f * wp / hp;
		double wpl = _currentPage.getParentLayout().getLayoutDescription().getSize().width;
		double hpl = _currentPage.getParentLayout().getLayoutDescription().getSize().height;

		// Falls back to plain fit when the parent layout size is unknown (0) and the page ratio is
		// within a factor 2 of the target ratio, or when the layout is at least as large as the
		// page. Example: target ratio 0.75 accepts page ratios strictly between 0.375 and 1.5.
		if (((wpl == 0 || hpl == 0) && (rp < 2 * r2 && rp > r2 / 2)) || (wpl >= wp && hpl >= hp)) {
			computePaddingDisplayFit(
				new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height),
				pageRect);

		} else if (hpl > 0) {
			if (hpl < wpl) {
				// Layout wider than tall: scale fits layout height to bounds height. Example:
				// bounds 768 high, layout 1536 high, scale 0.5.
				_screenFitScale = 1f * _bounds.size.height / hpl;
				double w = wp * _screenFitScale;
				double h = hp * _screenFitScale;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int)w, false);
				_pageVerticalPadding = 0;
				// Centres the scaled page in the parent width; the value goes below zero when the
				// scaled page is wider than the parent.
				_pageHorizontalPadding = (_parentBounds.size.width - w) / 2;
				w += _pageHorizontalPadding * 2;
				_bounds.size.width = w;
				_bounds.size.height = h;
			} else {
				_screenFitScale = 1f * _bounds.size.width / wpl;
				double w = wp * _screenFitScale;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int)w, false);
				double hs = hpl * _screenFitScale;
				_pageVerticalPadding = _bounds.size.height - hs;
				_pageHorizontalPadding = 0;
				w += _pageHorizontalPadding * 2;
				double h = hp * _screenFitScale + _pageVerticalPadding * 2;
				_bounds.size.width = w;
				_bounds.size.height = h;
			}

		} else {
			// Reached when the layout height is zero or less, so only the layout width drives the
			// size.
			if (wpl < _bounds.size.width) {
				_screenFitScale = 1f * wpl / _bounds.size.width;
				double h = hp * _screenFitScale;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int)wpl, false);
				_pageVerticalPadding = 0;
				_pageHorizontalPadding = (_parentBounds.size.width - wpl) / 2;
				wpl += _pageHorizontalPadding * 2;
				_bounds.size.width = wpl;
				_bounds.size.height = h;
			} else {
				computePaddingDisplayFill(
					new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height),
					_bounds, true);
			}
		}

		// The scroll limit is copied field by field after every branch so it always matches the
		// freshly computed bounds while remaining its own object.
		_scrollLimit.origin.x = _bounds.origin.x;
		_scrollLimit.origin.y = _bounds.origin.y;
		_scrollLimit.size.width = _bounds.size.width;
		_scrollLimit.size.height = _bounds.size.height;
	}

	/**
	 * Update maximum scroll point, scale, point of view. We want the page to be
	 * full screen, but we don't want deteriorate the viewing quality. Original
	 * size of page is for example 1024x768, we are looking to position this
	 * scaled view in the center of the screen.
	 */
	private void computePaddingSmartFit(Constants.Rect pageRect, boolean replaceAbsLayoutElement) {
		// Bounds with no width yet leave scale, padding and scroll limit untouched.
		if (_bounds.size.width == 0) {
			return;
		}

		// Progressive
		if (pageRect.size.width > pageRect.size.height || !(_currentPage instanceof Spread) ||
			((Spread)_currentPage).getPages().size() == 0) {
			computePaddingDisplayFit(
				new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height),
				pageRect);

		} else {
			_spreadCanSnap = true;

			// Left and right pages
			_bounds.origin.x = 0;
			_bounds.origin.y = 0;

			Constants.Size widthPages = ((Spread)_currentPage).getPages().get(0).getSize();
			double w = widthPages.width;
			double h = ((Spread)_currentPage).getSize().height;

			// Spread Mode, set two pages on the screen
			double r = widthPages.width / widthPages.height;
			double rs = _parentBounds.size.width / _parentBounds.size.height;

			// Single page relatively wider than the parent: each page gets the full parent width.
			// Example: two 768-wide pages, parent 1024 wide, give w 2048, ww 1536, scale about
			// 1.333.
			if (r > rs) {
				_enableCache = false;
				// One-to-one, full screen and scrolling editorial
				w = 0;
				for (Page p : ((Spread)_currentPage).getPages()) {
					w += p.getSize().width;
				}

				double ww = w;
				w = _parentBounds.size.width * ((Spread)_currentPage).getPages().size();
				_screenFitScale = w / ww;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int)(ww * _screenFitScale),
					false);

				h = h * _screenFitScale;
				// Uses the old _bounds height before the next line overwrites it with the parent
				// height; swapping these lines changes the padding.
				_pageVerticalPadding = (_bounds.size.height - h) / 2;
				_pageHorizontalPadding = 0;
				_bounds.size.height = _parentBounds.size.height;
				_bounds.size.width = ww * _screenFitScale;

			} else if (replaceAbsLayoutElement) {
				_enableCache = true;
				double ht = _bounds.size.height;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, (int)ht, false);
				// Fits the spread height to the current bounds height. Example: bounds 768 high,
				// spread 1024 high, scale 0.75.
				_screenFitScale = ht / h;

				double wr = w * _screenFitScale;
				_pageVerticalPadding = 0;
				_pageHorizontalPadding = (_parentBounds.size.width - wr) / 2;

				// If the spread is wider than the parent but its scaled first-page width fits,
				// padding is dropped so the spread starts at the left edge.
				if ((wr < _parentBounds.size.width) &&
					(_currentPage.getSize().width * _screenFitScale > _parentBounds.size.width)) {
					_pageHorizontalPadding = 0;
				}

				w = (((Spread)_currentPage).getSize().width * _screenFitScale) +
					(_pageHorizontalPadding * 2);
				h = ht;

				_bounds.size.height = h;
				_bounds.size.width = w;

			} else {
				double ht = _bounds.size.height;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, (int)ht, false);
				_screenFitScale = ht / h;
				_pageVerticalPadding = 0;
				_pageHorizontalPadding = _parentBounds.size.width - w * _screenFitScale;
				w = (((Spread)_currentPage).getSize().width * _screenFitScale) +
					(_pageHorizontalPadding * 2);
				h = ht;

				_bounds.size.height = h;
				_bounds.size.width = w;
			}
		}

		_scrollLimit.origin.x = _bounds.origin.x;
		_scrollLimit.origin.y = _bounds.origin.y;
		_scrollLimit.size.width = _bounds.size.width;
		_scrollLimit.size.height = _bounds.size.height;
	}

	private void drawCache(Canvas canvas) {
		// The cache strip is drawn only with the page overlay on, cache enabled by the spread
		// height-fit branch, and content wider than the screen.
		if (_isPageOverlayEnabled && _enableCache && _contentWidth > _screenSize.x) {
			int ht = (int)_bounds.origin.y;
			int h = (int)_bounds.size.height;
			// Only the original-size pass stores _cacheRect; the scaled pass below reuses the last
			// stored rect, so it draws from an empty or stale rect until an original-size pass has
			// run.
			if (_isOriginalSize) {
				_cachePaint.setAlpha(255);
				if (Math.round(Math.abs(_bounds.origin.x)) <= getPaddingLeft()) {
					int l = (int)(getPaddingRight() + _contentWidth / 2 + Math.abs(_bounds.origin.x) * 2);
					int w = 20;
					canvas.drawRect(l, ht, l + w + getPaddingLeft(), ht + h, _cachePaint);
					_cacheRect.set(l, ht, l + w + getPaddingLeft(), ht + h);
				} else {
					if (Math.round(Math.abs(_bounds.origin.x)) >= Math.round(Math.abs(_contentWidth / 2)) - getPaddingRight()) {
						int l = (int)(Math.round(Math.abs(_bounds.origin.x)));
						int w = (int)((getPaddingRight() - Math.round(Math.abs(_contentWidth / 2 - Math.abs(_bounds.origin.x)))));
						canvas.drawRect(l, ht, l + w, ht + h, _cachePaint);
						_cacheRect.set(l, ht, l + w, ht + h);
					}
				}
			} else {
				int l = (int)(Math.abs(_bounds.origin.x));
				// When the offset equals exactly a quarter of the content width, neither branch
				// draws.
				if (Math.round(Math.abs(_bounds.origin.x)) < (Math.round(Math.abs(_contentWidth / 4)))) {
					canvas.drawRect(l + _cacheRect.left, ht, l + _cacheRect.right, ht + h, _cachePaint);
				} else if (Math.round(Math.abs(_bounds.origin.x)) > (Math.round(Math.abs(_contentWidth / 4)))) {
					canvas.drawRect(l, ht, l + (_cacheRect.right - _cacheRect.left), ht + h, _cachePaint);
				}
			}
		}
	}

	private void drawHighlight(Canvas canvas) {
		if (_isSceneHighlightEnabled) {
			_highlightPaint.setAlpha(_alphaHighlight);
			for (Constants.Rect r : _relativeHighlightRects) {
				// Highlight rects are fractions of the original page size. Example: x 0.5, page
				// width 1000, scale 2 gives 1000 px, before the scaled padding is added.
				int l = (int)(r.origin.x * _pageOriginalSize.width * getScale());
				int t = (int)(r.origin.y * _pageOriginalSize.height * getScale());
				int w = (int)(r.size.width * _pageOriginalSize.width * getScale());
				int h = (int)(r.size.height * _pageOriginalSize.height * getScale());
				l += _pageHorizontalPadding * getScale();
				t += _pageVerticalPadding * getScale();
				canvas.drawRect(l, t, l + w, t + h, _highlightPaint);
			}
		}
	}

	private void drawMask(Canvas canvas) {
		// The mask is drawn only while the navigation manager runs and its navigator has the mask
		// enabled.
		if(_navigationMask != null && _displayMask) {
			if(_navigationManager != null && _navigationManager.isRunning()
					&& _navigationManager.getNavigator() != null
					&& _navigationManager.getNavigator().isMaskEnabled()) {
				_navigationMask.draw(canvas);
			}
		}
	}

	private void drawPadding(Canvas canvas) {
		if (_enableVerticalPaddingDraw) {
			// Each band is grown by 2 px on its sides so it overlaps the edges it meets; drawing
			// at minus the bounds origin keeps the bands fixed against the scroll offset.
			int intersectifier = 2;
			float l = (float)-_bounds.origin.x - intersectifier;
			float t = (float)-_bounds.origin.y - intersectifier;
			float r = (float)(-_bounds.origin.x + _bounds.size.width);
			float b = (float)(-_bounds.origin.y + _bestLayoutVerticalPadding);

			canvas.drawRect(l, t, r + intersectifier, b + intersectifier, _paddingPaint);

			l = (float)-_bounds.origin.x - intersectifier;
			t = Math.round(-_bounds.origin.y + Math.round(_parentBounds.size.height - _bestLayoutVerticalPadding)) - intersectifier;
			r = (float)(-_bounds.origin.x + _bounds.size.width) + intersectifier;
			b = (float)(-_bounds.origin.y + _parentBounds.size.height) + intersectifier;

			canvas.drawRect(l, t, r, b, _paddingPaint);

		} else if (_enableHorizontalPaddingDraw) {
			float intersectifier = 2;
			float l = (float)-_bounds.origin.x - intersectifier;
			float t = (float)-_bounds.origin.y - intersectifier;
			float r = (float)(-_bounds.origin.x + _bestLayoutHorizontalPadding) + intersectifier;
			float b = (float)(-_bounds.origin.y + _bounds.size.height) + intersectifier;
			canvas.drawRect(l, t, r, b, _paddingPaint);

			l = Math.round(-_bounds.origin.x + Math.round(_parentBounds.size.width - _bestLayoutHorizontalPadding)) - intersectifier;
			t = (float)-_bounds.origin.y - intersectifier;
			r = (float)(-_bounds.origin.x + _parentBounds.size.width) + intersectifier;
			b = (float)(-_bounds.origin.y + _bounds.size.height) + intersectifier;

			canvas.drawRect(l, t, r, b, _paddingPaint);
		}
	}

	private void drawZone(Canvas canvas, Constants.Rect rect, int strokeColor, int fillColor) {
		if (rect != null) {
			rect = computeRelativeRectToScreen(rect, getScale());

			// Colours are ARGB ints, so any fill with the top alpha bit set (0x80000000 or more,
			// including opaque colours) is negative and skips the fill; only the stroke is drawn
			// then.
			if (fillColor > -1) {
				_paintDebug.setColor(fillColor);
				_paintDebug.setStyle(Paint.Style.FILL);

				canvas.drawRect(
					(float)(rect.origin.x), (float)(rect.origin.y),
					(float)(rect.origin.x + rect.size.width),
					(float)(rect.origin.y + rect.size.height), _paintDebug);
			}

			_paintDebug.setColor(strokeColor);
			_paintDebug.setStyle(Paint.Style.STROKE);

			canvas.drawRect(
				(float)(rect.origin.x),
				(float)(rect.origin.y),
				(float)(rect.origin.x + rect.size.width),
				(float)(rect.origin.y + rect.size.height), _paintDebug);
		}
	}

	private void hideGlasspane(ITouchEventWell.GestureType gestureType) {
		// Any gesture other than TouchUp, including a null gesture, hides the glasspane.
		if (gestureType == null || !(gestureType == ITouchEventWell.GestureType.TouchUp)) {
			DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {
				@Override
				public void dispatch(OnGlasspaneChangeRequest listener) {
					listener.requestFeatureVisibility(0, false, true, null);
				}
			});
		}
	}

	private void initVideoView(Context context) {
		// firstInit is static, so only the first instance in the process adds the VideoView; it is
		// removed again on a later pass of the handler.
		if (firstInit) {
			_video = new VideoView(context);
			_video.setVisibility(INVISIBLE);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);
			_video.setLayoutParams(lp);
			addView(_video);
			_safeHandler.post(new Runnable() {
				@Override
				public void run() {
					removeView(_video);
					_video = null;
				}
			});
			firstInit = false;
		}
	}

	private boolean isResourceAvailable() {
		String targetFile = _currentPage.getResourceName();
		boolean resourceReady = _currentPage.getStatus().isResourcesAvailable();
		// The persisted map is consulted only when a resource name exists and the status says not
		// yet available; the result is written back so later calls see it.
		if (targetFile != null && !resourceReady) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> unzipHashMap = (HashMap<String, String>)Persistor.getInstance().getEntry(
				"com.ralvavan.tasks.ZavePartBuilderTask");
			if (unzipHashMap != null) {
				resourceReady = unzipHashMap.containsKey(targetFile);
			}
		}
		_currentPage.getStatus().setResourcesAvailable(resourceReady);
		return resourceReady;
	}

	private void launchPendingActions() {
		if(!_layoutElements.isEmpty()) {
			// Only the first layout element's listener is consulted.
			Object aveActionListener = _layoutElements.get(0).getAveActionListener();
			if(aveActionListener != null && aveActionListener instanceof AveActionController) {
				final AveActionController controller = (AveActionController)aveActionListener;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						// The page is checked again when the runnable runs, since it may have been
						// cleared after posting.
						if(_currentPage != null) {
							controller.onReadyForActions(_currentPage.getArticleIndex(), _currentPage.getIndexInArticle());
						}
					}
				});
			}
		}
	}

	private void optimizationBackground() {
		LEPDFDescription currentDescription = null;
		if (_optimisationBackground != null) {
			currentDescription = (LEPDFDescription)_optimisationBackground.getLayoutElementDescription();
		}

		LEPDFDescription lepdfDescription = null;
		boolean hasBackground = false;
		for (LayoutElementDescription layoutElementDescription : _currentPage.getLayoutElements()) {
			// Only the first PDF description counts as the background; later ones are ignored.
			if (layoutElementDescription instanceof LEPDFDescription && !hasBackground) {
				lepdfDescription = (LEPDFDescription)layoutElementDescription;
				hasBackground = true;
			}
		}

		// No background, or the optimisationBackground is the same as the last one
		if (lepdfDescription == null ||
			(currentDescription != null && lepdfDescription.getID().contentEquals(currentDescription.getID()))) {

			_forceLoadBackground = false;

		} else {
			_currentPage.getReaderSettings().getDocumentType();
		}
	}

	private void performScrollPermitListener() {
		if (_onLayoutContainerScrollPermit != null) {
			// Each permit is queried with the opposite gesture direction: scrolling toward the
			// left is checked as a Right gesture, toward the top as a Bottom gesture.
			_onLayoutContainerScrollPermit
				.onScrollToLeftPermitChanged(isHandledScroll(ITouchEventWell.GestureDirection.Right));
			_onLayoutContainerScrollPermit
				.onScrollToRightPermitChanged(isHandledScroll(ITouchEventWell.GestureDirection.Left));
			_onLayoutContainerScrollPermit.onScrollToTopPermitChanged(isHandledScroll(ITouchEventWell.GestureDirection.Bottom));
			_onLayoutContainerScrollPermit
				.onScrollToBottomPermitChanged(isHandledScroll(ITouchEventWell.GestureDirection.Top));
		}
	}

	private void preloadTiles(float init, Constants.Rect rect) {
		DeviceUtils.getDisplaySize(getContext());

		int size = _layoutElements.size();
		int location[] = new int[2];

		for (int i = 0; i < size; i++) {
			LayoutElement<?> layoutElement = _layoutElements.get(i);
			if (layoutElement instanceof AbsLEPDF) {
				Constants.Rect f = rect;

				if (f != null) {
					f = new Constants.Rect(rect);
					// Removes the view padding so the rect is in content coordinates.
					f.origin.x -= getPaddingLeft();
					f.origin.y -= getPaddingTop();

					layoutElement.getLocationOnScreen(location);

					// A zero-size rect is passed on as null, the same as passing no rect.
					if (f.size.width == 0 && f.size.height == 0) {
						f = null;
					}
				}

				((AbsLEPDF)layoutElement).preloadRect(init, f);
			}
		}
	}
}
