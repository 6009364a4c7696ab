/*
 * Turns raw horizontal or vertical move events into live drag scrolling of the pager, then decides
 * on release which screen to snap to. Each move call feeds the pager's velocity tracker, updates a
 * net distance for the gesture and scrolls the pager by a clamped step. The up call then reads
 * that distance, the tracked velocity and a block flag set during the moves. The per-gesture
 * totals are cleared only in isHandledScroll, so it has to run before the first move of a gesture.
 * Normal and inverse reading mirror each other's directions throughout.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

public class PagerLayoutScrollEventWell extends PagerLayoutEventWell {
    
    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_SCROLLING = 1;

    // Velocity above which a fling switches the screen
    private static final int VELOCITY_VALUE = 700;
    
    /**
     * Net distance moved along X since the last reset; a move against its sign shrinks it toward
     * zero and stops at zero rather than crossing it in the same event.
     */
    private int _scrollDistanceX = 0;
    /**
     * First nonzero dx of the gesture; only its sign is used, as the reference direction for the
     * slide result and the fling block.
     */
    private int _initX = 0;
    private int _scrollDistanceY = 0;
    private int _initY = 0;
    
    /**
     * Set when the latest nonzero move goes against the gesture's first move; on release it
     * cancels a fast fling so the current screen is kept.
     */
    private boolean _needBlockNextFling = false;
    
    /**
     * REST or SCROLLING; the move methods only scroll the pager while SCROLLING, and actionEventUp
     * only picks a screen while SCROLLING.
     */
    protected int mTouchState = 0;

    public PagerLayoutScrollEventWell(PagerLayout pagerLayout) {
        super(pagerLayout);
        // Switches off the pager's default touch handling as soon as the well is created.
        _pagerLayout.setActivatedDefaultTouchEvent(false);
    }

    /**
     * After the abort attempt the state is SCROLLING only if the scroller is still running,
     * otherwise REST; the first nonzero move then switches it to SCROLLING.
     */
    @Override
    public void actionEventDown() {
        // If we were already scrolling or in a fling, stop it
        if (!_pagerLayout.getScroller().isFinished()) {
            // A new touch stops any snap or fling animation still running, so the finger takes
            // over from the current position.
            _pagerLayout.abortScrollerAnimation();
        }
        // Update the touch state
        mTouchState = !_pagerLayout.getScroller().isFinished() ? TOUCH_STATE_SCROLLING : TOUCH_STATE_REST;
    }

    /**
     * Handles one horizontal move of dx pixels and returns whether the gesture's net distance
     * still points the same way as its first move, or true when the net distance is zero.
     */
    @Override
    public boolean actionEventMoveX(MotionEvent ev, int dx) {
        // Every move is fed to the pager's velocity tracker, which actionEventUp reads on release.
        _pagerLayout.buildVelocityTracker(ev);

        // Captures the first nonzero dx; zero moves at the start leave it at zero until a real
        // move arrives.
        if (_initX == 0)
            _initX = dx;

        if (dx != 0)
            mTouchState = TOUCH_STATE_SCROLLING;

        boolean slide = true;

        int scrollDistance = Math.abs(_scrollDistanceX);
        int abDx = Math.abs(dx);
        int initX = Math.abs(_initX);
        // Amount the pager is scrolled by for this event
        int step = dx;

        // Keep a track of the total scrolling since the gesture began :
        if ((_scrollDistanceX <= 0 && dx <= 0) || (_scrollDistanceX >= 0 && dx >= 0)) {
            // Same sign, or either value zero: the move simply adds, e.g. -40 then -25 gives -65.
            _scrollDistanceX += dx;
        } else {
            // Opposite sign and the move is at least as large as the net distance: step is cut to
            // the remaining distance with dx's sign, so the net lands exactly on zero, e.g. net
            // -30 and dx +50 give step +30 and net 0.
            if (scrollDistance <= abDx) {
                step = scrollDistance * (dx / abDx);
                _scrollDistanceX += step;
            } else {
                // Move smaller than the net distance: the magnitude shrinks by |dx| and keeps its
                // sign, e.g. net -30 and dx +10 give -20, while step stays +10.
                if (_scrollDistanceX != 0)
                    _scrollDistanceX = (scrollDistance - abDx) * (_scrollDistanceX / scrollDistance);
            }
        }
        
        // Scroll the pager while the user is scrolling
        if (mTouchState == TOUCH_STATE_SCROLLING) {
            // Keep a track of the current scrollX :
            int scrollX = _pagerLayout.getScrollX();

            // Index of the neighbouring screen this drag leads toward, or -1 when there is no such
            // screen.
            int scroolDist = -1;
            int currentScreen = _pagerLayout.getCurrentScreen();
            if (!_pagerLayout.isInversedReading()) {
                // Normal Reading Horizontal
                if (_scrollDistanceX < 0) {
                    // Negative net distance leads back a screen and positive leads forward, as
                    // long as that screen exists.
                    if (currentScreen > 0)
                        scroolDist = currentScreen - 1;
                } else if (_scrollDistanceX > 0) {
                    if (currentScreen < _pagerLayout.getChildCount() - 1)
                        scroolDist = currentScreen + 1;  
                }

                // Only a valid neighbour is passed to the pager as its temporary next screen; at
                // either end nothing is set.
                if (scroolDist >= 0)
                    _pagerLayout.setTmpNextScreen(scroolDist);
                
                if (step < 0) {
                    // Scrolling back is clamped so scrollX never goes below 0, e.g. scrollX 20 and
                    // step -50 scroll by -20.
                    if (scrollX > 0) {
                        _pagerLayout.scrollBy(Math.max(-scrollX, step), 0);
                    }
                } else if (step > 0) {
                    // Room left before the right edge of the last child reaches the pager's right
                    // edge; the forward step is clamped to it.
                    final int availableToScroll = _pagerLayout.getChildAt(_pagerLayout.getChildCount() - 1).getRight() - scrollX - _pagerLayout.getWidth();
                    if (availableToScroll > 0) {
                        _pagerLayout.scrollBy(Math.min(availableToScroll, step), 0);
                    }
                }
            } else {
                // Inverse Reading Horizontal
                if (_scrollDistanceX > 0) {
                    // Inverse reading swaps the signs: positive net distance leads back, negative
                    // leads forward.
                    if (currentScreen > 0)
                        scroolDist = currentScreen - 1;
                } else if (_scrollDistanceX < 0) {
                    if (currentScreen < _pagerLayout.getChildCount() - 1)
                        scroolDist = currentScreen + 1;  
                }
                
                if (scroolDist >= 0)
                    _pagerLayout.setTmpNextScreen(scroolDist);
              
                if (step >= 0) {
                    // A positive step only scrolls while scrollX is negative and stops at 0, e.g.
                    // scrollX -15 and step 40 scroll by 15.
                    if (step > 0 && scrollX < 0) {
                        _pagerLayout.scrollBy(Math.min(-scrollX, step), 0);
                    }
                } else if (step < 0) {
                    // Negative room down to the left edge of the last child; a negative step is
                    // clamped so scrollX never passes that edge.
                    final int availableToScroll = _pagerLayout.getChildAt(_pagerLayout.getChildCount() - 1).getLeft() - scrollX;
                    if (availableToScroll < 0) {
                        _pagerLayout.scrollBy(Math.max(availableToScroll, step), 0);
                    }
                }
            }
        }

        // ( Avoid Divide by zero ! ) And Do we keep the same slide side than the gesture started
        // or not ?
        int totalDistance = Math.abs(_scrollDistanceX);
        if (totalDistance == 0) {
            slide = true;
        } else {
            // Both divisions give +1 or -1, so slide is true while the net distance points the
            // same way as the first move.
            slide = _initX / initX == _scrollDistanceX / totalDistance;
        }

        // Skip events that carry no movement
        if (abDx != 0) {
            // Block the next fling when this event goes the other way than the first event of the gesture
            _needBlockNextFling = _initX / initX == dx / abDx ? false : true;
        }

        return slide;
    }

    /**
     * Vertical counterpart of actionEventMoveX, with dy, scrollY, the pager height and the last
     * child's bottom and top edges in place of their horizontal equivalents.
     */
    @Override
    public boolean actionEventMoveY(MotionEvent ev, int dy) {

        _pagerLayout.buildVelocityTracker(ev);

        if (dy != 0)
            mTouchState = TOUCH_STATE_SCROLLING;

        // First nonzero dy of the gesture, used only for its sign.
        if (_initY == 0)
            _initY = dy;

        if (dy != 0)
            mTouchState = TOUCH_STATE_SCROLLING;

        boolean slide = true;

        int scrollDistance = Math.abs(_scrollDistanceY);
        int abDy = Math.abs(dy);
        int initY = Math.abs(_initY);
        // Amount the pager is scrolled by for this event
        int step = dy;

        // Keep a track of the total scrolling since the gesture began :
        if ((_scrollDistanceY <= 0 && dy <= 0) || (_scrollDistanceY >= 0 && dy >= 0)) {
            _scrollDistanceY += dy;
        } else {
            // A reversal at least as large as the net distance stops the net at zero, with the
            // step cut to match; a smaller reversal just shrinks the magnitude.
            if (scrollDistance <= abDy) {
                step = scrollDistance * (dy / abDy);
                _scrollDistanceY += step;
            } else {
                if (_scrollDistanceY != 0)
                    _scrollDistanceY = (scrollDistance - abDy) * (_scrollDistanceY / scrollDistance);
            }
        }
        
        // Scroll the pager while the user is scrolling
        if (mTouchState == TOUCH_STATE_SCROLLING) {
            // Keep a track of the current scrollY :
            int scrollY = _pagerLayout.getScrollY();

            int scroolDist = -1;
            int currentScreen = _pagerLayout.getCurrentScreen();
            if (!_pagerLayout.isInversedReading()) {
                // Normal Reading Vertical
                if (_scrollDistanceY < 0) {
                    if (currentScreen > 0)
                        scroolDist = currentScreen - 1;
                } else if (_scrollDistanceY > 0) {
                    if (currentScreen < _pagerLayout.getChildCount() - 1)
                        scroolDist = currentScreen + 1;  
                }
                
                if (scroolDist >= 0)
                    _pagerLayout.setTmpNextScreen(scroolDist);
                
                // In normal reading, scrolling up is clamped at scrollY 0 and scrolling down at
                // the bottom edge of the last child.
                if (step < 0) {
                    if (scrollY > 0) {
                        _pagerLayout.scrollBy(0, Math.max(-scrollY, step));
                    }
                } else if (step > 0) {
                    final int availableToScroll = _pagerLayout.getChildAt(_pagerLayout.getChildCount() - 1).getBottom() - scrollY - _pagerLayout.getHeight();
                    if (availableToScroll > 0) {
                        _pagerLayout.scrollBy(0, Math.min(availableToScroll, step));
                    }
                }
            } else {
                // Inverse Reading Vertical
                if (_scrollDistanceY > 0) {
                    if (currentScreen > 0)
                        scroolDist = currentScreen - 1;
                } else if (_scrollDistanceY < 0) {
                    if (currentScreen < _pagerLayout.getChildCount() - 1)
                        scroolDist = currentScreen + 1;  
                }
                
                if (scroolDist >= 0)
                    _pagerLayout.setTmpNextScreen(scroolDist);
              
                // In inverse reading the pager scrolls between the top edge of the last child and
                // scrollY 0.
                if (step >= 0) {
                    if (step > 0 && scrollY < 0) {
                        _pagerLayout.scrollBy(0, Math.min(-scrollY, step));
                    }
                } else if (step < 0) {
                    final int availableToScroll = _pagerLayout.getChildAt(_pagerLayout.getChildCount() - 1).getTop() - scrollY;
                    if (availableToScroll < 0) {
                        _pagerLayout.scrollBy(0, Math.max(availableToScroll, step));
                    }
                }
            }
        }

        // ( Avoid Divide by zero ! ) And Do we keep the same slide side than the gesture started
        // or not ?
        int totalDistance = Math.abs(_scrollDistanceY);
        if (totalDistance == 0) {
            slide = true;
        } else {
            // Both divisions give +1 or -1, so slide stays true while the net Y distance keeps the
            // first move's direction.
            slide = _initY / initY == _scrollDistanceY / totalDistance;
        }

        // Skip events that carry no movement
        if (abDy != 0) {
            // Block the next fling when this event goes the other way than the first event of the gesture
            _needBlockNextFling = _initY / initY == dy / abDy ? false : true;
        }
        return slide;
    }

    /**
     * On release after a drag, picks the target screen from the tracked velocity and the net
     * distance, snaps there, and always ends in REST.
     */
    @Override
    public void actionEventUp() {
        // Check if the user was scrolling or not
        if (mTouchState == TOUCH_STATE_SCROLLING) {
            _pagerLayout.onNewFlingStart();
            
            final VelocityTracker velocityTracker = _pagerLayout.getVelocityTracker();
            // Velocity in pixels per second (units of 1000 ms), capped at the pager's maximum
            // velocity; VELOCITY_VALUE is compared against these values.
            velocityTracker.computeCurrentVelocity(1000, _pagerLayout.getMaximumVelocity());
            
            final int velocityX = (int) velocityTracker.getXVelocity();
            final int velocityY = (int) velocityTracker.getYVelocity();
            
            final int currentScreen = _pagerLayout.getCurrentScreen();
            int whichScreen = currentScreen;
            // Half the pager width or height is how far a slow drag must travel to change screen.
            final int halfScreenSize = _pagerLayout.getWidth() / 2;
            final int verticalHalfScreenSize = _pagerLayout.getHeight() / 2;

            if (!_pagerLayout.isInversedReading()) {
                // Normal Reading Horizontal
                if (_pagerLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                    // Velocity is tested first, so a fast fling right goes back even if the drag
                    // went forward. Example: width 1080, net distance -600, velocity 0: 600 > 540
                    // picks the previous screen, or -1 on the first screen.
                    if (velocityX > VELOCITY_VALUE
                            || (_scrollDistanceX < 0 && Math.abs(_scrollDistanceX) > halfScreenSize)) {
                        // Current screen is greater than 0 -> go to previous screen
                        if (whichScreen > 0) {
                            whichScreen--;
                        } else
                            whichScreen = -1;
                    } else if (velocityX < -VELOCITY_VALUE || (_scrollDistanceX > 0 && _scrollDistanceX > halfScreenSize)) {
                        // If there are more screen to come -> go next screen
                        if (whichScreen < _pagerLayout.getChildCount() - 1) {
                            whichScreen++;
                        } else
                            whichScreen = -1;
                    } else {
                        // Neither fast enough nor past half a screen: -1 leaves the choice to the
                        // pager's own destination.
                        whichScreen = -1;
                    }
                } else {
                    // Vertical
                    if (velocityY > VELOCITY_VALUE
                            || (_scrollDistanceY < 0 && Math.abs(_scrollDistanceY) > verticalHalfScreenSize)) {
                        if (whichScreen > 0)
                            whichScreen--;
                        else
                            whichScreen = -1;
                    } else if (velocityY < -VELOCITY_VALUE || (_scrollDistanceY > 0 && _scrollDistanceY > verticalHalfScreenSize)) {
                        // If there are more screen to come -> go next screen
                        if (whichScreen < _pagerLayout.getChildCount() - 1) {
                            whichScreen++;
                        } else
                            whichScreen = -1;
                    } else {
                        whichScreen = -1;
                    }
                }
            } else {
                if (_pagerLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                    // Inverse reading swaps the velocity and distance signs used in the normal
                    // branch.
                    if (velocityX < -VELOCITY_VALUE
                            || (_scrollDistanceX > 0 && _scrollDistanceX > halfScreenSize)) {
                        if (whichScreen > 0)
                            whichScreen--;
                        else
                            whichScreen = -1;
                    } else if (velocityX > VELOCITY_VALUE || (_scrollDistanceX < 0 && Math.abs(_scrollDistanceX) > halfScreenSize)) {
                        if (whichScreen < _pagerLayout.getChildCount() - 1)
                            whichScreen++;
                        else
                            whichScreen = -1;
                    } else {
                        whichScreen = -1;
                    }
                } else {
                    // Vertical
                    if (velocityY < -VELOCITY_VALUE
                            || (_scrollDistanceY > 0 && _scrollDistanceY > verticalHalfScreenSize)) {

                        if (whichScreen > 0)
                            whichScreen--;
                        else
                            whichScreen = -1;
                    } else if (velocityY > VELOCITY_VALUE
                            || (_scrollDistanceY < 0 && Math.abs(_scrollDistanceY) > verticalHalfScreenSize)) {
                        if (whichScreen < _pagerLayout.getChildCount() - 1)
                            whichScreen++;
                        else
                            whichScreen = -1;
                    } else {
                        whichScreen = -1;
                    }
                }
            }
            
            // A fast fling along the pager's axis is cancelled, keeping the current screen, when
            // the last move went against the first one or no neighbour was chosen; the block flag
            // is consumed here.
            if (((_pagerLayout.getOrientation() == LinearLayout.HORIZONTAL && Math.abs(velocityX) > VELOCITY_VALUE) || (_pagerLayout
                    .getOrientation() == LinearLayout.VERTICAL && Math.abs(velocityY) > VELOCITY_VALUE))
                    && (_needBlockNextFling || whichScreen == -1)) {
                // The fling is blocked : stay on the current screen
                whichScreen = currentScreen;
                _needBlockNextFling = false;
            }
            
            // -1 hands the choice to onSnapToDestination; any other index snaps directly to that
            // screen.
            if (whichScreen != -1) {
                _pagerLayout.onSnapToScreen(this, whichScreen);
            } else {
                _pagerLayout.onSnapToDestination(this);
            }
            // The tracker is recycled after each drag release; the next gesture's moves feed it
            // again.
            _pagerLayout.recycleVelocityTracker();
        }
        // Reset even when no drag took place, so the next down starts from REST.
        mTouchState = TOUCH_STATE_REST;
    }

    @Override
    public AVEDocument.NavigationModeType getSwitchPageEventType() {
        return AVEDocument.NavigationModeType.SCROLL;
    }
    
    @Override
    public ViewGroup getNewLayout() {
        // No wrapper layout: the pager itself is the view to show.
        return _pagerLayout;
    }

    /**
     * Each gesture check starts the distance tracking from zero, then leaves the decision to the
     * base class.
     */
    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction) {
        _scrollDistanceX = 0;
        _initX = 0;
        _scrollDistanceY = 0;
        _initY = 0;
        _needBlockNextFling = false;
        return super.isHandledScroll(gestureType, direction);
    }
}
