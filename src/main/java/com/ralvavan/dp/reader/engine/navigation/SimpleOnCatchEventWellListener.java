/*
 * Each void callback here has an empty body and each boolean callback returns false, so a subclass
 * that overrides nothing answers false to every page scroll and fling.
 */
package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.glasspane.ComicsAnnotationData;
import com.ralvavan.dp.reader.model.Constants;

/**
 * An {@link OnCatchEventWellListener} that ignores every event; subclasses override the ones they
 * need.
 */
public class SimpleOnCatchEventWellListener implements OnCatchEventWellListener {
    @Override
    public void onCatchBeginGesture(LayoutContainer container, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
    }

    @Override
    public void onCatchEndGesture(LayoutContainer container, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
    }

    /**
     * Horizontal scroll answers false, the same as the vertical scroll and fling callbacks below.
     */
    @Override
    public boolean onCatchHorizontalPageScrolled(LayoutContainer container, float distance) {
        return false;
    }

    @Override
    public boolean onCatchVerticalPageScrolled(LayoutContainer container, float distance) {
        return false;
    }

    /**
     * The end of a horizontal scroll is ignored; override it when a subclass tracks scroll state
     * from the scroll callbacks.
     */
    @Override
    public void onCatchHorizontalScrollFinished() {
    }

    /**
     * Velocities are ignored and false returned; override to answer true for a fling.
     */
    @Override
    public boolean onPageFlinged(float velocityX, float velocityY) {
        return false;
    }

    /**
     * Annotation selections are dropped unless a subclass overrides this.
     */
    @Override
    public void onComicsAnnotationSelected(ComicsAnnotationData comicsAnnotationData) {
    }
}
