/*
 * Gives the pager a swipe mode in which dragging never moves it and only a fling changes the
 * screen, by one. fling picks the axis with the larger velocity and passes it to actionFlingX or
 * actionFlingY. Those act only when that axis matches the pager's orientation, choose the
 * neighbour in reading direction and snap to it. beginGesture reports every fling gesture as
 * handled.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

public class PagerLayoutSwipeEventWell extends PagerLayoutEventWell {

    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_SCROLLING = 1;

    protected int mTouchState = TOUCH_STATE_REST;

    /**
     * Constructor for a {@link PagerLayoutSwipeEventWell} object
     * 
     * @param pagerLayout the {@link PagerLayout} to create the well
     */
    public PagerLayoutSwipeEventWell(PagerLayout pagerLayout) {
        super(pagerLayout);
        // Switches off the pager's default touch handling as soon as the well is created.
        _pagerLayout.setActivatedDefaultTouchEvent(false);
    }

    @Override
    public void actionEventDown() {
        // If we were already scrolling or in a fling, stop it
        if (!_pagerLayout.getScroller().isFinished()) {
            // A new touch stops any running snap animation.
            _pagerLayout.getScroller().abortAnimation();
        }
        // Update the touch state
        mTouchState = !_pagerLayout.getScroller().isFinished() ? TOUCH_STATE_SCROLLING : TOUCH_STATE_REST;
    }

    /**
     * Drag moves are accepted but never scroll the pager in this mode.
     */
    @Override
    public boolean actionEventMoveX(MotionEvent ev, int dx) {
        return true;
    }

    @Override
    public boolean actionEventMoveY(MotionEvent ev, int dy) {
        return true;
    }

    /**
     * Nothing happens on release; screen changes come only from fling.
     */
    @Override
    public void actionEventUp() {
    }

    public void actionFlingX(float velocityX) {
        // Ignored for a zero velocity or a vertical pager.
        if (velocityX != 0 && _pagerLayout.getOrientation() == LinearLayout.HORIZONTAL) {
            int whichScreen = -1;
            final int currentScreen = _pagerLayout.getCurrentScreen();

            // Normal reading: negative velocity goes to the next screen and positive to the
            // previous; at either end whichScreen stays -1 and nothing moves.
            if (!_pagerLayout.isInversedReading()) {
                // Normal Reading Horizontal(next screen on "the right")
                if (velocityX < 0 && currentScreen < _pagerLayout.getChildCount() - 1) {
                    whichScreen = currentScreen + 1;
                } else if (velocityX > 0 && currentScreen > 0) {
                    whichScreen = currentScreen - 1;
                }
            } else {
                // Inverse Reading Horizontal(next screen on "the left")
                if (velocityX > 0 && currentScreen < _pagerLayout.getChildCount() - 1) {
                    // Inverse reading swaps the signs.
                    whichScreen = currentScreen + 1;
                } else if (velocityX < 0 && currentScreen > 0) {
                    whichScreen = currentScreen - 1;
                }
            }

            // Launch a page scroll animation if there's something
            // to scroll to
            if (whichScreen != -1) {
                _pagerLayout.onSnapToScreen(this, whichScreen);
                // Besides the snap, the pager is told that a switch toward whichScreen has begun.
                _pagerLayout.performScreenBeginSwitching(this, whichScreen);
            }
        }
    }

    public void actionFlingY(float velocityY) {
        // Same rule on the Y axis, applied only to a vertical pager.
        if (velocityY != 0 && _pagerLayout.getOrientation() == LinearLayout.VERTICAL) {
            int whichScreen = -1;
            final int currentScreen = _pagerLayout.getCurrentScreen();

            if (!_pagerLayout.isInversedReading()) {
                // Normal Reading Vertical
                if (velocityY < 0 && currentScreen < _pagerLayout.getChildCount() - 1) {
                    whichScreen = currentScreen + 1;
                } else if (velocityY > 0 && currentScreen > 0) {
                    whichScreen = currentScreen - 1;
                }
            } else {
                // Inverse Reading Vertical
                if (velocityY > 0 && currentScreen < _pagerLayout.getChildCount() - 1) {
                    whichScreen = currentScreen + 1;
                } else if (velocityY < 0 && currentScreen > 0) {
                    whichScreen = currentScreen - 1;
                }
            }

            // Only a snap is requested for a vertical fling.
            if (whichScreen != -1)
                _pagerLayout.onSnapToScreen(this, whichScreen);
        }
    }

    @Override
    public AVEDocument.NavigationModeType getSwitchPageEventType() {
        return AVEDocument.NavigationModeType.SWIPE;
    }

    @Override
    public ViewGroup getNewLayout() {
        return _pagerLayout;
    }

    @Override
    public boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The larger magnitude picks the axis and a tie goes to X; for example velocities (-300,
        // 1200) go to actionFlingY.
        if (Math.abs(velocityX) < Math.abs(velocityY)) {
            actionFlingY(velocityY);
        } else {
            actionFlingX(velocityX);
        }
        return true; // To avoid sending as fling event to the next component when it is handled by
                     // this one
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction,
            Constants.Point point) {
        // Flings are claimed whatever the base class answers; other gestures keep its answer.
        boolean handled = super.beginGesture(gestureType, direction, point);

        if (gestureType == ITouchEventWell.GestureType.Fling) {
            handled = true;
        }

        return handled;
    }

}
