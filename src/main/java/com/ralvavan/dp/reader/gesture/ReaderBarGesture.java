package com.ralvavan.dp.reader.gesture;

import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderBarManager;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Global gesture listener handling the reader bar.
 * This instance will call onXXX methods from the {@link GestureDetector.OnGestureListener} defined as
 * catch gesture callback, so you can do additional actions for a more complete behavior.
 */
public class ReaderBarGesture extends BarGesture {


    /**
     * Reader activity used to read the document settings.
     */
    private ReaderActivity _readerActivity;
    /**
     * ReaderBar to delegate control bar actions.
     */
    private ReaderBarManager _readerBarManager;

    /**
     * Gesture listener notified on single tap up. Can be null.
     */
    private GestureDetector.OnGestureListener _gestureListener;

    /**
     * Reading mode of the document
     */
    private int _readingMode;
    /**
     * Current listener when single tap action is called. Can be null.
     */
    private ShouldToggleVisibilityListener _shouldToggleVisibilityListener;

    /**
     * Default constructor
     *
     * @param readerActivity                 Reader activity. Must not be null
     * @param readerBarManager               Reader bar manager to toggle the bars. Must not be null
     * @param onGestureListener              Optional custom gesture listener.
     * @param shouldToggleVisibilityListener Optional listener to handle it.
     */
    public ReaderBarGesture(ReaderActivity readerActivity, ReaderBarManager readerBarManager, GestureDetector.OnGestureListener onGestureListener
            , ShouldToggleVisibilityListener shouldToggleVisibilityListener) {
        super(onGestureListener);
        _readerActivity = readerActivity;
        _readerBarManager = readerBarManager;
        _gestureListener = onGestureListener;
        // The reading mode is copied once at construction from the document's reflow settings.
        _readingMode = readerActivity.getAveDocument().getReflowSettings().getReadingMode();
        _shouldToggleVisibilityListener = shouldToggleVisibilityListener;
    }

    /*
     * ===========================================
     * Catch gesture callback methods
     * ===========================================
     */

    /**
     * @param beginContainer Container involved
     * @param gestureCaught Gesture detected
     * @param gestureDirection Gesture direction detected if scroll or fling
     * @param locationOnScreen Gesture motion detected
     */
    @Override
    public void onCatchBeginGesture(LayoutContainer beginContainer, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection, Constants.Point locationOnScreen) {
        // Any exception from the container, its managers, the listeners or the bar manager is
        // logged and swallowed. The steps after the failing call are skipped.
        try {
            // Only a confirmed single tap is handled, and only while neither the navigation
            // manager nor the container's animations are running. A tap during an animation
            // neither toggles the bars nor hides the stack bar.
            if (gestureCaught.equals(ITouchEventWell.GestureType.SingleTapUpConfirmed) && //
                    !beginContainer.getNavigationManager().isAnimationRunning() && //
                    !beginContainer.getAnimationsManager().isRunning()) {

                // Invalidate the view to stop any scrolling that is remaining
                beginContainer.invalidate();

                // True if the custom gesture listener consumed the tap
                boolean isCanceled = false;

                // Make some checks before launching the gesture detection
                boolean shouldToggleVisibility = true;
                // A null listener means always toggle. If the listener returns false, the custom
                // tap callback and the bar toggle are skipped, but the stack bar is still hidden
                // below.
                if (_shouldToggleVisibilityListener != null && !_shouldToggleVisibilityListener.shouldToggleVisibility(beginContainer, locationOnScreen)) {
                    shouldToggleVisibility = false;
                }

                // Manage classical onSingleTap
                if (shouldToggleVisibility) {
                    if (_gestureListener != null) {
                        // A synthetic ACTION_UP is built at the tap location, with the current
                        // uptime as both down time and event time. Returning true from
                        // onSingleTapUp cancels the bar toggle.
                        isCanceled = _gestureListener.onSingleTapUp(MotionEvent.obtain(SystemClock.uptimeMillis(), //
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) locationOnScreen.x,
                                (float) locationOnScreen.y, 0));
                    }

                    if (!isCanceled) {
                        // Toggle ReaderBar
                        _readerBarManager.toggleMenuBrowseBar();
                    }
                }
                // Hide the stack bar
                _readerActivity.hideStackBar();

            }
        } catch (Exception ex) {
            // The exception is only printed, so the touch pipeline keeps running after a failed
            // tap.
            ex.printStackTrace();
        }

    }

    /**
     * @param endContainer Container involved
     * @param gestureCaught Gesture detected
     * @param gestureDirection Gesture direction detected if scroll or fling
     */
    @Override
    public void onCatchEndGesture(LayoutContainer endContainer, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection) {

    }

    /*
     * ===========================================
     * Layout reload method
     * ===========================================
     */

    @Override
    public void onGestureHandled(ITouchEventWell caller, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection, Constants.Point locationOnScreen) {

    }


    @Override
    public void onGestureEnded(ITouchEventWell caller, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection) {

    }
}
