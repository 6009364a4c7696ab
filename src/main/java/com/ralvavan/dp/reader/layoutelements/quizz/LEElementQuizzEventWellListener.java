/*
 * Touch handler for a quiz element. The base class still decides whether the element takes a
 * gesture, accepted single taps are forwarded to the element, and every scroll gesture is
 * declined.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Tells a quiz element it was tapped, so its field takes the focus.
 */
public class LEElementQuizzEventWellListener extends LayoutElementEventWellListener<LEElementQuizz> {

    public LEElementQuizzEventWellListener(LEElementQuizz layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point screenPoint) {
        boolean output = super.beginGesture(type, direction, screenPoint);
        // Only a tap the base class accepted notifies the element. Every other gesture, and any
        // refused tap, returns the base result unchanged.
        if (output && type == ITouchEventWell.GestureType.SingleTapUp) {
            getLayoutElement().onLayoutElementClick();
        }
        return output;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return false;
    }
}
