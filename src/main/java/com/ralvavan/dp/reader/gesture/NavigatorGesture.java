package com.ralvavan.dp.reader.gesture;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.OnCatchEventWellListener;
import com.ralvavan.dp.reader.glasspane.ComicsAnnotationData;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Definition of the {@link EventWellLayout.GlobalGestureListener}
 * which simulate a gesture detector to the navigator.
 * <p>It calls the onGestureHandled with catched gesture value.</p>
 */
public class NavigatorGesture implements OnCatchEventWellListener, EventWellLayout.GlobalGestureListener {

    /**
     * Context, not used.
     */
    private Context _context;

    /**
     * Gesture listener receiving the simulated events.
     */
    private GestureDetector.SimpleOnGestureListener _gestureListener;

    /**
     * Default constructor.
     */
    public NavigatorGesture(@NonNull GestureDetector.SimpleOnGestureListener gestureListener) {
        // The listener is marked @NonNull because onGestureHandled calls it without a null check.
        _gestureListener = gestureListener;
    }

    /*
     * ===========================================
     * Catch gesture callback methods
     * ===========================================
     */

    /**
     * Default implementation do nothing.
     *
     * @param beginContainer   Container involved.
     * @param gestureCaught    Gesture detected.
     * @param gestureDirection Gesture direction detected if scroll or fling.
     * @param locationOnScreen Gesture motion detected.
     */
    @Override
    public void onCatchBeginGesture(LayoutContainer beginContainer, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection, Constants.Point locationOnScreen) {

    }

    /**
     * Default implementation do nothing.
     *
     * @param endContainer     Container which has invalidated next/previous container.
     * @param gestureCaught    Gesture caught which triggered the end container.
     * @param gestureDirection Gesture direction caught which triggered the end container.
     */
    @Override
    public void onCatchEndGesture(LayoutContainer endContainer, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection) {

    }

    /**
     * Default implementation do nothing.
     *
     * @param beginContainer Container involved.
     * @param distance       Distance of scroll.
     */
    @Override
    public boolean onCatchHorizontalPageScrolled(LayoutContainer beginContainer, float distance) {
        // Always false: this listener never reports a horizontal page scroll as handled.
        return false;
    }

    /**
     * Default implementation do nothing.
     */
    @Override
    public void onCatchHorizontalScrollFinished() {

    }

    /**
     * Default implementation do nothing.
     *
     * @param beginContainer Container involved.
     * @param distance       Distance of scroll.
     */
    @Override
    public boolean onCatchVerticalPageScrolled(LayoutContainer beginContainer, float distance) {
        // Always false: this listener never reports a vertical page scroll as handled.
        return false;
    }


    /**
     * {@inheritDoc}
     *
     * @param caller            Origin caller.
     * @param gestureCaught     Gesture detected.
     * @param gestureDirection  Direction detected if any.
     * @param locationOnScreen  Point of tap.
     */
    @Override
    public void onGestureHandled(ITouchEventWell caller, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection, Constants.Point locationOnScreen) {
        // Each event-well gesture becomes a synthetic MotionEvent at the gesture location, with
        // the current uptime as down time and event time, and goes to a SimpleOnGestureListener
        // callback. The callbacks' return values are ignored, and gesture types not listed here
        // are not forwarded.
        if (gestureCaught.equals(ITouchEventWell.GestureType.SingleTapUpConfirmed)) {
            _gestureListener.onSingleTapConfirmed(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) locationOnScreen.x, (float) locationOnScreen.y, 0));
        } else if (gestureCaught.equals(ITouchEventWell.GestureType.SingleTapUp)) {
            // A plain single tap is delivered as onSingleTapConfirmed too, so the listener gets
            // the same callback for both tap kinds.
            _gestureListener.onSingleTapConfirmed(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) locationOnScreen.x, (float) locationOnScreen.y, 0));
        } else if (gestureCaught.equals(ITouchEventWell.GestureType.DoubleTap)) {
            _gestureListener.onDoubleTap(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) locationOnScreen.x, (float) locationOnScreen.y, 0));
        } else if (gestureCaught.equals(ITouchEventWell.GestureType.LongPress)) {
            _gestureListener.onLongPress(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, (float) locationOnScreen.x, (float) locationOnScreen.y, 0));
        }
    }

    @Override
    public void onGestureEnded(ITouchEventWell caller, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection) {

    }

    /**
     * Annotation selection needs no handling for the navigator.
     */
    @Override
    public void onComicsAnnotationSelected(ComicsAnnotationData comicsAnnotationData) {

    }

    /**
     * Always false: flings are never consumed here.
     */
    @Override
    public boolean onPageFlinged(float xVelocity, float yVelocity) {
        return false;
    }


}
