/*
 * A FrameLayout page view that wraps one LayoutContainer and forwards its lifecycle calls to it:
 * load, preload, start, unload, pause/resume, scrolling and paging. It can also stack a resources
 * overlay on top, built by a factory shared by all pages. updateModel stores the Page, creates or
 * updates the overlay and feeds the container. Marker handling groups the page's marker elements
 * by channel, and checkMarkers keeps at most one visible marker active per channel, deactivating
 * the previous one; unload deactivates them all. load registers the container with the shared
 * EventWellLayout and unload unregisters it, so the two go in pairs.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.navigation.overlay.AbsLayoutPagerPageOverlay;
import com.ralvavan.dp.reader.engine.navigation.overlay.DefaultLayoutPagerPageOverlayFactory;
import com.ralvavan.dp.reader.engine.navigation.overlay.ILayoutPagerPageOverlayFactory;
import com.ralvavan.dp.reader.layoutelements.AveActionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.layoutelements.video.LEVideo;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.adapter.AFIGenItem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class LayoutPagerPage extends FrameLayout implements AFIGenItem<Page>, ILayoutPager, LayoutContainer.OnLoadingListener
{

    /**
     * Shared by every page instance. A factory set later is only used by pages that have not built
     * their overlay yet; pages that already have one keep it.
     */
    protected static ILayoutPagerPageOverlayFactory _overlayFactory = new DefaultLayoutPagerPageOverlayFactory();

    protected LayoutContainer _layoutContainer;
    /**
     * Cache for setAlpha: null means not yet computed for the current model, otherwise whether the
     * container holds an LEVideo element.
     */
    Boolean _HACK_hasLEVideoChilds = null;

    protected Page _model;

    protected Handler _handler;

    private int _pagerIndex;

    protected AbsLayoutPagerPageOverlay _overlay;

    /**
     * Channel ID to its markers in the model's order; null until initMarkerChannels succeeds, and
     * set back to null when it rejects the markers.
     */
    protected Hashtable<String, ArrayList<LEMarker>> _markerByChannels;
    /**
     * Channel ID to the marker currently activated there; a channel has an entry only while its
     * marker is active.
     */
    private Hashtable<String, LEMarker> _currentMainMarkers = new Hashtable<String, LEMarker>();

    private LayoutPagerLoadListener _onLayoutPagerLoadListener;

    /**
     * The old marker's deactivation is triggered before the new one's activation. When nothing is
     * visible, the channel's entry is dropped. A visible marker that still lacks a listener leaves
     * the current one in place, and the switch is retried on the next checkMarkers() call.
     */
    private void checkMarkers(final String channel)
    {
        LEMarker newMarker = computeMainMarker(channel);
        LEMarker currentMarker = _currentMainMarkers.get(channel);
        AveActionListener newListener = newMarker != null ? newMarker.getAveActionListener() : null;
        // Only switch to a new visible marker once it has an action listener
        if ((currentMarker != newMarker) && (newMarker == null || newListener != null))
        {
            if (currentMarker != null)
            {
                currentMarker.trigerDeactivatedMarker();
            }
            if (newMarker != null)
            {
                newMarker.trigerActivatedMarker();
                _currentMainMarkers.put(channel, newMarker);
            }
            else
            {
                _currentMainMarkers.remove(channel);
            }
        }
    }

    /**
     * Linear search of the container's elements for the first LEMarker whose description ID equals
     * the given one; returns null when none matches.
     */
    private LEMarker getMarkerForDesc(final LEMarkerDescription pDescription)
    {
        LEMarker result = null;
        final String uuidMarker = pDescription.getID();
        for (int i = 0; result == null && i < _layoutContainer.getLayoutElements().size(); i++)
        {
            LayoutElement layoutElement = _layoutContainer.getLayoutElements().get(i);
            if (layoutElement instanceof LEMarker)
            {
                LEMarker marker = (LEMarker) layoutElement;
                if (marker.getLayoutElementDescription().getID().contentEquals(uuidMarker))
                {
                    result = marker;
                }
            }
        }
        return result;
    }

    public static ILayoutPagerPageOverlayFactory getOverlayFactory()
    {
        return _overlayFactory;
    }

    /**
     * A null argument is ignored, so a factory stays set. The parameter shadows the field, hence
     * the class-qualified assignment.
     */
    public static void setOverlayFactory(ILayoutPagerPageOverlayFactory _overlayFactory)
    {
        if ( null != _overlayFactory )
        {
            LayoutPagerPage._overlayFactory = _overlayFactory;
        }
    }

    public LayoutPagerPage(Context context)
    {
        super(context);

        _handler = SafeHandler.getInstance().createHandler();

        buildUI();
    }

    @SuppressLint("NewApi")
    public void buildUI()
    {
        // The container is the first child, so an overlay added later by createResourcesOverlay is
        // drawn above it. Registering this page as its loading listener routes
        // onFinishedLEPreloading to the page's load listener.
        _layoutContainer = new LayoutContainer(getContext());
        _layoutContainer.addOnLoadingListener(this);

        addView(_layoutContainer);
    }

    /**
     * Re-evaluates every channel. It is a no-op while the marker map is null, which is the case
     * before initMarkerChannels and after it rejected the markers.
     */
    public void checkMarkers()
    {
        if (_markerByChannels != null)
        {
            Enumeration<String> e = _markerByChannels.keys();
            while (e.hasMoreElements())
            {
                checkMarkers(e.nextElement());
            }
        }
    }

    /**
     * Returns the first marker in the channel's list that is visible from its parent rect, or
     * null. The one-element branch gives the same answer for a non-null entry, and the loop also
     * skips null entries. Example: the list [A hidden, B visible, C visible] gives B. The channel
     * must be a key of _markerByChannels.
     */
    protected LEMarker computeMainMarker(String channel)
    {
        ArrayList<LEMarker> list = _markerByChannels.get(channel);
        LEMarker res = null;
        if (list.size() == 1)
        {
            if (list.get(0).isVisibleFromParentRect())
            {
                res = list.get(0);
            }
        }
        else
        {
            for (int i = 0; res == null && i < list.size(); i++)
            {
                if (list.get(i) != null && list.get(i).isVisibleFromParentRect())
                {
                    res = list.get(i);
                }
            }
        }
        return res;
    }

    /**
     * Builds the overlay from the factory only once per page and afterwards just hands it the new
     * model, then shows it. destroy() clears it, so the next call builds a fresh one.
     */
    protected void createResourcesOverlay()
    {
        if (null != _overlayFactory)
        {
            if (null == _overlay)
            {
                _overlay = _overlayFactory.createLayoutPagerPageOverlay(getContext(), _model);
                this.addView(_overlay);
            }
            else
            {
                _overlay.setModel(_model);
            }
            _overlay.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void destroy()
    {
        _layoutContainer.destroy();

        if (null != _overlay)
        {
            _overlay.destroy();
            removeView(_overlay);
        }
        // Clearing the model makes the next updateModel treat any page as a change; clearing the
        // overlay makes createResourcesOverlay build a new one.
        _overlay = null;

        _model = null;
    }

    @Override
    public ComponentStateType getComponentStateType()
    {
        return _layoutContainer.getComponentStateType();
    }

    public LayoutContainer getLayoutContainer()
    {
        return _layoutContainer;
    }

    /**
     * Always null here.
     */
    public Pager getPager()
    {
        return null;
    }

    public int getPagerIndex()
    {
        return _pagerIndex;
    }

    public void initBounds(Constants.Rect init)
    {
        _layoutContainer.initBounds(init);
    }

    /**
     * Groups the page's marker descriptions by channel ID and skips empty channel IDs. goodOne is
     * only updated when a channel is first seen, so it reflects every channel's first marker. A missing
     * marker or one with empty bounds drops the whole map, which turns checkMarkers() into a
     * no-op. Markers are looked up among the container's elements, so those elements must exist
     * first.
     */
    public void initMarkerChannels()
    {
        boolean goodOne = true;

        // A fresh map on every call replaces earlier groupings; _currentMainMarkers is left as it
        // is.
        _markerByChannels = new Hashtable<String, ArrayList<LEMarker>>();
        if (_model != null && _model.getMarkers() != null)
        {
            for (LEMarkerDescription desc : _model.getMarkers())
            {
                String channel = desc.getChannelID();
                if (!TextUtils.isEmpty(channel))
                {
                    if (!_markerByChannels.containsKey(channel))
                    {
                        ArrayList<LEMarker> markerList = new ArrayList<LEMarker>();
                        LayoutElement mk = getMarkerForDesc(desc);
                        goodOne = goodOne && mk != null && !mk.getBounds().isEmpty();
                        markerList.add((LEMarker) mk);
                        _markerByChannels.put(desc.getChannelID(), markerList);
                    }
                    else
                    {
                        ArrayList<LEMarker> markerList = _markerByChannels.get(channel);
                        LayoutElement mk = getMarkerForDesc(desc);
                        // Added without the null and bounds test, so a list can hold null past its
                        // first entry; computeMainMarker's loop skips those.
                        markerList.add((LEMarker) mk);
                    }
                }
            }

            if (goodOne)
            {
                // Anchors are reset before the first check, so visibility is tested against
                // positions set by any override of resetAnchorsPositions.
                resetAnchorsPositions();
                checkMarkers();
            }
            else
            {
                _markerByChannels = null;
            }
        }
    }

    @Override
    public void load()
    {
        // This registration is undone in unload(), so load and unload are paired.
        EventWellLayout.getInstance(getContext()).addViewToReceiveEvents(_layoutContainer.getEventWellListener());

        _layoutContainer.load();
    }

    @Override
    public boolean next(boolean animated)
    {
        // The animated flag is ignored; paging is handed to the container with direction true here
        // and false in previous().
        return _layoutContainer.changePage(true, null);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    public void onFinishedLECreated(LayoutContainer containor, List<LayoutElement<? extends LayoutElementDescription>> buildedLayout)
    {
    }

    @Override
    public void onFinishedLELoading(LayoutContainer containor, List<LayoutElement<? extends LayoutElementDescription>> layouts)
    {
    }

    @Override
    public void onFinishedLEPreloading(LayoutContainer containor, List<LayoutElement<? extends LayoutElementDescription>> layouts)
    {
        // The only loading callback that acts: once elements finish preloading, the page's load
        // listener is given this container.
        performLayoutPagerLoadListener();
    }

    @Override
    public void onFinishedLEStarting(LayoutContainer containor, List<LayoutElement<? extends LayoutElementDescription>> layouts)
    {
    }

    @Override
    public void onFinishedLoading(LayoutContainer containor)
    {
    }

    @Override
    public void onFinishedPreloading(LayoutContainer containor)
    {
    }

    @Override
    public void onFinishedUnloading(LayoutContainer containor)
    {
    }

    @Override
    public void onPageTransitionStart()
    {
        _layoutContainer.onPageTransitionStart();
        // Quality is lowered for the transition; start() enables it again.
        _layoutContainer.disableQuality();
    }

    @Override
    public void onPagerScroll(Pager pager, int clippedLeft, int clippedRight, int everLeft, int everRight, int scrollRange, int scrollExtent,
            int horizontal_vertical)
    {
        _layoutContainer.onPagerScroll(pager, clippedLeft, clippedRight, everLeft, everRight, scrollRange, scrollExtent, horizontal_vertical);
    }

    @Override
    public void onPause()
    {
        _layoutContainer.onPause();
    }

    @Override
    public void onResume()
    {
        _layoutContainer.onResume();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height is skipped, so the container keeps its previous bounds.
        if (w == 0 || h == 0)
        {
            return;
        }
        // Bounds start at the page origin; for example, a 1080 by 1920 size gives Rect(0.0, 0.0,
        // 1080, 1920).
        final Constants.Rect parentRect = new Constants.Rect(0.0, 0.0, w, h);
        _layoutContainer.initBounds(parentRect);
        _layoutContainer.initPreview(true);

        // The layout request and showing the container are posted to _handler, so they run as a
        // later message rather than inside this callback.
        _handler.post(new Runnable()
        {
            public void run()
            {
                _layoutContainer.requestLayout();
                _layoutContainer.setVisibility(View.VISIBLE);
            }
        });

    }

    public void performLayoutPagerLoadListener()
    {
        if (null != _onLayoutPagerLoadListener)
        {
            _onLayoutPagerLoadListener.onLayoutLoaded(_layoutContainer);
        }
    }

    @Override
    public void preload(SnapDirectionType direction)
    {
        _layoutContainer.preload(direction);
    }

    @Override
    public boolean previous(boolean animated)
    {
        return _layoutContainer.changePage(false, null);
    }

    @Override
    public void refresh()
    {
        // Pushes the current model into the container again; nothing happens before a model is set
        // or after destroy().
        if (_model != null)
        {
            _layoutContainer.updateModel(_model);
        }
    }

    public void reinitBounds()
    {
        _layoutContainer.reinitBounds();
    }

    /**
     * Does nothing here; initMarkerChannels calls it right before checking markers.
     */
    public void resetAnchorsPositions()
    {
    }

    @Override
    public void setAlpha(float alpha)
    {
        // Computing [1] whether it has an LEVideo child
        if (_HACK_hasLEVideoChilds == null)
        {
            // Cached per model: the scan sees only the elements present at the first call, and
            // updateModel resets the cache to null.
            _HACK_hasLEVideoChilds = Boolean.FALSE;

            List<LayoutElement<? extends LayoutElementDescription>> layoutElements = _layoutContainer.getLayoutElements();

            int len = layoutElements.size();

            for (int i = 0; i < len; i++)
            {
                if (layoutElements.get(i) instanceof LEVideo)
                {
                    _HACK_hasLEVideoChilds = Boolean.TRUE;
                }
            }
        }

        // [2] Apply the alpha if we don't have a LEVideo
        if (_HACK_hasLEVideoChilds == false)
        {
            super.setAlpha(alpha);
        }
    }

    @Override
    public void setFactorScale(double scaleFactor)
    {
        _layoutContainer.setScaleFactor(scaleFactor, 0, 0, true, true);
    }

    @Override
    public void setLayoutPagerLoadListener(LayoutPagerLoadListener listener)
    {
        _onLayoutPagerLoadListener = listener;
    }

    public void setPagerIndex(int pagerIndex)
    {
        _pagerIndex = pagerIndex;
    }

    @Override
    public void start()
    {
        _layoutContainer.enableQuality();
        _layoutContainer.start();
    }

    @Override
    public void unload(SnapDirectionType direction)
    {
        // Each active marker gets its deactivation trigger before the container unloads. The
        // channel map is kept, so a later checkMarkers() can activate markers again.
        if (_currentMainMarkers != null)
        {
            Enumeration<String> keys = _currentMainMarkers.keys();
            while (keys.hasMoreElements())
            {
                String channelTag = keys.nextElement();
                if (_currentMainMarkers.get(channelTag) != null)
                {
                    _currentMainMarkers.get(channelTag).trigerDeactivatedMarker();
                }
            }
            _currentMainMarkers.clear();
        }

        _layoutContainer.unload(direction);

        // Undoes the registration made in load().
        EventWellLayout.getInstance(getContext()).removeViewToReceiveEvents(_layoutContainer.getEventWellListener());
    }

    @SuppressLint("NewApi")
    @Override
    public void updateModel(Page newModel)
    {
        // Reference comparison: passing the same Page object again is a no-op, while refresh()
        // re-pushes it to the container. Resetting the video cache makes the next setAlpha rescan
        // the new elements.
        if (_model != newModel)
        {
            _model = newModel;

            createResourcesOverlay();

            _layoutContainer.updateModel(_model);
            _HACK_hasLEVideoChilds = null;
        }
    }
}
