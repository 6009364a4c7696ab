/*
 * Default gesture handler bound to one layout element. fling, the scroll methods, scale and
 * endGesture all decline the gesture. beginGesture hit-tests the touch point. On a hit it runs the
 * element's tap actions for a single tap, and the first time it also sends event code 1052 with
 * the element's description through EventBusUtils. Subclasses override the declining methods to
 * handle gestures themselves.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;

public abstract class LayoutElementEventWellListener<T extends LayoutElement<?>> implements ITouchEventWell {

    protected T _layoutElement;

    /**
     * if the event is not already dispatched set this boolean to false : Default value is true
     */
    protected boolean _notAlreadyDispatched = true;

    public LayoutElementEventWellListener(T layoutElement) {
        _layoutElement = layoutElement;
    }

    @Override
    public boolean isContainsGesture(Constants.Point screenPoint) {
        // A hit needs all of these: an element, a touch point inside its on-screen rectangle, user
        // interaction enabled in its description, the view and its ancestors visible (isShown),
        // and gestures not blocked. The null check comes first so the later calls are safe.
        return _layoutElement != null && _layoutElement.getRectInScreenPhone().contains(screenPoint) && getLayoutElement().getLayoutElementDescription().isUserInteractionEnable()
                && getLayoutElement().isShown() && !getLayoutElement().isBlockGesture();
    }

    @Override
    public boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent e2, float distanceX) {
        return ITouchEventWell.GestureReturn.NotHandled;
    }

    @Override
    public ITouchEventWell.GestureReturn scrollVertical(MotionEvent e2, float distanceY) {
        return ITouchEventWell.GestureReturn.NotHandled;
    }

    @Override
    public ITouchEventWell.GestureReturn scale(float scaleFactor, float focusX, float focusY) {
        return ITouchEventWell.GestureReturn.NotHandled;
    }

    @Override
    public boolean endGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
        return false;
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point screenPoint) {
        boolean output = isContainsGesture(screenPoint);
        if (output) {
            // Tap actions run only on SingleTapUp, only while the remaining run count is above 0,
            // and only if there is at least one action; onTapActionExecuted is then called to
            // record the run.
            if (type.equals(ITouchEventWell.GestureType.SingleTapUp)
                    && _layoutElement.getNumberOfTimesOnTapActionsShouldBeExecuted() > 0
                    && !_layoutElement.getOnTapActions().isEmpty()) {
                _layoutElement.performOnAveActions(_layoutElement.getOnTapActions());
                _layoutElement.onTapActionExecuted();
            }

            // Sent at most once per listener, and only when the element's context is an
            // AVEReaderContext; with any other context the flag stays true and each later hit
            // tries again.
            if (_notAlreadyDispatched && _layoutElement.getContext() instanceof AVEReaderContext) {
                EventBusUtils.dispatchLEEvent((AVEReaderContext) _layoutElement.getContext(), 1052, _layoutElement.getLayoutElementDescription());
                // setLayoutElement does not reset this flag, so a listener moved to another
                // element will not send the event again.
                _notAlreadyDispatched = false;
            }

        }
        // The result is the hit test alone, whether or not any tap actions ran.
        return output;
    }

    public void setLayoutElement(T element) {
        _layoutElement = element;
    }

    public T getLayoutElement() {
        return _layoutElement;
    }

    @Override
    public String toString() {
        // Needs a non-null element, since it reads the description ID.
        return "(" + this.getClass() + ", LEid: " + getLayoutElement().getLayoutElementDescription().getID() + ")";
    }
}
