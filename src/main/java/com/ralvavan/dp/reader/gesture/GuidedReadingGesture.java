package com.ralvavan.dp.reader.gesture;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.SimpleOnCatchEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReflowSettings;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.readingmotion.navigator.SmartNavigator;

/**
 * Definition of the {@link EventWellLayout.GlobalGestureListener} used to handle the guided navigation mode of
 * the reader.
 */
public class GuidedReadingGesture extends SimpleOnCatchEventWellListener implements EventWellLayout.GlobalGestureListener {

    /**
     * Reader activity. We use that to know if the RM detector is activate
     */
    private ReaderActivity _readerActivity;
    /**
     * Navigation manager used to manipulate the guided navigation.
     */
    private INavigationManager _guidedNavigationManager;

    /**
     * Reading mode of the document
     */
    private int _readingMode;
    /**
     * OnRMDetectorActivatedListener used to notify that RM detector is activated
     */
    private OnRMDetectorActivatedListener _onRMDetectorActivatedListener;

    /**
     * Default constructor.
     * @param readerActivity Variable to get information. Must not be null
     * @param guidedNavigationManager Variable to handle guided navigation. Must not be null
     * @param onRMDetectorActivatedListener used to know if the RM detector is activated. Can be null
     */
    public GuidedReadingGesture(ReaderActivity readerActivity, INavigationManager guidedNavigationManager, OnRMDetectorActivatedListener onRMDetectorActivatedListener) {
        _guidedNavigationManager = guidedNavigationManager;
        _readerActivity = readerActivity;
        // The reading mode is copied once here. onCatchEndGesture compares against this copy, so a
        // change of reading mode after construction is not seen.
        _readingMode = readerActivity.getAveDocument().getReflowSettings().getReadingMode();
        _onRMDetectorActivatedListener = onRMDetectorActivatedListener;
    }

    /*
     * ===========================================
     * Catch gesture callback methods
     * ===========================================
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCatchBeginGesture(LayoutContainer beginContainer, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection, Constants.Point locationOnScreen) {
        try {
            // While navigation runs, a double tap quits, restarts or does nothing, depending on
            // the detected motion's type. While stopped, it starts navigation only if a reading
            // motion is available at the tap.
            if (gestureCaught.equals(ITouchEventWell.GestureType.DoubleTap)) {
                if (_guidedNavigationManager.isRunning()) {
                    ReadingMotion currentReadingMotion = _guidedNavigationManager.getDetectedReadingMotion();
                    // With no detected motion, nothing happens even though navigation is running.
                    if (currentReadingMotion != null) {
                        // In that case; stop the navigation
                        if (currentReadingMotion.getType().equals("711")) {
                            _guidedNavigationManager.quit(beginContainer);
                        } else if (currentReadingMotion.getType().equals("730")) {
                            // For type "730", the double tap restarts navigation from the tapped
                            // location instead of quitting, but only if a motion is available
                            // there.
                            if (beginContainer.isAvailableReadingMotion(locationOnScreen)) {
                                _guidedNavigationManager.start(currentReadingMotion.getType(), beginContainer, locationOnScreen);
                            } else {
                                // Don't stop guided navigation if the motion is unavailable
                                return;
                            }
                        } else if (currentReadingMotion.getType().equals("712")) {
                            _guidedNavigationManager.quit(beginContainer);
                        } else {
                            // Other motion types are left as they are
                            return;
                        }
                    }
                } else {
                    if (beginContainer.isAvailableReadingMotion(locationOnScreen)) {
                        ReadingMotion currentReadingMotion = _guidedNavigationManager.getDetectedReadingMotion();
                        if (currentReadingMotion != null) {
                            if (!currentReadingMotion.getType().equals("730")) {
                                // Types other than "730" start with no direction and without the
                                // tap position. "730" starts at the tapped location in the
                                // container.
                                _guidedNavigationManager.start(currentReadingMotion.getType(), SmartNavigator.NavigationDirection.NONE, false);
                            } else {
                                _guidedNavigationManager.start(currentReadingMotion.getType(), beginContainer, locationOnScreen);
                            }
                        }
                    }
                }
            } else if (gestureCaught.equals(ITouchEventWell.GestureType.Scale) || gestureCaught.equals(ITouchEventWell.GestureType.ScrollHorizontal) || gestureCaught.equals(ITouchEventWell.GestureType.ScrollVertical)) {
                // A manual scale or scroll pauses a running navigation. Nothing in this class
                // resumes it.
                if (_guidedNavigationManager.isRunning()) {
                    _guidedNavigationManager.pause();
                }
            }

            // This check is separate from the pause above: any scale switches off an enabled
            // navigator mask, whether or not navigation is running.
            if (gestureCaught.equals(ITouchEventWell.GestureType.Scale)) {
                if (_guidedNavigationManager.getNavigator() != null && _guidedNavigationManager.getNavigator().isMaskEnabled()) {
                    _guidedNavigationManager.getNavigator().toggleMask();
                }
            }

        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so touch handling goes on. The remaining steps
            // of this callback are skipped.
            ex.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCatchEndGesture(LayoutContainer endContainer, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection) {
        try {
            // Gestures that reached the container's gesture end are ignored here.
            if (!endContainer.isEndGestureReached()) {

                if (gestureCaught.equals(ITouchEventWell.GestureType.Scale) || gestureCaught.equals(ITouchEventWell.GestureType.ScrollHorizontal) || gestureCaught.equals(ITouchEventWell.GestureType.ScrollVertical)) {

                    // Detect the reading motion at the new position
                    endContainer.detectReadingMotion();
                    // Detection runs before the running check, so a reading motion is detected at
                    // the new position even while navigation is stopped.
                    if (_guidedNavigationManager.isRunning()) {
                        // The detected motion is read before pause() is called.
                        ReadingMotion currentReadingMotion = _guidedNavigationManager.getDetectedReadingMotion();
                        // Pause navigation after a scale/scroll done while navigation is running
                        _guidedNavigationManager.pause();


                        if (_onRMDetectorActivatedListener != null) {
                            // The listener gets true only when three things hold: the reader
                            // settings enable the detector, the reading mode copied at
                            // construction is guided navigation, and the motion type is not "730".
                            // Otherwise it gets false.
                            if (_readerActivity.getAveDocument().getReaderSettings().isRMDetectorActivated() && _readingMode == ReflowSettings.GUIDED_NAVIGATION_MODE && (currentReadingMotion == null || !currentReadingMotion.getType().equals("730"))) {
                                _onRMDetectorActivatedListener.onActivated(true);
                            } else {
                                _onRMDetectorActivatedListener.onActivated(false);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed. Any steps after the failing call are skipped.
            ex.printStackTrace();
        }
    }

    @Override
    public void onGestureHandled(ITouchEventWell caller, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection, Constants.Point locationOnScreen) {

    }

    @Override
    public void onGestureEnded(ITouchEventWell caller, ITouchEventWell.GestureType gestureCaught, ITouchEventWell.GestureDirection gestureDirection) {

    }

    /**
     * Listener notified whether the reading motion detector is activated
     */
    public interface OnRMDetectorActivatedListener {
        /**
         * Called with the activation state of the reading motion detector.
         *
         * @param isActivated true if activated, false otherwise
         */
        void onActivated(boolean isActivated);
    }
}
