/*
 * Declares the controller of guided reading-motion navigation. Beyond the bar callbacks inherited
 * from INavigationBarListener, it exposes the INavigator that does the moves. It also offers
 * lifecycle and start, stop, pause and resume control, bar visibility, and detection of a reading
 * motion in a layout container.
 */
package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.navigation.GuidedReadingEndOfAnimationListener;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.readingmotion.navigator.INavigator;

import java.util.List;

/**
 * Drives the guided (reading-motion) navigation of the reader.
 */
public interface INavigationManager extends INavigationBarListener {
    ReadingMotionDetectEvent getLastRMDetectEvent();
    INavigator getNavigator();
    void setBottomOffset(int bottomOffset);
    int getBottomOffset();
    void start(String readingMotionType, Object... parameters);
    boolean isDetectorBarVisibility();
    boolean isNavigationBarVisibility();
    void setDetectorBarVisibility(boolean detectorBarVisibility);
    void setNavigationBarVisibility(boolean navigationBarVisibility);
    void onPause();
    void onResume();
    boolean isAnimationRunning();
    /**
     * isAvailableReadingMotion takes a tap point, while detectReadingMotion takes a layer size and
     * returns a ReadingMotionDetectEvent, the type getLastRMDetectEvent also gives.
     */
    boolean isAvailableReadingMotion(LayoutContainer layoutContainer, Constants.Rect rectScene, Constants.Point tapPoint, Constants.Size screenSize);
    ReadingMotionDetectEvent detectReadingMotion(LayoutContainer layoutContainer, Constants.Rect rectScene, Constants.Rect layerSize, Constants.Size screenSize);
    ReadingMotion getDetectedReadingMotion();
    boolean isRunning();
    boolean isRMNavigationMode();
    void stop(boolean animation);
    /**
     * Takes the GuidedReadingEndOfAnimationListener that INavigator's two-argument stop also
     * takes.
     */
    void stop(boolean animation, GuidedReadingEndOfAnimationListener listener);
    void pause();
    boolean resume();
    void onMoveToReadingMotion();
    void goToScene(Constants.Rect sceneRect);
    void goToScene(String readingMotionId, List<ReadingMotion> readingMotions);
}
