package com.ralvavan.dp.reader.gesture;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.SimpleOnCatchEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

/**
 * This gesture detector is used to catch 'end scroll' event and handle
 * the transition towards the next/previous reader view.
 */
public class EndScrollReaderViewGesture extends SimpleOnCatchEventWellListener implements EventWellLayout.GlobalGestureListener {

    /**
     * Reader view receiving the scroll and fling events.
     */
    protected ReaderView _readerView;

    /**
     * Default constructor.
     * @param readerView A valid ReaderView to pass through {@link EndScrollReaderViewGesture#onPageFlinged}
     */
    public EndScrollReaderViewGesture(ReaderView readerView) {
        // Every callback dereferences the reader view without a null check, so it must be non-null
        // for the whole life of this listener.
        _readerView = readerView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCatchHorizontalPageScrolled(final LayoutContainer begin, final float distance) {
        return _readerView.onHorizontalPageScrolled(begin, distance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCatchVerticalPageScrolled(final LayoutContainer begin, final float distance) {
        return _readerView.onVerticalPageScrolled(begin, distance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCatchHorizontalScrollFinished() {
        _readerView.onHorizontalScrollFinished();
    }

    /**
     * Flings go to the reader view as screen flings, and its boolean result is passed back
     * unchanged.
     */
    @Override
    public boolean onPageFlinged(float velocityX, float velocityY) {
        return _readerView.onScreenFlinged(velocityX, velocityY);
    }

    /**
     * Per-gesture notifications are ignored. Transitions here are driven only by the page-scroll,
     * scroll-finished and fling callbacks.
     */
    @Override
    public void onGestureHandled(ITouchEventWell caller, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection, Constants.Point locationOnScreen) {

    }

    @Override
    public void onGestureEnded(ITouchEventWell caller, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection) {

    }
}
