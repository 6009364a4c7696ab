/*
 * Decides which touch gestures on a comics image feed a running navigation, and turns flings into
 * previous or next steps. beginGesture filters gestures, the scroll methods time how long a drag
 * lasts, and fling drives the navigation manager of the parent container. All three read and
 * change the shared scroll timestamps and the _flingToManage flag. A scroll that lasts past the
 * delay stops the navigation and turns off fling handling until OnDown or endGesture restores it.
 * While a navigation or container animation runs, scrolls are swallowed and flings cause no page
 * change.
 */
package com.ralvavan.dp.reader.layoutelements.translation;

import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

public class LEImageComicsEventWellListener extends LayoutElementEventWellListener<LEImageComics>
{
    private static final int SWIPE_THRESHOLD = 50;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    /**
     * Milliseconds a scroll may go on after its first event and still be claimed as Handled; past
     * that, the navigation is stopped.
     */
    private static final int SWIPE_DELAY_FOR_SCROLLING = 300;

    /**
     * Time of the first horizontal scroll event of the current gesture, or null before one
     * arrives; cleared on an idle OnDown and in endGesture.
     */
    private Long _firstHorizontalScrollTime = null;
    private Long _firstVerticalScrollTime = null;
    /**
     * Cleared once a scroll outlasts SWIPE_DELAY_FOR_SCROLLING, so later scrolls and flings are no
     * longer claimed until the flag is set again.
     */
    private boolean _flingToManage = true;

    public LEImageComicsEventWellListener(LEImageComics layoutElement)
    {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType,
                                ITouchEventWell.GestureDirection gestureDirection, Constants.Point eventPoint)
    {
        boolean canHandleGesture = super.beginGesture(gestureType, gestureDirection, eventPoint);
        // A hidden or collapsed element never takes a gesture, whatever the superclass decided.
        canHandleGesture &= getLayoutElement().getVisibility() == View.GONE || getLayoutElement().getVisibility() == View.INVISIBLE ?
                false :
                true;
        // When no navigation animation and no container animation is running, the superclass
        // result is replaced, and only flings and still-allowed scrolls during a running
        // navigation are accepted. If an animation is running, the superclass answer is returned
        // unchanged.
        if (canHandleGesture && !getLayoutElement().getLayoutContainerParent().getNavigationManager().isAnimationRunning() &&
            !getLayoutElement().getLayoutContainerParent().getAnimationsManager().isRunning())
        {
            // Only gestures driving a running navigation are handled here
            canHandleGesture = false;
            if (gestureType == ITouchEventWell.GestureType.Fling && getLayoutElement().getLayoutContainerParent().getNavigationManager().isRunning())
            {
                canHandleGesture = true;
            }
            if(gestureType == ITouchEventWell.GestureType.ScrollHorizontal && getLayoutElement().getLayoutContainerParent().getNavigationManager().isRunning() && _flingToManage)
            {
                canHandleGesture = true;
            }
            if(gestureType == ITouchEventWell.GestureType.ScrollVertical && getLayoutElement().getLayoutContainerParent().getNavigationManager().isRunning() && _flingToManage)
            {
                canHandleGesture = true;
            }
            // OnDown starts a new touch, so the timers and fling flag are reset here, yet it is
            // still reported as not handled.
            if(gestureType == ITouchEventWell.GestureType.OnDown)
            {
                _firstHorizontalScrollTime = null;
                _firstVerticalScrollTime = null;
                _flingToManage = true;
            }
        }
        return canHandleGesture;
    }

