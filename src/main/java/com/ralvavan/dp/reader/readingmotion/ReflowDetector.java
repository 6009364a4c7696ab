/*
 * Gates reflow notifications on two independent settings, an activation flag and one registered
 * listener. detectReadingMotion forwards a touch on a reading motion to performDetectReflow only
 * while the flag is on. performDetectReflow hands the container, motion, point and gesture type to
 * the listener if one is set. A notification goes out only when both settings are in place.
 */
package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;

import java.util.List;

public class ReflowDetector {

    /**
     * Defaults to false, so detectReadingMotion does nothing until
     * setReflowDetectorActivation(true) is called.
     */
    private boolean _isReflowDetectorActivated;
    private OnReflowDetectorListener _onReflowDetectorListener;
    private List<Constants.Rect> _relativeHighlightRects;

    public void detectReadingMotion(LayoutContainer layoutContainer, ReadingMotion readingMotion, Constants.Point point,
                                    ITouchEventWell.GestureType longPress) {

        if (_isReflowDetectorActivated) {
            performDetectReflow(layoutContainer, readingMotion, point, longPress);
        }

    }

    public OnReflowDetectorListener getOnReflowDetectorListener() {
        return _onReflowDetectorListener;
    }

    public List<Constants.Rect> getRelativeHighlightRects() {
        return _relativeHighlightRects;
    }

    /**
     * A direct call skips the activation check and notifies whenever a listener is set. With no
     * listener it does nothing.
     */
    public void performDetectReflow(LayoutContainer layoutContainer, ReadingMotion readingMotion, Constants.Point pointTouch,
                                    ITouchEventWell.GestureType type) {
        if (_onReflowDetectorListener != null) {
            _onReflowDetectorListener.onReflowDetected(layoutContainer, readingMotion, pointTouch, type);
        }
    }

    public void removeOnReflowListener() {
        _onReflowDetectorListener = null;
    }

    public void setOnReflowDetectorListener(OnReflowDetectorListener onReflowDetectorListener) {
        this._onReflowDetectorListener = onReflowDetectorListener;
    }

    public void setReflowDetectorActivation(boolean activated) {
        _isReflowDetectorActivated = activated;
    }

}
