/*
 * An image cell for the featured-item pager that forwards drag and idle states to an optional
 * listener and creates a parallax effect while pages scroll. Dragging reports action in progress
 * and idle reports display finished. The parallax moves the cover one way and the fixed image and
 * text the other way, by half the page offset in pixels. Out-of-screen, removal and preload
 * callbacks do nothing.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditem.cellview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralvavan.dp.kioskwidgets.view.cellview.ImageCellView;
import com.ralvavan.dp.kioskwidgets.view.cellview.listener.CellViewStateListener;
import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.FeaturedItemCellViewStateListener;
import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.FeaturedItemParallaxedListener;

public class FeaturedItemImageCellView extends ImageCellView implements FeaturedItemParallaxedListener,
        FeaturedItemCellViewStateListener
{

    /**
     * This coefficient is multiply to the scroll speed to decrease
     * the parallax effect speed
     */
    private static final float SCROLL_SPEED_COEFF_FOR_PARALLAX = 0.5f;
    /**
     * May be null; each notification checks it first.
     */
    protected CellViewStateListener _bannerStateListener;

    public FeaturedItemImageCellView(Context context, Drawable placeholderDrawable, CellViewStateListener cellViewStateListener)
    {
        super(context, placeholderDrawable);
        _bannerStateListener = cellViewStateListener;
    }

    public FeaturedItemImageCellView(Context context, Drawable placeholderDrawable)
    {
        this(context, placeholderDrawable, null);
    }

    public FeaturedItemImageCellView(Context context, CellViewStateListener cellViewStateListener)
    {
        this(context, null, cellViewStateListener);
    }

    public FeaturedItemImageCellView(Context context)
    {
        this(context, null, null);
    }

    public void cellViewDragging()
    {
        if (_bannerStateListener != null)
        {
            _bannerStateListener.cellViewActionInProgress();
        }
    }

    public void cellViewIdle()
    {
        if (_bannerStateListener != null)
        {
            _bannerStateListener.cellViewDisplayFinished();
        }
    }

    public void cellViewOutOfScreen()
    {

    }

    @Override
    public void cellViewPostRemovedFromContainer()
    {

    }

    @Override
    public void cellViewPreRemovedFromContainer()
    {

    }

    @Override
    public void parallaxeFeaturedItemInPager(View pageView, final float positionOffset)
    {
        if (pageView != null)
        {
            float pageWidth = pageView.getWidth();
            // Since (w + w) / 2 is w, this is positionOffset * pageWidth * 0.5. For example, a
            // width of 1000 and an offset of 0.4 give 200, so the cover moves to -200 while the
            // fixed image and text move to +200.
            float scrollXOffset = (((positionOffset + 1.0f) * ((pageWidth + pageWidth) / 2.0f) - pageWidth) * SCROLL_SPEED_COEFF_FOR_PARALLAX);

            // The cover is moved without a null check, unlike the two optional views below.
            _coverView.setTranslationX(-scrollXOffset);

            if (_fixedImage != null)
            {
                _fixedImage.setTranslationX(scrollXOffset);
            }
            if (_fixedText != null)
            {
                _fixedText.setTranslationX(scrollXOffset);
            }
        }
    }

    @Override
    public void preloadCellView()
    {
    }
}