    @Override
    public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection)
    {
        // Resetting at every gesture end keeps a stale start time from making the next gesture's
        // first scroll look long.
        _firstHorizontalScrollTime = null;
        _firstVerticalScrollTime = null;
        _flingToManage = true;
        return false;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType,
                                   ITouchEventWell.GestureDirection gestureDirection)
    {
        // Scrolls are never claimed here; scrollHorizontal and scrollVertical decide on each
        // event.
        return false;
    }

    @Override
    public boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        boolean flinged = false;


        // The fling counts as consumed whenever a navigation runs and fling handling is still on,
        // even if an animation blocks the page change below.
        if(getLayoutElement().getLayoutContainerParent().getNavigationManager().isRunning() && _flingToManage) {
           flinged = true;
        // Do not fling if a navigation/animation is already running
           if (!getLayoutElement().getLayoutContainerParent().getNavigationManager().isAnimationRunning() &&
               !getLayoutElement().getLayoutContainerParent().getAnimationsManager().isRunning())
           {
               // The axis is picked by the larger displacement between the start and end events.
               // Example: from (100,200) to (300,230) gives dx=200 and dy=30, so the fling is
               // horizontal, and dx>0 goes to previous. Vertically, a downward fling (dy>0) goes
               // to next.
               float diffMovementFlingX = e2.getX() - e1.getX();
               float diffMovementFlingY = e2.getY() - e1.getY();

               // Determine if it's a fling in x or y
               if (Math.abs(diffMovementFlingX) > Math.abs(diffMovementFlingY))
               {
                   // Fling in X
                   if (diffMovementFlingX > 0)
                   {
                       // Go to previous
                       getLayoutElement().getLayoutContainerParent().getNavigationManager().toPrevious(this);
                   } else
                   {
                       // Go to next
                       getLayoutElement().getLayoutContainerParent().getNavigationManager().toNext(this);
                   }
               } else
               {
                   // Fling in Y
                   if (diffMovementFlingY > 0)
                   {
                       // Go to next
                       getLayoutElement().getLayoutContainerParent().getNavigationManager().toNext(this);
                   } else
                   {
                       // Go to previous
                       getLayoutElement().getLayoutContainerParent().getNavigationManager().toPrevious(this);
                   }
               }
           }

        }

        return flinged;
    }

    @Override
    public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent e2, float distanceX)
    {
        ITouchEventWell.GestureReturn scrollMode = ITouchEventWell.GestureReturn.DispatchNotHandled;

        if (!getLayoutElement().getLayoutContainerParent().getNavigationManager().isAnimationRunning() &&
                !getLayoutElement().getLayoutContainerParent().getAnimationsManager().isRunning())
        {
            // The first scroll event only records the time and lets the event dispatch on. Later
            // events within the delay are consumed; after it, fling handling is switched off and
            // the navigation is stopped. Example: with a first event at 1000 ms, an event at 1250
            // ms is Handled and one at 1301 ms stops the navigation.
            if (_firstHorizontalScrollTime == null)
            {
                _firstHorizontalScrollTime = System.currentTimeMillis();
            }
            else
            {
                if (System.currentTimeMillis() <= _firstHorizontalScrollTime + SWIPE_DELAY_FOR_SCROLLING)
                {
                    scrollMode = ITouchEventWell.GestureReturn.Handled;
                }
                else
                {
                    _flingToManage = false;
                    getLayoutElement().getLayoutContainerParent().getNavigationManager().stop(false);
                }
            }
        } else
        {
            // During an animation every scroll is consumed, so it cannot disturb the animation.
            scrollMode = ITouchEventWell.GestureReturn.Handled;
        }

        return scrollMode;
    }

    @Override
    public ITouchEventWell.GestureReturn scrollVertical(MotionEvent e2, float distanceY)
    {
        ITouchEventWell.GestureReturn scrollMode = ITouchEventWell.GestureReturn.DispatchNotHandled;

        // Same timing rule as scrollHorizontal, with its own timestamp so each axis is timed on
        // its own.
        if (!getLayoutElement().getLayoutContainerParent().getNavigationManager().isAnimationRunning() &&
                !getLayoutElement().getLayoutContainerParent().getAnimationsManager().isRunning())
        {
            if (_firstVerticalScrollTime == null)
            {
                _firstVerticalScrollTime = System.currentTimeMillis();
            }
            else
            {
                if (System.currentTimeMillis() <= _firstVerticalScrollTime + SWIPE_DELAY_FOR_SCROLLING)
                {
                    scrollMode = ITouchEventWell.GestureReturn.Handled;
                }
                else
                {
                    _flingToManage = false;
                    getLayoutElement().getLayoutContainerParent().getNavigationManager().stop(false);
                }
            }
        } else
        {
            scrollMode = ITouchEventWell.GestureReturn.Handled;
        }

        return scrollMode;
    }
}
