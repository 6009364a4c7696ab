/*
 * Adds an elastic overscroll to a pager. While the decorator owns a drag, moves that stay strictly
 * inside the scroll bounds return true without scrolling, and other moves scroll the PagerLayout,
 * at half speed once it is already at or past the edge. On release the first or last screen snaps
 * back over 1500 ms if it was scrolled past its outer edge, and the snap records the effect time.
 * _isEffectActivated then makes the next fling return false instead of reaching the wrapped well.
 * isHandledScroll widens the bounds by one view size on each side, and inverted reading flips the
 * sign of every bound test.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;

public class EllasticEffectDecorator extends EffectDecorator {

    /**
     * Set by a snap-back; cleared when beginGesture finds no effect time, when a handled scroll or
     * a fling ends, and by the fling it swallows.
     */
    private boolean _isEffectActivated = false;

    public EllasticEffectDecorator(PagerLayoutEventWell paggerEventWell) {
        super(paggerEventWell);
    }

    public EllasticEffectDecorator(PagerLayoutEventWell paggerEventWell, boolean isTimeRestriction) {
        super(paggerEventWell, isTimeRestriction);
    }

    @Override
    public void actionEventDown() {

        // Refreshed at touch-down so the move handlers compare against the current bounds.
        _scrollBounds = _pagerLayout.getScrollBounds();
    }

    @Override
    public boolean actionEventMoveX(MotionEvent motionEvent, int diffX) {
        int scrollX = _pagerLayout.getScrollX();
        float translateX = diffX;
        if (_pagerLayout.isInversedReading() == false) {
            // A move that would leave the bounds scrolls its full amount unless it starts at or
            // beyond the edge it heads out of. With right 2000, scrollX 2000 and diffX 30, the
            // layout moves only 15 px.
            if (scrollX + diffX > 0 && scrollX + diffX < _scrollBounds.right) {
                return true;
            }
            // Move at half speed past the bounds.
            if (diffX < 0 && scrollX <= 0 || diffX > 0 && scrollX >= _scrollBounds.right) {
                translateX = diffX / 2f;
            }
        }
        else {
            // In inverted reading 0 is the upper limit and _scrollBounds.right the lower, so every
            // comparison is mirrored.
            if (scrollX + diffX < 0 && scrollX + diffX > _scrollBounds.right) {
                return true;
            }
            // Move at half speed past the bounds.
            if (diffX > 0 && scrollX >= 0 || diffX < 0 && scrollX <= _scrollBounds.right) {
                translateX = diffX / 2f;
            }
        }

        // The cast truncates toward zero, so a halved -15 becomes -7 and a 1 px move past the edge
        // becomes 0.
        _pagerLayout.scrollBy((int) translateX, 0);
        return true;
    }

    @Override
    public boolean actionEventMoveY(MotionEvent motionEvent, int diffY) {
        // Same rules as actionEventMoveX on the vertical axis, using _scrollBounds.bottom.
        int scrollY = _pagerLayout.getScrollY();
        float translateY = diffY;
        if (_pagerLayout.isInversedReading() == false) {
            if (scrollY + diffY > 0 && scrollY + diffY < _scrollBounds.bottom) {
                return true;
            }
            // Move at half speed past the bounds.
            if (diffY < 0 && scrollY <= 0 || diffY > 0 && scrollY >= _scrollBounds.bottom) {
                translateY = diffY / 2f;
            }
        }
        else {
            if (scrollY + diffY < 0 && scrollY + diffY > _scrollBounds.bottom) {
                return true;
            }
            // Move at half speed past the bounds.
            if (diffY > 0 && scrollY >= 0 || diffY < 0 && scrollY <= _scrollBounds.bottom) {
                translateY = diffY / 2f;
            }
        }
        _pagerLayout.scrollBy(0, (int) translateY);
        return true;
    }

    @Override
    public void actionEventUp() {
        // 0: horizontal orientation
        if (_pagerLayout.getOrientation() == 0) {
            snapHorizontal();
        }

        // 1: vertical orientation
        if (_pagerLayout.getOrientation() == 1) {
            snapVertical();
        }
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gesture, Constants.Point point) {
        boolean result = super.beginGesture(gestureType, gesture, point);

        // A timestamp of -1, whether no effect ran or the window or a new direction just cleared
        // it, also lifts the fling block.
        if (_lastEffectTime == -1) {
            _isEffectActivated = false;
        }
        return result;
    }

    @Override
    protected void effectApplied() {
        super.effectApplied();
        _isEffectActivated = true;
    }

    @Override
    public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        // Ending a drag the decorator owned, or any fling, clears the flag before the base routing
        // runs.
        if (_isHandledScrollHorizontal && gestureType == ITouchEventWell.GestureType.ScrollHorizontal
                || (_isHandledScrollVertical && gestureType == ITouchEventWell.GestureType.ScrollVertical)
                || gestureType == ITouchEventWell.GestureType.Fling) {
            _isEffectActivated = false;
        }
        return super.endGesture(gestureType, gestureDirection);
    }

    @Override
    public boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Right after a snap-back one fling is swallowed: the flag is cleared and false returned,
        // so the wrapped well never sees it.
        if (_isEffectActivated == false) {
            return super.fling(e1, e2, velocityX, velocityY);
        }
        _isEffectActivated = false;
        return false;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {

        // Also refreshes _scrollBounds, which the move and snap methods read.
        _scrollBounds = _pagerLayout.getScrollBounds();

        int top = _pagerLayout.getHeight();
        int left = _pagerLayout.getWidth();

        // With a width of 1000 and a right bound of 3000, the accepted rectangle runs from -1000
        // to 4000; inverted reading negates the margins to match negative bounds.
        if (_pagerLayout.isInversedReading()) {
            // if the reverse mode is activate
            top *= -1;
            left *= -1;
        }

        return isHandledScroll(gestureType, gestureDirection, new Rect(-left, -top, _scrollBounds.right + left, _scrollBounds.bottom + top));
    }

    /**
     * Only the first or last screen snaps, and only when scrolled beyond its outer edge; on screen
     * 0 at scrollX -60 it snaps back to screen 0, and any other position leaves the layout as it
     * is.
     */
    protected void snapHorizontal() {
        final int currentScreen = _pagerLayout.getCurrentScreen();
        final int numScreens = _pagerLayout.getChildCount();

        boolean hasAction = false;

        // Mooving back to start.
        if (_pagerLayout.isInversedReading() == false) {
            if (currentScreen == 0 && _pagerLayout.getScrollX() < 0) {
                _pagerLayout.onSnapToScreen(this, 0, 1500);
                hasAction = true;
            }
            else if (currentScreen == (numScreens - 1) && _pagerLayout.getScrollX() > _scrollBounds.right) {
                _pagerLayout.onSnapToScreen(this, (numScreens - 1), 1500);
                hasAction = true;
            }
        }
        else {
            if (currentScreen == 0 && _pagerLayout.getScrollX() > 0) {
                _pagerLayout.onSnapToScreen(this, 0, 1500);
                hasAction = true;
            }
            else if (currentScreen == (numScreens - 1) && _pagerLayout.getScrollX() < _scrollBounds.right) {
                _pagerLayout.onSnapToScreen(this, (numScreens - 1), 1500);
                hasAction = true;
            }
        }

        // Loose the effect after apply.
        if (hasAction) {
            effectApplied();
        }
    }

    /**
     * Vertical counterpart of snapHorizontal, checking scrollY against 0 and _scrollBounds.bottom.
     */
    protected void snapVertical() {

        final int currentScreen = _pagerLayout.getCurrentScreen();
        final int numScreens = _pagerLayout.getChildCount();

        boolean hasAction = false;

        // Mooving back to start.
        if (_pagerLayout.isInversedReading() == false) {
            if (currentScreen == 0 && _pagerLayout.getScrollY() < 0) {
                _pagerLayout.onSnapToScreen(this, 0, 1500);
                hasAction = true;
            }
            else if (currentScreen == (numScreens - 1) && _pagerLayout.getScrollY() > _scrollBounds.bottom) {
                _pagerLayout.onSnapToScreen(this, (numScreens - 1), 1500);
                hasAction = true;
            }
        }
        else {
            if (currentScreen == 0 && _pagerLayout.getScrollY() > 0) {
                _pagerLayout.onSnapToScreen(this, 0, 1500);
                hasAction = true;
            }
            else if (currentScreen == (numScreens - 1) && _pagerLayout.getScrollY() < _scrollBounds.bottom) {
                _pagerLayout.onSnapToScreen(this, (numScreens - 1), 1500);
                hasAction = true;
            }
        }

        // Loose the effect after apply.
        if (hasAction) {
            effectApplied();
        }
    }
}
