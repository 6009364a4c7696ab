/*
 * Receives gestures a LayoutContainer catches: begin and end with type and direction (begin also
 * gets the point), per-axis page scrolls, a scroll-finished signal, flings and comics annotation
 * selections.
 */
package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.glasspane.ComicsAnnotationData;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Told of the gestures a {@link LayoutContainer} catches.
 */
public interface OnCatchEventWellListener {
    void onCatchBeginGesture(LayoutContainer container, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point);

    void onCatchEndGesture(LayoutContainer container, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection);

    /**
     * The two scroll callbacks and onPageFlinged return a boolean; SimpleOnCatchEventWellListener
     * returns false for each.
     */
    boolean onCatchHorizontalPageScrolled(LayoutContainer container, float distance);

    boolean onCatchVerticalPageScrolled(LayoutContainer container, float distance);

    void onCatchHorizontalScrollFinished();

    boolean onPageFlinged(float velocityX, float velocityY);

    void onComicsAnnotationSelected(ComicsAnnotationData comicsAnnotationData);
}
