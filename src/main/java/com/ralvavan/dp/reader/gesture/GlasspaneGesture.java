package com.ralvavan.dp.reader.gesture;

import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.glasspane.ComicsAnnotationData;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;

import java.util.ArrayList;
import java.util.List;

/**
 * Global gesture listener handling the glasspane.
 * This instance will call onXXX methods from the {@link GestureDetector.OnGestureListener} defined as
 * catch gesture callback, so you can do additional actions for a more complete behavior.
 */
public class GlasspaneGesture extends BarGesture {

    /**
     * Reader activity used to read the document settings.
     */
    private ReaderActivity _readerActivity;
    /**
     * Glasspane to delegate glasspane actions.
     */
    private Glasspane _glasspane;

    /**
     * Reading mode of the document.
     */
    private int _readingMode;

    /**
     * Current listener when single tap action is called. Can be null.
     */
    private ShouldToggleVisibilityListener _shouldToggleVisibilityListener;

    /**
     * Default constructor
     * @param readerActivity Reader activity. Must not be null
     * @param glasspane Glasspane to handle some glasspane action. Must not be null
     * @param onGestureListener Optional custom gesture listener. Can be null
     * @param shouldToggleVisibilityListener Optional listener to handle it.
     */
        public GlasspaneGesture(ReaderActivity readerActivity, Glasspane glasspane, GestureDetector.OnGestureListener onGestureListener, ShouldToggleVisibilityListener shouldToggleVisibilityListener) {
        super(onGestureListener);
        _readerActivity = readerActivity;
        _glasspane = glasspane;
        // The reading mode is copied once here, so later changes to the reflow settings are not
        // seen by this instance.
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
        // Any exception from the container, its managers or the listeners is logged and swallowed,
        // and the steps after the failing call are skipped.
        try {
            // Only a confirmed single tap is handled, and only while neither the navigation
            // manager nor the container's animations are running. A tap during an animation
            // neither toggles the glasspane nor hides its features.
            if (gestureCaught.equals(ITouchEventWell.GestureType.SingleTapUpConfirmed) && //
                    !beginContainer.getNavigationManager().isAnimationRunning() && //
                    !beginContainer.getAnimationsManager().isRunning()) {

                // Invalidate the view to stop any scrolling that is remaining
                beginContainer.invalidate();

                // True if the custom gesture listener consumed the tap
                boolean isCanceled = false;

                // Make some checks before launching the gesture detection
                boolean shouldToggleVisibility = true;
                // A null listener means always toggle. If the listener returns false, both the
                // custom tap callback and the toggle are skipped, but the features are still
                // hidden below.
                if (_shouldToggleVisibilityListener != null && !_shouldToggleVisibilityListener.shouldToggleVisibility(beginContainer, locationOnScreen)) {
                    shouldToggleVisibility = false;
                }

                // Manage classical onSingleTap
                if (shouldToggleVisibility) {
                    if (_gestureListener != null) {
                        // No real MotionEvent exists here, so a synthetic ACTION_UP is built at
                        // the tap location, with the current uptime as both down time and event
                        // time. Returning true from onSingleTapUp cancels the glasspane toggle.
                        isCanceled = _gestureListener.onSingleTapUp(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) locationOnScreen.x, (float) locationOnScreen.y,
                                0));
                    }

                    if (!isCanceled) {
                        // Toggle Glasspane
                        _glasspane.toggleVisibilityWithAnimation();
                    }
                }
                // Hide all glasspane features
                _glasspane.hideAllFeatures();

            }
        } catch (Exception ex) {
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
        try {
            // Both a glasspane and a custom gesture listener are required. Without a custom
            // listener, the desired group is never activated after a gesture.
            if (_glasspane != null && _gestureListener != null) {
                // Only scale and scroll gestures that did not reach the container's gesture end
                // switch to the desired group. Taps and flings are ignored.
                if (!endContainer.isEndGestureReached() &&
                        (gestureCaught.equals(ITouchEventWell.GestureType.Scale) || gestureCaught.equals(ITouchEventWell.GestureType.ScrollHorizontal) || gestureCaught.equals(ITouchEventWell.GestureType.ScrollVertical))) {
                    // Activate the desired group instead of the none group
                    _glasspane.setDesiredGroupActivatedInsteadOfNoneGroup();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * ===========================================
     * Component listener methods
     * ===========================================
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComicsAnnotationSelected(ComicsAnnotationData comicsAnnotationData) {
        // Both the data and its selected annotation id must be non-null to show feature 12. Any
        // other input, including a null argument, disables it instead.
        if (comicsAnnotationData != null && comicsAnnotationData.getSelectedAnnotationId() != null) {
            // The right-to-left flag is refreshed from the document on every selection, before the
            // data is handed to the glasspane.
            comicsAnnotationData.setIsRightToLeftMode(_readerActivity.getAveDocument().isRightToLeftMode());
            // Show the comics annotation feature with the selected data
            _glasspane.requestFeatureVisibility(12, true, true, comicsAnnotationData);
        } else {
            // Disable the comics annotation feature
            List<Integer> featuresToDisable = new ArrayList<Integer>();
            featuresToDisable.add(12);
            // Feature 12 is disabled first and then explicitly hidden. The hide request still gets
            // a non-null, empty data object.
            _glasspane.disableFeatures(featuresToDisable);

            // make sure the feature is not visible
            _glasspane.requestFeatureVisibility(12, false, true, new ComicsAnnotationData());
        }
    }

    /*
     * ===========================================
     * Layout reload method
     * ===========================================
     */

    @Override
    public void onGestureHandled(ITouchEventWell caller, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection, Constants.Point locationOnScreen) {
        try {
            // Only horizontal scrolls reported by the pager event well clear the annotation
            // feature and reset the group. Horizontal scrolls from other wells leave both as they
            // are.
            if (caller instanceof PagerLayoutEventWell && gestureCaught == ITouchEventWell.GestureType.ScrollHorizontal) {
                // Disable the comics annotation feature
                List<Integer> featuresToDisable = new ArrayList<Integer>();
                featuresToDisable.add(12);
                _glasspane.disableFeatures(featuresToDisable);

                // Reset the currently active group
                _glasspane.setDesiredGroup(-1);
            }

            // A scale resets the group whatever the caller, but disables feature 12 only when it
            // comes from the pager event well.
            if (gestureCaught == ITouchEventWell.GestureType.Scale) {

                if (caller instanceof PagerLayoutEventWell) {
                    // Disable the comics annotation feature
                    List<Integer> featuresToDisable = new ArrayList<Integer>();
                    featuresToDisable.add(12);
                    _glasspane.disableFeatures(featuresToDisable);
                }

                // Reset the currently active group
                _glasspane.setDesiredGroup(-1);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onGestureEnded(ITouchEventWell caller, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection) {

    }
}
