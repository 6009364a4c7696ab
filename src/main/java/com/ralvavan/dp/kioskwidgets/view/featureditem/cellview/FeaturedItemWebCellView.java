/*
 * A web cell for the featured-item pager that shows or hides its web view as the pager changes
 * state and reports to an optional listener. The first intercepted touch sets _isRunningThrough
 * and reports action in progress. While that flag is set, idle no longer reports display finished.
 * A hierarchy refresh always reports display finished to the listener, if present.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditem.cellview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.kioskwidgets.view.cellview.WebCellView;
import com.ralvavan.dp.kioskwidgets.view.cellview.listener.CellViewStateListener;
import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.FeaturedItemCellViewStateListener;

public class FeaturedItemWebCellView extends WebCellView implements FeaturedItemCellViewStateListener
{

    protected CellViewStateListener _bannerStateListener;

    public FeaturedItemWebCellView(Context context)
    {
        this(context, null, null);
    }

    public FeaturedItemWebCellView(Context context, Drawable placeholderDrawable)
    {
        this(context, placeholderDrawable, null);
    }

    public FeaturedItemWebCellView(Context context, Drawable placeholderDrawable, CellViewStateListener cellViewStateListener)
    {
        super(context, placeholderDrawable);
        _bannerStateListener = cellViewStateListener;
    }

    public FeaturedItemWebCellView(Context context, CellViewStateListener cellViewStateListener)
    {
        this(context, null, cellViewStateListener);
    }

    public void cellViewDragging()
    {
        // The web view is made visible on drag, idle and preload, and hidden when off screen or
        // about to be removed.
        setWebViewIsVisible(true);
        if (_bannerStateListener != null)
        {
            _bannerStateListener.cellViewActionInProgress();
        }
    }

    public void cellViewIdle()
    {
        setWebViewIsVisible(true);
        // Finished is not reported while _isRunningThrough is set by a touch.
        if (_bannerStateListener != null && !_isRunningThrough)
        {
            _bannerStateListener.cellViewDisplayFinished();
        }
    }

    public void cellViewOutOfScreen()
    {
        setWebViewIsVisible(false);
    }

    @Override
    public void cellViewPostRemovedFromContainer()
    {

    }

    @Override
    public void cellViewPreRemovedFromContainer()
    {
        // Hidden before the cell leaves its container.
        setWebViewIsVisible(false);
    }

    @Override
    protected void refreshHierarchy()
    {
        super.refreshHierarchy();
        if (_bannerStateListener != null)
        {
            _bannerStateListener.cellViewDisplayFinished();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (_bannerStateListener != null && !_isRunningThrough)
        {
            _bannerStateListener.cellViewActionInProgress();
            // Set right after the first report, so later touch events in this cell do not report
            // again.
            _isRunningThrough = true;
        }

        // Only observes the touch; whether to intercept is decided by the superclass.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void parallaxeFeaturedItemInPager(View pageView, final float positionOffset)
    {
        // the web view has no parallax slideshow animation
    }

    @Override
    public void preloadCellView()
    {
        setWebViewIsVisible(true);
    }
}
