/*
 * Turns gestures delivered through ITouchEventWell into paging of the inherited PagedView, because
 * raw onTouchEvent input is ignored. A gesture that begins inside the view's on-screen bounds is
 * recorded in _lastGestureType. A down stops any running motion, a tap picks a page view by its
 * position, and a scroll along mOrientation (0 horizontal, 1 vertical) moves mOffset directly.
 * endGesture snaps to the nearest page unless the last gesture begun was a fling, since fling has
 * already started its own animation to a page. The code treats the offset as 0 at the first page
 * and decreasing to getOffsetForPage(mPageCount - 1) at the last.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.easing.Easing;
import com.ralvavan.utils.AnimationMultiple;

public class PagedViewEventWell extends PagedView implements ITouchEventWell {

    private GestureType _lastGestureType;

    protected boolean _lockScroll = false;

    public PagedViewEventWell(Context context) {
        super(context);
        // The scroll animation uses BACK_OUT easing and reports to this view; fling starts it
        // toward a page offset.
        mScrollAnimation = new AnimationMultiple();
        mScrollAnimation.addAnimationMultipleListener(this);
        mScrollAnimation.setAnimationEasing(Easing.BACK_OUT);
    }

    @Override
    public boolean beginGesture(GestureType gestureType, GestureDirection direction, Constants.Point point) {
        int[] locationOnScreen = new int[2];
        getLocationOnScreen(locationOnScreen);
        boolean result = false;
        // The bounds are built in screen coordinates because the gesture point is compared against
        // getLocationOnScreen, not local view coordinates; gestures outside return false and leave
        // _lastGestureType unchanged.
        if (new Rect(locationOnScreen[0], locationOnScreen[1], locationOnScreen[0] + getWidth(), locationOnScreen[1] + getHeight()).contains((int) point.x, (int) point.y)) {
            if (gestureType == GestureType.OnDown) {
                // A new touch halts both the scroller and the scroll animation, so moving content
                // stops under the finger.
                if (!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                    mHandler.removeCallbacks(mScrollerRunnable);
                }
                if (mScrollAnimation != null && mScrollAnimation.isAnimationRunning()) {
                    mScrollAnimation.stopAnimation();
                }
            } else if (gestureType == GestureType.ScrollHorizontal && mOrientation == 0 || gestureType == GestureType.ScrollVertical && mOrientation == 1) {
                result = true;
            } else if (gestureType == GestureType.SingleTapUp && mOnPagedItemClickListener != null) {
                int contentDimension = mOrientation == 0 ? getWidth() : getHeight();
                // The tap's distance from the view's leading edge plus the scrolled distance,
                // divided by the page step, gives the index. The step is the whole width or height
                // when mPageOffset is -1. For example, a tap 100 px in with mOffset -400 and step
                // 300 gives floor(500 / 300) = 1.
                int scroll = (int) (mOrientation == 0 ? point.x : point.y) - (mOrientation == 0 ? locationOnScreen[0] : locationOnScreen[1]);
                int activeViewOffset = mPageOffset != -1 ? mPageOffset : contentDimension;
                int viewIndex = (int) Math.floor((Math.abs(scroll) + Math.abs(mOffset)) / (float)activeViewOffset);
                View view = mActiveViews.get(viewIndex);
                if (view != null) {
                    performOnClick(view, viewIndex);
                    result = true;
                }
            }
            _lastGestureType = gestureType;
        }
        return result;
    }

    @Override
    public boolean endGesture(GestureType gestureType, GestureDirection direction) {
        boolean result = false;
        if (_lastGestureType != GestureType.Fling) {
            if (gestureType == GestureType.ScrollHorizontal && mOrientation == 0 ||
                    gestureType == GestureType.ScrollVertical && mOrientation == 1) {
                // Snaps to the nearest page, clamped to the ends. For example, mOffset -650 with
                // step 400 rounds 1.625 to page 2; a positive offset always goes back to page 0.
                setOffset(mOffset);
                if (mOffset > 0) {
                    smoothScrollToPage(0);
                } else if (mOffset < getOffsetForPage(mPageCount - 1)) {
                    smoothScrollToPage(mPageCount - 1);
                } else {
                    int newPage;
                    newPage = Math.round(Math.abs(mOffset) / (float)mPageOffset);
                    smoothScrollToPage(newPage);
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean fling(float velX, float velY) {
        int velocity = (int) (mOrientation == 0 ? velX : velY);
        int direction = velocity < 0 ? -1 : 1;
        // The velocity is squared with its sign kept, scaled by 1/2400 and divided by 3, so 1200
        // adds 200 px and -1200 subtracts 200 px. The result is clamped and rounded to a page:
        // mOffset -300, velocity -1200 and step 400 give -500, page round(1.25) = 1, target -400.
        float offset = mOffset + direction * (velocity * (velocity / 2400f)) / 3;
        if (offset > 0f) {
            offset = 0f;
        }

        if (offset < getOffsetForPage(mPageCount - 1)) {
            offset = getOffsetForPage(mPageCount - 1);
        }
        int page = Math.round(Math.abs(offset) / (float)mPageOffset);
        if (page < 0) {
            page = 0;
        }
        if (page > mPageCount - 1) {
            page = mPageCount - 1;
        }

        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
            mHandler.removeCallbacks(mScrollerRunnable);
        }
        if (mScrollAnimation != null && mScrollAnimation.isAnimationRunning()) {
            mScrollAnimation.stopAnimation();
        }
        // Animates from the current mOffset, not the clamped estimate, with a duration argument of
        // 1000.
        mScrollAnimation.startAnimation(mOffset, -(page * mPageOffset), 1000);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so raw touches are not consumed here; input arrives only through the
        // gesture callbacks.
        return false;
    }

    @Override
    public boolean scale(float scaleFactor, float focusX, float focusY) {
        return false;
    }

    @Override
    public boolean scrollHorizontal(MotionEvent event, float result) {
        boolean returnValue = false;
        if (mOrientation == 0) {
            // The delta is subtracted from the offset. With the lock on, a step that would leave
            // [getOffsetForPage(mPageCount - 1), 0] is dropped rather than clamped, yet true is
            // still returned so the scroll stays claimed.
            int scroll = mOffset - (int) result;
            if (!_lockScroll || (scroll <= 0 && scroll >= getOffsetForPage(mPageCount - 1))) {
                setOffset(scroll);
                performStartTracking();
            }
            returnValue = true;
        }
        return returnValue;

    }

    @Override
    public boolean scrollVertical(MotionEvent event, float result) {
        boolean returnValue = false;
        if (mOrientation == 1) {
            // Same rule as scrollHorizontal, applied when the pager is vertical.
            int scroll = mOffset - (int) result;
            if (!_lockScroll || (scroll <= 0 && scroll >= getOffsetForPage(mPageCount - 1))) {
                setOffset(scroll);
                performStartTracking();
            }
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Set true if the scroll must be lock.
     * @param lockScroll boolean to set the scroll lock.
     */
    public void setLockScroll(boolean lockScroll) {
        _lockScroll = lockScroll;
    }
}
