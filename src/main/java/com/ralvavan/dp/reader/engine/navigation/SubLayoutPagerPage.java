/*
 * A pager page that hosts a scrollable sub-layout container, draws a horizontal and a vertical
 * scrollbar over it, and works out which marker of a channel matches the current scroll position.
 * The constructor builds the container through buildUI and wires both scrollbars to a callback
 * that repaints the page only while scrollbars are shown. onSizeChanged gives the scrollbars their
 * drawing limits, and on the first non-empty size or after an unload it initialises the container
 * bounds and posts a relayout. updateScrollBars sizes and positions the bars from the container
 * rect, then triggers marker checks. resetAnchorsPositions turns marker bounds into start and end
 * scroll offsets, which computeMainMarker compares with the current offset.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.utils.drawable.ScrollBarDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class SubLayoutPagerPage extends LayoutPagerPage
{
	// Properties
	private ArrayList<LEMarker> _elligibleMarkersTmp;

	// Parent layout
	private ITouchEventWell _parentEventWell;

	private ScrollBarDrawable _horizontalScrollBar; // element horizontal scrollbar
	private ScrollBarDrawable _verticalScrollBar; // element vertical scrollbar
	private Drawable.Callback _scrollbarCallback; // invalidate call back for scrollbars

	/**
	 * Stays true until the first onSizeChanged with a non-zero width and height initialises the
	 * container.
	 */
	private boolean _firstInit;
	/**
	 * Set by every onSizeChanged so the next updateScrollBars recomputes bar lengths for the new
	 * view size.
	 */
	private boolean _initScrollBarSize;
	/**
	 * Gates both the drawing of the scrollbars in draw and the repaint requested through the
	 * drawable callback.
	 */
	private boolean _isScrollBarShowed;
	private boolean _isScrollBarAlwaysShowed;
	/**
	 * Set by unload and cleared by load and start; while set, the next non-empty onSizeChanged
	 * re-initialises the container.
	 */
	private boolean _isUnload;

	public SubLayoutPagerPage(Context context, ITouchEventWell parentEventWell)
	{
		super(context);

		_overlayFactory = null;

		_firstInit = true;
		_initScrollBarSize = false;
		_isScrollBarShowed = true;
		_isScrollBarAlwaysShowed = false;
		_isUnload = false;
		_parentEventWell = parentEventWell;

		// A ViewGroup skips its own draw pass by default; without this call draw, and so the
		// scrollbars, would not run.
		setWillNotDraw(false);

		// Forwards scrollbar invalidations to this view only while scrollbars are shown; schedule
		// and unschedule requests are ignored.
		_scrollbarCallback = new Drawable.Callback()
		{
			@Override
			public void invalidateDrawable(Drawable who)
			{
				if (_isScrollBarShowed)
					invalidate();
			}

			@Override
			public void scheduleDrawable(Drawable who, Runnable what, long when)
			{
			}

			@Override
			public void unscheduleDrawable(Drawable who, Runnable what)
			{
			}
		};

		_horizontalScrollBar = new ScrollBarDrawable(getContext(), false);
		_horizontalScrollBar.shownAtStart(false);
		_horizontalScrollBar.setCallback(_scrollbarCallback);

		_verticalScrollBar = new ScrollBarDrawable(getContext(), true);
		_verticalScrollBar.shownAtStart(false);
		_verticalScrollBar.setCallback(_scrollbarCallback);

		_elligibleMarkersTmp = new ArrayList<LEMarker>();

		// The scrollbars start not always visible; updateModel later applies the reader setting.
		this.buildUI();
		this.setAlwaysShowScrollBar(_isScrollBarAlwaysShowed);
	}

	private ArrayList<LEMarker> getVisibleMarkers(String channelId)
	{
		// The channel must have an entry in the map, because the result is iterated without a null
		// check.
		ArrayList<LEMarker> result = _markerByChannels.get(channelId);

		_elligibleMarkersTmp.clear();
		for(LEMarker marker : result)
		{
			if(marker.isVisibleFromParentRect())
				_elligibleMarkersTmp.add(marker);
		}

		// Keeps the order of the channel's list, which resetAnchorsPositions sorts.
		return _elligibleMarkersTmp;
	}

	/**
	 * Thumb length is viewport length squared over content length, rounded. Example: view width
	 * 400, content width 1600 gives a ratio of 0.25 and a 100 px bar. A content size of zero or
	 * less leaves both bars unchanged.
	 */
	private void initScrollBars(Constants.Rect layoutContainerRect)
	{
		Constants.Size layoutContainerRectSize = layoutContainerRect.size;
		if (layoutContainerRectSize.width > 0 && layoutContainerRectSize.height > 0)
		{
			if(_horizontalScrollBar != null)
			{
				double horizontalScrollbarRatio = getWidth() * 1.0f / layoutContainerRect.size.width;
				double horizontalScrollbarWidth = horizontalScrollbarRatio * getWidth();
				_horizontalScrollBar.setSize((int)(horizontalScrollbarWidth+0.5));
			}

			if(_verticalScrollBar!= null)
			{
				double verticalScrollbarRatio = getHeight() * 1.0f / layoutContainerRect.size.height;
				double verticalScrollbarHeight = verticalScrollbarRatio * getHeight();
				_verticalScrollBar.setSize((int)(verticalScrollbarHeight+0.5));
			}
		}
	}

	@Override
	public void buildUI()
	{
		_layoutContainer = new SubLayoutContainer(getContext(), _parentEventWell);
		_layoutContainer.addOnLoadingListener(this);

		this.addView(_layoutContainer);
	}

	/**
	 * @param channelId
	 *            ID of channel to draw
	 * @return the visible marker of the channel that contains the current scroll position, null if not found.
	 */
	@Override
	protected LEMarker computeMainMarker(String channelId)
	{
		// The container origin goes negative as content scrolls, so it is negated to get the
		// scroll offset.
		int pointedY = (int) -_layoutContainer.getBounds().origin.y;
		int pointedX = (int) -_layoutContainer.getBounds().origin.x;

		double pointedPosition = pointedY;
		if (!((LESubLayoutPageDescription) _model).isVertical())
			pointedPosition = pointedX;

		// The offset is divided by the container scale before it is compared with marker
		// positions.
		pointedPosition /= _layoutContainer.getScale();

		final ArrayList<LEMarker> orderedMarkers = getVisibleMarkers(channelId);

		LEMarker result = null;
		// A lone visible marker is returned wherever the position is; otherwise the first marker
		// whose inclusive start..end range holds the position wins, and null comes back when none
		// does or the list is empty.
		if (orderedMarkers.size() == 1)
			result = orderedMarkers.get(0);
		else
		{

			int i = 0;
			while (result == null && i < orderedMarkers.size())
			{
				if (orderedMarkers.get(i).getStartPosition() <= pointedPosition && orderedMarkers.get(i).getEndPosition() >= pointedPosition)
					result = orderedMarkers.get(i);

				i++;
			}
		}

		return result;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (_isScrollBarShowed)
		{
			// Content is drawn between save and restore, so canvas changes made during it do not
			// affect the scrollbars drawn on top.
			canvas.save();
			super.draw(canvas);
			canvas.restore();

			drawScrollBars(canvas);
		}
		else
			super.draw(canvas);
	}

	protected void drawScrollBars(Canvas canvas)
	{
		// The horizontal bar is drawn last, so it lies above the vertical one where they overlap.
		_verticalScrollBar.draw(canvas);
		_horizontalScrollBar.draw(canvas);
	}

	@Override
	public ILayoutPager.ComponentStateType getComponentStateType()
	{
		return _layoutContainer.getComponentStateType();
	}

	public LayoutContainer.OnLayoutContainerScrollPermit getOnLayoutContainerScrollPermit()
	{
		return _layoutContainer.getOnLayoutContainerScrollPermit();
	}

	public boolean isAlwaysShowScrollBar()
	{
		return _isScrollBarAlwaysShowed;
	}

	public boolean isScrollBarShowed()
	{
		return _isScrollBarShowed;
	}

	@Override
	public void load()
	{
		_isUnload = false;
		_layoutContainer.load(true);
	}

	@Override
	public void onPagerScroll(Pager pager, int l, int t, int oldl, int oldt, int width, int height, int x)
	{
		super.onPagerScroll(pager, l, t, oldl, oldt, width, height, x);
	}

	/**
	 * Call when scrollBar is updated to layoutContainerBounds
	 */
	protected void onScrollBarsUpdapted()
	{
		// Runs only in the Loaded or Started state; the marker map is built lazily, and markers
		// are checked only when the container has layout elements.
		if (_layoutContainer.getComponentStateType() == ILayoutPager.ComponentStateType.Loaded || _layoutContainer.getComponentStateType() == ILayoutPager.ComponentStateType.Started)
		{
			if (_markerByChannels == null)
				initMarkerChannels();
			if (!getLayoutContainer().getLayoutElements().isEmpty() && _markerByChannels != null)
				checkMarkers();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		_horizontalScrollBar.setMaxRight(getWidth());
		_horizontalScrollBar.setMaxBottom(getHeight());

		_verticalScrollBar.setMaxRight(getWidth());
		_verticalScrollBar.setMaxBottom(getHeight());

		// Forces updateScrollBars to recompute thumb lengths against the new view size.
		_initScrollBarSize = true;

		_layoutContainer.setParentBounds(new Constants.Rect(0, 0, w, h));

		// Init at first layout or after an unload
		if (w != 0 && h != 0 && (_firstInit || _isUnload))
		{
			_firstInit = false;

			_layoutContainer.initBounds(new Constants.Rect(0, 0, w, h));
			_layoutContainer.initPreview(true);

			// Layout and visibility are posted to run on a later message instead of inside this
			// size-change callback.
			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					_layoutContainer.requestLayout();
					_layoutContainer.setVisibility(VISIBLE);
				}
			});
		}
	}

	@Override
	public void preload(SnapDirectionType direction)
	{
		_layoutContainer.preload(direction);
	}

	@Override
	public void resetAnchorsPositions()
	{
		// Maps each marker's layout bounds onto scroll offsets along the page's axis. pixelLength
		// is the view length, containerLength is the content length, and their difference is the
		// largest reachable scroll offset.
		int pixelLength;
		double containerLength;
		if (((LESubLayoutPageDescription) _model).isVertical())
		{
			pixelLength = getMeasuredHeight();
			containerLength = _layoutContainer.getBounds().size.height;
		}
		else
		{
			pixelLength = getMeasuredWidth();
			containerLength = _layoutContainer.getBounds().size.width;
		}

		// Example: content 3000, view 1000 gives a reachable distance of 2000 and a ratio of 1.5.
		int contentRecheableDistance = (int) containerLength - pixelLength;

		// Ratio to transform drawing coordinate to markers coordinate
		double pixelToMarkerCoordinateRatio = containerLength / (double) contentRecheableDistance;

		// Requires the marker map to be built already.
		Enumeration<String> keysChannel = _markerByChannels.keys();
		while (keysChannel.hasMoreElements())
		{
			String channelId = keysChannel.nextElement();

			ArrayList<LEMarker> markers = _markerByChannels.get(channelId);
			for (LEMarker marker : markers)
			{
				double layoutLength, layoutLinkedMarkerPosition;
				if (((LESubLayoutPageDescription) _model).isVertical())
				{
					// The raw layout origin is kept as the order position. Start and end are that
					// origin, and the far edge, scaled by fraction of content length into the
					// reachable distance. Example: a marker at y 1500 with height 600 in 3000 of
					// content and a 2000 reach gets start 1000 and end 1400.
					marker.setOrderPosition((int) marker.getBounds().origin.y);
					marker.setStartPosition((int) (marker.getBounds().origin.y / _layoutContainer.getBounds().size.height * contentRecheableDistance));

					layoutLinkedMarkerPosition = marker.getBounds().origin.y + marker.getBounds().size.height;
					layoutLength = _layoutContainer.getBounds().size.height;
				}
				else
				{
					marker.setOrderPosition((int) marker.getBounds().origin.x);
					marker.setStartPosition((int) (marker.getBounds().origin.x / _layoutContainer.getBounds().size.width * contentRecheableDistance));

					layoutLinkedMarkerPosition = marker.getBounds().origin.x + marker.getBounds().size.width;
					layoutLength = _layoutContainer.getBounds().size.width;
				}

				marker.setEndPosition((int) (layoutLinkedMarkerPosition / layoutLength * contentRecheableDistance));
			}

			// Reorganize markers
			Collections.sort(markers);

			// Walks neighbouring pairs, so a channel with a single marker keeps its unsnapped
			// positions.
			int iMarker = 0;
			while (iMarker + 1 < markers.size())
			{
				// Snap the first marker to the start when it begins within one screen of it
				if (iMarker == 0 && markers.get(iMarker).getStartPosition() * pixelToMarkerCoordinateRatio < pixelLength)
					markers.get(iMarker).setStartPosition(0);

				// Overlapping neighbours meet halfway
				if (markers.get(iMarker).getEndPosition() + pixelLength > markers.get(iMarker + 1).getStartPosition())
				{
					// Example with a 1000 px view: end 1400 and next start 1500 overlap because
					// 1400 + 1000 > 1500, so both become 1450.
					int meanPosition = (int) ((markers.get(iMarker).getEndPosition() + markers.get(iMarker + 1).getStartPosition()) / 2.0f + 0.5f);

					markers.get(iMarker).setEndPosition(meanPosition);
					markers.get(iMarker + 1).setStartPosition(meanPosition);
				}

				// Stretch the last marker to the end when it ends within one screen of it
				if (iMarker + 2 == markers.size() && containerLength - markers.get(iMarker + 1).getEndPosition() * pixelToMarkerCoordinateRatio < pixelLength)
					markers.get(iMarker + 1).setEndPosition(contentRecheableDistance);

				iMarker++;
			}
		}
	}

	public void setAlwaysShowScrollBar(boolean isAlwaysShowScrollBars)
	{
		_isScrollBarAlwaysShowed = isAlwaysShowScrollBars;

		_horizontalScrollBar.setAlwaysVisible(isAlwaysShowScrollBars);
		_verticalScrollBar.setAlwaysVisible(isAlwaysShowScrollBars);
	}

	@Override
	public void setFactorScale(double scale)
	{
		// Scale limits are lifted only for the parent's scale change; finally restores them even
		// if it throws.
		try
		{
			_layoutContainer.applyLimitScale(false);
			_layoutContainer.disableLimit();
			super.setFactorScale(scale);
		}
		finally
		{
			_layoutContainer.applyLimitScale(true);
			_layoutContainer.enableLimit();
		}
	}

	public void setOnLayoutContainerScrollPermit(LayoutContainer.OnLayoutContainerScrollPermit onLayoutContainerScrollPermit)
	{
		_layoutContainer.setOnLayoutContainerScrollPermit(onLayoutContainerScrollPermit);
	}

	public void setShowScrollBar(boolean visible)
	{
		_isScrollBarShowed = visible;
	}

	@Override
	public void start()
	{
		super.start();
		_isUnload = false;
	}

	@Override
	public void unload(SnapDirectionType direction)
	{
		super.unload(direction);

		_isUnload = true;
	}

	@Override
	public void updateModel(Page model)
	{
		super.updateModel(model);

		// Reader settings decide whether the scrollbars stay visible.
		this.setAlwaysShowScrollBar(model.getReaderSettings().isSubLayoutScrollBarsAlwaysVisible());
	}

	/**
	 * Update scrollBars size and current values
	 *
	 * @param layoutContainerRect
	 *            : scrollbar values reference
	 */
	public void updateScrollBars(Constants.Rect layoutContainerRect)
	{
		// Only the horizontal bar's readiness is checked, but both thumb lengths are recomputed.
		if (_horizontalScrollBar.isSizeReady() == false || _initScrollBarSize)
		{
			this.initScrollBars(layoutContainerRect);
			_initScrollBarSize = false;
		}

		// A thumb shorter than the view means there is room to scroll, and its value is offset
		// over reachable distance. Example: origin.x -600, content 1600, view 400 gives 600 / 1200
		// = 0.5. Otherwise the bar is hidden.
		if (_horizontalScrollBar.getSize() < getWidth())
		{
			int horizontalDistanceReachable = (int) (layoutContainerRect.size.width - getWidth());
			_horizontalScrollBar.setCurrentValue((float) -layoutContainerRect.origin.x * 1.0f / horizontalDistanceReachable, true);
		}
		else
			_horizontalScrollBar.hide();

		if (_verticalScrollBar.getSize() < getHeight())
		{
			int verticalDistanceReachable = (int) (layoutContainerRect.size.height - getHeight());
			_verticalScrollBar.setCurrentValue((float) -layoutContainerRect.origin.y * 1.0f / verticalDistanceReachable, true);
		}
		else
			_verticalScrollBar.hide();

		// Each scrollbar update also triggers marker checks.
		onScrollBarsUpdapted();
	}
}
