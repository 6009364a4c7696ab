/*
 * Drives a parallax effect while the featured-item pager scrolls. Each page within one page width
 * of the centre, meaning a position from -1 to 1, receives its own position. Pages further left or
 * right are left untouched.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditem.pager;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.FeaturedItemParallaxedListener;

public class FeatureItemPagerTransformer implements ViewPager.PageTransformer
{
    private static final float MIN_SCALE = 0.75f;
    private static final float MIN_ALPHA = 0.5f;
    private static final float MAX_ALPHA = 1;

    @Override
    public void transformPage(View view, float position)
    {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // Every page that reaches the middle branch must implement FeaturedItemParallaxedListener,
        // or the cast there throws.
        if (position < -1)
        { // [-Infinity,-1)
          // This page is way off-screen to the left.
        }
        else if (position <= 1)
        { // [-1,1]
            ((FeaturedItemParallaxedListener) view).parallaxeFeaturedItemInPager(view, position);
        }
        else
        { // (1,+Infinity]
          // This page is way off-screen to the right.
        }
    }

}
