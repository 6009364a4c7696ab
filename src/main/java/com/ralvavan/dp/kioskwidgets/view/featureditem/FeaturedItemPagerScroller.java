/*
 * A Scroller whose startScroll always runs for a duration held in the instance rather than one
 * passed in. Callers choose it with setDurationForAnimation (750) or setDurationForFling (250).
 * The choice stays in effect for every later scroll until changed. Fling is passed through
 * unchanged, so its timing does not depend on this setting.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditem;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FeaturedItemPagerScroller extends Scroller
{
    private static final int SCROLLER_DURATION_ANIMATION = 750;
    private static final int SCROLLER_DURATION_FLING = 250;

    /**
     * Starts at the animation duration, so scrolls before either setter is called use 750.
     */
    private int _duration = SCROLLER_DURATION_ANIMATION;

    public FeaturedItemPagerScroller(Context context)
    {
        super(context);
    }

    public FeaturedItemPagerScroller(Context context, Interpolator interpolator)
    {
        super(context, interpolator);
    }

    public FeaturedItemPagerScroller(Context context, Interpolator interpolator, boolean flywheel)
    {
        super(context, interpolator, flywheel);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY)
    {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    public void setDurationForAnimation()
    {
        _duration = SCROLLER_DURATION_ANIMATION;
    }

    public void setDurationForFling()
    {
        _duration = SCROLLER_DURATION_FLING;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy)
    {
        // Passes the held duration in place of the Scroller default that the four-argument form
        // would use.
        super.startScroll(startX, startY, dx, dy, _duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration)
    {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, _duration);
    }

}
