/*
 * Turns engine gestures into behaviour of an LEAnimatedImage. beginGesture runs only when the base
 * listener accepts the gesture. A confirmed tap plays one loop and fires the click actions. A
 * scroll along the image's configured axis, or any down, feeds a simulated ACTION_DOWN to the
 * image's onDown, unless the image is already at the end frame the scroll moves toward. Step
 * scrolls along the matching axis go to onScroll, and flings pass only their velocities. Gesture
 * end, scale and isHandledScroll always report not handled.
 */
package com.ralvavan.dp.reader.layoutelements.animatedimage;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureDirection;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureReturn;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureType;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription.TriggerType;

import java.util.List;

public class LEAnimatedImageEventWellListener extends LayoutElementEventWellListener<LEAnimatedImage>
{
    /**
     * 
     * @param le animated image to be managed by this listener
     */
    public LEAnimatedImageEventWellListener(LEAnimatedImage le)
    {
        super(le);
    }

    @Override
    public boolean beginGesture (GestureType gestureType, GestureDirection gestureDirection, Point point)
    {
        // If the base listener refuses the gesture, false is returned with no other effect.
        boolean canDoSomething = super.beginGesture(gestureType, gestureDirection, point);
        if (canDoSomething)
        {
            // From here the result depends only on what this element does with the gesture.
            canDoSomething = false;

            // A tap counts as consumed only when there are click actions. A tap sets no simulated
            // event, so this result is kept.
            if (gestureType == GestureType.SingleTapUpConfirmed)
            {
                // Play one loop on tap
                getLayoutElement().startALoop();

                List<AveActionDescription> listAveActions = getLayoutElement().getLayoutElementDescription().getAveActions(TriggerType.Click);
                for (AveActionDescription aveAction : listAveActions) 
                	getLayoutElement().performOnAveAction(aveAction);

                if (!listAveActions.isEmpty())
                	canDoSomething = true;
            }

            MotionEvent simulatedMotionEvent = null;
            // direction: 0 = horizontal, 1 = vertical, -7 = none
            if ((gestureType == GestureType.ScrollHorizontal && getLayoutElement().getLayoutElementDescription().getDirection() == 0) || (gestureType == GestureType.ScrollVertical && getLayoutElement().getLayoutElementDescription().getDirection() == 1))
            {
                // Edge guard. At the first image, a Right horizontal or Bottom vertical scroll is
                // refused; at the last image, Left or Top is refused. For example, a horizontal
                // image on frame 0 swiped Right gets no event, and false is returned.
                if (getLayoutElement().getLayoutElementDescription().getDirection() != -7
                        && ((gestureType == GestureType.ScrollHorizontal
                                && !(getLayoutElement().isAtFirstImage() && gestureDirection.equals(GestureDirection.Right))
                                && !(getLayoutElement().isAtLastImage() && gestureDirection.equals(GestureDirection.Left)))
                            || (gestureType == GestureType.ScrollVertical
                                && !(getLayoutElement().isAtFirstImage() && gestureDirection.equals(GestureDirection.Bottom))
                                && !(getLayoutElement().isAtLastImage() && gestureDirection.equals(GestureDirection.Top))))) 
                {
                    // Synthetic single-pointer down at the gesture point, with pressure and size
                    // 1. Its down time and event time are both now.
                    simulatedMotionEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, (float) point.x, (float) point.y, 1, 1, 0, 0, 0, 0, 0);
                }
            }
            else if (gestureType == GestureType.OnDown)
            {
                // A down is forwarded for either axis, but not when the direction is -7.
                if (getLayoutElement().getLayoutElementDescription().getDirection() != -7)
                {
                    simulatedMotionEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, (float) point.x, (float) point.y, 1, 1, 0, 0, 0, 0, 0);
                }
            }

            if (simulatedMotionEvent != null)
            {
                // The image's onDown now alone decides whether the gesture is consumed.
                canDoSomething = getLayoutElement().onDown(simulatedMotionEvent);
                // The event is not used after onDown, so it goes back to the MotionEvent pool.
                simulatedMotionEvent.recycle();
            }
        }
        return canDoSomething;
    }

    @Override
    public boolean endGesture(GestureType gestureType, GestureDirection gestureDirection)
	{
		return false;
	}

    @Override
    public GestureReturn scale(float originX, float originY, float scaleFactor)
    {
        return GestureReturn.NotHandled;
    }

    @Override
    public boolean isHandledScroll(GestureType gestureType,
            GestureDirection gestureDirection)
        {
        return false;
        }

    @Override
    public GestureReturn scrollHorizontal(MotionEvent e, float nbStepScroll)
        {
        GestureReturn canDoSomething = GestureReturn.NotHandled;
        if (getLayoutElement().getLayoutElementDescription().getDirection() == 0)
            {
            // Only horizontal images (direction 0) respond. The same event is passed as both start
            // and current event, and the step count as both distances.
            canDoSomething = (getLayoutElement().onScroll(e, e, nbStepScroll, nbStepScroll)) ? GestureReturn.Handled : GestureReturn.NotHandled;
            }
        return canDoSomething;
        }

    @Override
    public GestureReturn scrollVertical(MotionEvent e, float nbStepScroll)
        {
        GestureReturn canDoSomething = GestureReturn.NotHandled;
        if (getLayoutElement().getLayoutElementDescription().getDirection() == 1)
            {
            // Mirrors scrollHorizontal for vertical images (direction 1).
            canDoSomething = (getLayoutElement().onScroll(e, e, nbStepScroll, nbStepScroll)) ? GestureReturn.Handled : GestureReturn.NotHandled;
            }
        return canDoSomething;
        }

    @Override
    public boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
        // No motion events are passed on, only the fling velocities.
        return getLayoutElement().onFling(null, null, velocityX, velocityY);
        }

    }
