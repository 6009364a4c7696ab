package com.ralvavan.dp.reader.engine;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.model.Constants;

/**
 * A view that takes part in the gestures the EventWellLayout dispatches: each gesture is offered
 * to the queued wells in order until one handles it.
 */
public interface ITouchEventWell {

    enum GestureType {
        OnDown, SingleTapUp, SingleTapUpConfirmed, DoubleTap, LongPress, ScrollHorizontal, ScrollVertical, Scale, Fling, TouchUp
    }

    enum GestureDirection {
        None, Left, Right, Top, Bottom
    }

    enum GestureReturn {
        Handled, NotHandled, DispatchNotHandled
    }

    boolean beginGesture(GestureType gestureType, GestureDirection gestureDirection, Constants.Point point);

    boolean endGesture(GestureType gestureType, GestureDirection gestureDirection);

    boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    boolean isContainsGesture(Constants.Point point);

    boolean isHandledScroll(GestureType gestureType, GestureDirection gestureDirection);

    GestureReturn scale(float scaleFactor, float focusX, float focusY);

    GestureReturn scrollHorizontal(MotionEvent e, float distanceX);

    GestureReturn scrollVertical(MotionEvent e, float distanceY);
}
