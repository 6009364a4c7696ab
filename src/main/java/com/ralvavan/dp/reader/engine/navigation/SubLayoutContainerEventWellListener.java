/*
 * Gesture listener for a nested container. It declines double taps and confirmed single taps so
 * the parent handles them, and stops any running fling before a scroll. For a finished horizontal
 * scroll with a direction, or any vertical scroll, it reports success only when the container says
 * it handled that direction.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;

public class SubLayoutContainerEventWellListener extends LayoutContainerEventWellListener
{

	public SubLayoutContainerEventWellListener(LayoutContainer layoutContainer)
	{
		super(layoutContainer);
	}

	/**
	 * Double taps and confirmed single taps are managed by the parent.
	 */
	private boolean isGestureManagedByParent(ITouchEventWell.GestureType gestureType)
	{
		// Only these two gesture types go to the parent; every other type reaches the base
		// listener.
		if (gestureType == ITouchEventWell.GestureType.DoubleTap || gestureType == ITouchEventWell.GestureType.SingleTapUpConfirmed)
		{
			return true;
		}

		return false;
	}

	@Override
	public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent e, float distance)
	{
		// The fling is stopped first so the scroll starts from where the content stands.
		_layoutContainer.getAnimationsManager().stopAnimationFling();

		return super.scrollHorizontal(e, distance);
	}

	@Override
	public ITouchEventWell.GestureReturn scrollVertical(MotionEvent e, float distance)
	{
		_layoutContainer.getAnimationsManager().stopAnimationFling();

		return super.scrollVertical(e, distance);
	}

	/**
	 * The LayoutContainer on which the EventWell is associated is not managing the gesture : beginGesture() returns
	 * false.
	 * 
	 * @see com.ralvavan.dp.reader.engine.navigation.LayoutContainerEventWellListener#beginGesture(ITouchEventWell.GestureType,
	 *      ITouchEventWell.GestureDirection, com.ralvavan.dp.reader.model.Constants.Point)
	 */
	@Override
	public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point startingPoint)
	{
		// If the gestureType is managed by the parent : return false
		if (isGestureManagedByParent(gestureType))
		{
			// Declining at the start leaves the gesture to the parent handler.
			return false;
		}

		return super.beginGesture(gestureType, gestureDirection, startingPoint);
	}
	
	@Override
	public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection)
	{
		boolean endGesture = super.endGesture(gestureType, gestureDirection);

		if (endGesture)
		{
			// When the base listener ended the gesture, a horizontal scroll with a direction or
			// any vertical scroll takes its result from isHandledScroll, so a true here can become
			// false.
			if (((gestureDirection != ITouchEventWell.GestureDirection.None) && (gestureType == ITouchEventWell.GestureType.ScrollHorizontal))
					|| (gestureType == ITouchEventWell.GestureType.ScrollVertical))
			{
				return _layoutContainer.isHandledScroll(gestureDirection);
			}
		}

		return endGesture;
	}

}
