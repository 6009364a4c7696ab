package com.ralvavan.dp.reader.gesture;

import android.view.GestureDetector;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.SimpleOnCatchEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Base of the gestures that show and hide the reader's bars: they hear the gestures the
 * containers catch and those the event well handles, and hand single taps to an optional
 * listener.
 */
public abstract class BarGesture extends SimpleOnCatchEventWellListener implements EventWellLayout.GlobalGestureListener {

    /**
     * Told of single taps; can be null.
     */
    protected GestureDetector.OnGestureListener _gestureListener;

    public BarGesture(GestureDetector.OnGestureListener gestureListener) {
        _gestureListener = gestureListener;
    }

    /**
     * Decides whether a tap at a point of a container shows or hides the bars.
     */
    public interface ShouldToggleVisibilityListener {
        boolean shouldToggleVisibility(LayoutContainer container, Constants.Point locationOnScreen);
    }
}
