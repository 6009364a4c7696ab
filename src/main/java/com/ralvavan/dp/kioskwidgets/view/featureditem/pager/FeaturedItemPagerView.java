/*
 * Shows featured items as a wrapping, optionally auto-scrolling carousel: a ViewPager fed by
 * FeaturedItemPagerAdapter, a placeholder image until the first load, and an optional page
 * indicator. Cells call back through CellViewStateListener; a finished display arms a one-shot
 * timer that advances one page, and an action in progress cancels it. Reflection swaps the pager's
 * private scroller between a custom animation scroller for programmatic moves and the pager's own
 * scroller for drags and flings. When scrolling settles on a padded edge page, the pager jumps
 * without animation to the matching real page and notifies the affected cells.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditem.pager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.view.cellview.listener.CellViewStateListener;
import com.ralvavan.dp.kioskwidgets.view.featureditem.FeaturedItemPagerScroller;
import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.FeaturedItemCellViewStateListener;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CustomSimpleDraweeView;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.widgets.pagedview.PageIndicator;
import com.facebook.drawee.drawable.ScalingUtils.ScaleType;
import com.facebook.drawee.drawable.ScaleTypeDrawable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FeaturedItemPagerView extends RelativeLayout implements CellViewStateListener, ViewPager.OnPageChangeListener, GestureDetector.OnGestureListener
{
    private FeaturedItemPagerAdapter                                                 _featuredItemsPagerAdapter;
    private FeaturedItemPagerScroller                                                _scrollerAnimation;
    private GestureDetector                                                          _gestureDetector;
    /**
     * The pager's original scroller, put back during drags and flings.
     */
    private Scroller                                                                 _scrollerFling;

    private static final String                                                      POSITION_STATE_BUNDLE   = "POSITION_STATE_BUNDLE";

    private static final String                                                      INSTANCE_STATE_BUNDLE   = "INSTANCE_STATE_BUNDLE";

    /**
     * Real position of the last settled page in padded indices, used to tell the previous cell it
     * left the screen.
     */
    private int                                                                      _previousPosition;

    private boolean                                                                  _isPagerAnimated;
    private ViewPager                                                                _viewPager;
    private CustomSimpleDraweeView                                                          _sdvTemp;
    private Drawable                                                                 _pagerIndicatorDrawable;
    private static final int                                                         AUTOSCROLL_DEFAULT_DELAY_IN_MS = 5000;

    private int                                                                      _autoscrollDelay;

    /**
     * Holds at most one pending task, because startTimer cancels the old timer before scheduling.
     */
    private Timer                                                                    _timer;

    private Drawable                                                                 _defaultImageDrawable;

    private PageIndicator                                                            _pagerIndicator;

    private String                                                                   _pagerId;

    private Context                                                                  _context;

    /**
     * Reflective handle to the ViewPager's private mScroller field, used to switch scrollers at
     * runtime.
     */
    private Field                                                                    _scrollerFieldOfPager;

    private static Map<String, Integer> _cellViewPositionMap    = new HashMap<String, Integer>();

    public FeaturedItemPagerView(Context context)
    {
        super(context);
        // _context must be set before initialize, because buildUI creates the scroller and
        // placeholder with it.
        _context = context;
        initialize(false, AUTOSCROLL_DEFAULT_DELAY_IN_MS, null, null);
    }

    public FeaturedItemPagerView(Context context, boolean animated, int timeAnimation, Drawable drawableIndicator, Drawable defaultImageDrawable)
    {
        super(context);
        _context = context;
        initialize(animated, timeAnimation, drawableIndicator, defaultImageDrawable);
    }

    private void buildUI()
    {
        _featuredItemsPagerAdapter = new FeaturedItemPagerAdapter(getContext(), _defaultImageDrawable, this);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        _viewPager = new ViewPager(getContext())
        {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev)
            {
                int currentCellViewPosition = _viewPager.getCurrentItem();

                CellViewItem currentCellViewItem = _featuredItemsPagerAdapter.getItem(currentCellViewPosition);

                // For an item with no link that is not a video, every touch is intercepted so
                // child cells never get it, and onTouchEvent sends it to the gesture detector.
                // getItem returns null when no data is loaded, which falls back to normal
                // handling.
                if (currentCellViewItem != null
                        && FeaturedItemInfo.FeaturedItemLinkType.none.equals(currentCellViewItem.getData().getMediaLinkType())
                        && (!FeaturedItemInfo.FeaturedItemMediaType.video.equals(currentCellViewItem.getMediaType())))
                {
                    return true;
                }
                else
                {
                    return super.onInterceptTouchEvent(ev);
                }

            }

            @Override
            public boolean onTouchEvent(MotionEvent ev)
            {

                int currentCellViewPosition = _viewPager.getCurrentItem();

                CellViewItem currentCellViewItem = _featuredItemsPagerAdapter.getItem(currentCellViewPosition);

                if (currentCellViewItem != null
                        && FeaturedItemInfo.FeaturedItemLinkType.none.equals(currentCellViewItem.getData().getMediaLinkType())
                        && (!FeaturedItemInfo.FeaturedItemMediaType.video.equals(currentCellViewItem.getMediaType())))
                {
                    // The pager still pages on the touch, but the return value comes from the
                    // gesture detector, which reports true on each down because onDown does.
                    super.onTouchEvent(ev);

                    return _gestureDetector.onTouchEvent(ev);
                }
                else
                {
                    return super.onTouchEvent(ev);
                }
            }
        };
        _scrollerAnimation = new FeaturedItemPagerScroller(_context, new AccelerateDecelerateInterpolator());
        _scrollerAnimation.setDurationForAnimation();
        try
        {
            // Saves the pager's own scroller and installs the animation scroller. If the field
            // cannot be read, the stack trace is printed and the pager keeps its own scroller.
            _scrollerFieldOfPager = ViewPager.class.getDeclaredField("mScroller");
            _scrollerFieldOfPager.setAccessible(true);

            _scrollerFling = (Scroller) _scrollerFieldOfPager.get(_viewPager);
            _scrollerFieldOfPager.set(_viewPager, _scrollerAnimation);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        _viewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        _viewPager.setAdapter(_featuredItemsPagerAdapter);
        _viewPager.addOnPageChangeListener(this);
        // The transformer casts each page to FeaturedItemParallaxedListener, so every page added
        // to this pager must implement it.
        _viewPager.setPageTransformer(true, new FeatureItemPagerTransformer());

        addView(_viewPager);

        // Placeholder laid over the pager until loadBannerItems removes it; the resource flag
        // decides whether it shows the default drawable centre-cropped.
        _sdvTemp = new CustomSimpleDraweeView(_context);
        _sdvTemp.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (getResources().getBoolean(R.bool.placeholder_background_enable))
        {
            ScaleTypeDrawable placeholderDrawable = new ScaleTypeDrawable(
                    _defaultImageDrawable, ScaleType.CENTER_CROP);
            _sdvTemp.getHierarchy().setPlaceholderImage(placeholderDrawable);
        }

        addView(_sdvTemp);

        if (_pagerIndicatorDrawable != null)
        {
            // Bottom padding is 3 dp, or 10 dp when the smallest screen width is at least 650 dp.
            int paddingBottomDot = Pixels.convertDipsToPixels(3);

            if (DeviceUtils.getSmallestScreenWithDP(getContext()) >= 650)
            {
                // Tablet
                paddingBottomDot = Pixels.convertDipsToPixels(10);

            }

            _pagerIndicator = new PageIndicator(getContext());
            LayoutParams rlLoaderParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlLoaderParams.addRule(ALIGN_PARENT_BOTTOM);
            _pagerIndicator.setPadding(0, 0, 0, paddingBottomDot);
            _pagerIndicator.setLayoutParams(rlLoaderParams);
            _pagerIndicator.setDotDrawable(_pagerIndicatorDrawable);
            _pagerIndicator.setDotSpacing(Pixels.convertDipsToPixels(5));
            // Stays hidden until a load yields more than one page.
            _pagerIndicator.setVisibility(View.INVISIBLE);
            addView(_pagerIndicator);
        }
    }

    private void changeCarouselIndex()
    {
        // Advances one page with animation. With padded pages, the step from the real last lands
        // on the copy of the first, and the idle handler then jumps to position 1. The wrap to 0
        // therefore runs only when the current item is already the last padded page.
        if (_featuredItemsPagerAdapter.getCount() > 1)
        {
            if (_viewPager.getCurrentItem() < _featuredItemsPagerAdapter.getCount() - 1)
            {
                _viewPager.setCurrentItem(_viewPager.getCurrentItem() + 1, true);
            }
            else
            {
                _viewPager.setCurrentItem(0, true);
            }
        }
    }

    private void initialize(boolean isPagerAnimated, int autoscrollDelay, Drawable pagerIndicatorDrawable, Drawable defaultImageDrawable)
    {
        // A delay of zero or less falls back to 5000 ms.
        _autoscrollDelay = autoscrollDelay <= 0 ? AUTOSCROLL_DEFAULT_DELAY_IN_MS : autoscrollDelay;
        _pagerIndicatorDrawable = pagerIndicatorDrawable;
        _isPagerAnimated = isPagerAnimated;
        _defaultImageDrawable = defaultImageDrawable;
        _gestureDetector = new GestureDetector(_context, this);

        buildUI();
    }

    private void startTimer()
    {
        if (_isPagerAnimated)
        {
            stopTimer();
            _timer = new Timer();
            // One-shot schedule: the next advance needs another cellViewDisplayFinished from a
            // cell.
            _timer.schedule(new AutoScrollTimerTask(), _autoscrollDelay);
        }
    }

    private void stopTimer()
    {
        if (_isPagerAnimated)
        {
            if (_timer != null)
            {
                _timer.cancel();
                _timer = null;
            }
        }
    }

    @Override
    public void cellViewActionInProgress()
    {
        stopTimer();
    }

    @Override
    public void cellViewDisplayFinished()
    {
        startTimer();
    }

    public void loadBannerItems(List<CellViewItem> data)
    {
        // The placeholder is removed on every call, even when the list is empty.
        removeView(_sdvTemp);
        _featuredItemsPagerAdapter.loadData(data);

        if (_featuredItemsPagerAdapter.getCount() > 1)
        {
            if (_pagerIndicator != null)
            {
                _pagerIndicator.setVisibility(View.VISIBLE);

                // Dots exclude the two edge copies, so three items make five pages and three dots.
                _pagerIndicator.setDotCount(_featuredItemsPagerAdapter.getCount() - 2);
                _pagerIndicator.setActiveDot(0);
            }

            // Starts on position 1, the first real item, without animation, and records it as the
            // baseline previous position for onPageScrollStateChanged.
            _viewPager.setCurrentItem(1, false);

            View firstView = _viewPager.findViewWithTag(_featuredItemsPagerAdapter.getTag(1));
            if (firstView != null)
                ((FeaturedItemCellViewStateListener) firstView).cellViewIdle();

            _previousPosition = 1;
        }
        else if (_pagerIndicator != null)
            _pagerIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow()
    {
        if (_viewPager != null)
        {
            // Removing before adding keeps a single registration across repeated attaches.
            _viewPager.removeOnPageChangeListener(this);
            _viewPager.addOnPageChangeListener(this);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cancelling the timer keeps a pending advance from running after detach.
        stopTimer();
        if (_viewPager != null)
            _viewPager.removeOnPageChangeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        try
        {
            // Restores the pager's own scroller so a fling settles with its physics; returning
            // false leaves the event unconsumed.
            _scrollerFieldOfPager.set(_viewPager, _scrollerFling);
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Padded page count, not the number of items.
        int realCount = _featuredItemsPagerAdapter.getCount();

        if (realCount > 1)
        {
            int currentPagePosition = _viewPager.getCurrentItem();
            Object tagCurrentPageId = _featuredItemsPagerAdapter.getTag(currentPagePosition);

            if (state == ViewPager.SCROLL_STATE_DRAGGING)
            {
                View currentPageView = _viewPager.findViewWithTag(tagCurrentPageId);
                if (currentPageView != null)
                {
                    ((FeaturedItemCellViewStateListener) currentPageView).cellViewDragging();
                }

                try
                {
                    // Dragging also uses the pager's own scroller instead of the animation
                    // scroller.
                    _scrollerFieldOfPager.set(_viewPager, _scrollerFling);
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }

            }
            else if (state == ViewPager.SCROLL_STATE_IDLE)
            {
                // Jump from a duplicated edge page to its real counterpart
                if (currentPagePosition == 0)
                {
                    // With five pages C, A, B, C, A, settling on 0 jumps to 3 and settling on 4
                    // jumps to 1, so the same real item stays on screen.
                    _viewPager.setCurrentItem(realCount - 2, false);
                    tagCurrentPageId = _featuredItemsPagerAdapter.getTag(realCount - 2);
                }
                else if (currentPagePosition == realCount - 1)
                {
                    _viewPager.setCurrentItem(1, false);
                    tagCurrentPageId = _featuredItemsPagerAdapter.getTag(1);
                }

                // The comparison uses the position before the jump. Coming from 3 and settling on
                // 4, the view at 3 is told it left the screen, and then the view at 1 becomes
                // idle.
                if (_previousPosition != currentPagePosition)
                {
                    View previousPageView = _viewPager.findViewWithTag(_featuredItemsPagerAdapter.getTag(_previousPosition));
                    if (previousPageView != null)
                        ((FeaturedItemCellViewStateListener) previousPageView).cellViewOutOfScreen();

                }

                View currentPageView = _viewPager.findViewWithTag(tagCurrentPageId);
                if (currentPageView != null)
                {
                    ((FeaturedItemCellViewStateListener) currentPageView).cellViewIdle();

                }

                try
                {
                    // The animation scroller is reinstated for the next programmatic move.
                    _scrollerFieldOfPager.set(_viewPager, _scrollerAnimation);
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }

                // Stores the real position after any jump, so the next comparison and lookup use
                // the page actually shown.
                if (currentPagePosition == 0)
                    _previousPosition = realCount - 2;
                else if (currentPagePosition == realCount - 1)
                    _previousPosition = 1;
                else
                    _previousPosition = currentPagePosition;
            }
        }
    }

    @Override
    public void onPageSelected(int position)
    {

        int realCount = _featuredItemsPagerAdapter.getCount();
        if (_pagerIndicator != null)
        {
            if (realCount > 1)
            {
                // Maps padded positions to dots: with five pages, positions 0 to 4 give dots 2, 0,
                // 1, 2, 0.
                if (position == 0)
                    _pagerIndicator.setActiveDot(realCount - 3);
                else
                    _pagerIndicator.setActiveDot(position == realCount - 1 ? 0 : position - 1);
            }
        }

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        int currentPagePosition = _viewPager.getCurrentItem();

        CellViewItem currentCellViewItem = _featuredItemsPagerAdapter.getItem(currentPagePosition);

        if (currentCellViewItem != null)
        {
            View currentPageView = _viewPager.findViewWithTag(_featuredItemsPagerAdapter.getTag(currentPagePosition));

            if (currentPageView != null)
            {
                // Gaining focus puts the current cell in its idle state, while losing focus sends
                // it the same signal as a drag.
                if (hasFocus)
                    ((FeaturedItemCellViewStateListener) currentPageView).cellViewIdle();
                else
                    ((FeaturedItemCellViewStateListener) currentPageView).cellViewDragging();

            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private class AutoScrollTimerTask extends TimerTask
    {
        /**
         * The Handler binds to the Looper of the thread that creates the task, the caller of
         * startTimer. changeCarouselIndex therefore runs there rather than on the Timer's own
         * thread.
         */
        private Handler mHandler = new Handler();

        @Override
        public void run()
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    changeCarouselIndex();
                }
            });

        }
    }

    @Override
    public void removeAllViews()
    {
        super.removeAllViews();
    }

    public void setUniqueId(String pagerId)
    {
        _pagerId = pagerId;
    }

}
