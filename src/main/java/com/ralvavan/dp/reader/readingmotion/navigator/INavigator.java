/*
 * Declares the object that animates the reader between the reading zones of a list of reading
 * motions. It covers scene and rectangle moves, zoom steps, next and previous stepping, and the
 * current and last reading motion and zone it keeps. It holds back-references to an
 * INavigationManager, a ReaderView and two listeners, each set through a setter.
 */
package com.ralvavan.dp.reader.readingmotion.navigator;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.GuidedReadingEndOfAnimationListener;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.readingmotion.OnReadingMotionChangedListener;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionAnimationMultipleListener;

import java.util.List;

/**
 * Moves the reader from reading zone to reading zone of a reading motion.
 */
public interface INavigator {
    /**
     * A scene is reached either by its absolute rectangle or by an id resolved against the given
     * reading motions.
     */
    void animateGoToScene(Rect rectAbsolute);
    void animateGoToScene(String sceneId, List<ReadingMotion> readingMotions);
    void animateMoveToReadingZone(ReadingZone rz);
    void animateMoveToRect(Rect rect);
    /**
     * These overloads add a zoom value or a forceTransition flag to the plain rectangle move.
     */
    void animateMoveToRect(Rect rect, double zoom);
    void animateMoveToRect(Rect rect, boolean forceTransition);
    void animateZoomToRect(Rect rect, double zoom);
    boolean checkChangedPage(ReadingMotion oldRM, ReadingMotion currentRM);
    Rect getAbsoluteShotRect(String id);
    LayoutContainer getCurrentLayoutContainer();
    ReadingMotion getCurrentRM();
    ReadingZone getCurrentRZ();
    List<ReadingZone> getCurrentReadingZonesMerged();
    /**
     * The last and current reading motion and zone each have a public getter and setter, so
     * callers can change this state from outside.
     */
    ReadingMotion getLastRM();
    ReadingZone getLastRZ();
    INavigationManager getNavigationManager();
    OnReadingMotionChangedListener getOnReadingMotionChangedListener();
    ReaderView getReaderView();
    ReadingMotionAnimationMultipleListener getReadingMotionAnimationMultipleListener();
    List<ReadingMotion> getReadingMotions();
    void initialize();
    /**
     * Unlike initialize, takes the container, a Point named shotIDSet and a reading zone position.
     */
    void initializeNavigation(LayoutContainer currentContainer, Point shotIDSet, int readingZonePosition);
    void initializeScaleReference(double referenceScale);
    boolean isAnimationRunning();
    boolean isAvailableDecreaseZoom();
    boolean isAvailableIncreaseZoom();
    boolean isMaskEnabled();
    boolean isRunning();
    void onPause();
    void onResume();
    void performMoveToReadingMotion();
    /**
     * Takes the same zone, rectangle and scale as
     * OnReadingMotionChangedListener.onReadingZoneChanged.
     */
    void performReadingMotionChanged(ReadingZone rz, Rect destRect, double currentScaleZone);
    void setCurrentLayoutContainer(LayoutContainer currentContainer);
    void setCurrentRM(ReadingMotion currentRM);
    void setCurrentRZ(ReadingZone currentRZ);
    void setCurrentReadingZonesMerged(List<ReadingZone> readingZones);
    void setLastRM(ReadingMotion lastRM);
    void setLastRZ(ReadingZone lastRZ);
    void setNavigationManager(INavigationManager manager);
    void setOnReadingMotionChangedListener(OnReadingMotionChangedListener listener);
    void setReaderView(ReaderView readerView);
    void setReadingMotionAnimationMultipleListener(ReadingMotionAnimationMultipleListener readingMotionAnimationMultipleListener);
    void setReadingMotions(List<ReadingMotion> readingMotions);
    /**
     * Like INavigationManager.start, takes untyped varargs whose meaning the signature does not
     * fix.
     */
    void start(LayoutContainer currentContainer, Object... params);
    void stop(boolean jumpDirectlyToValue);
    void stop(boolean jumpDirectlyToValue, GuidedReadingEndOfAnimationListener endOfAnimationListener);
    void toggleMask();
    INavigator cloneForNavigation();
    void decreaseZoom();
    void goToFirst();
    void increaseZoom();
    /**
     * isAvailableNext and isAvailablePrevious pair with next and previous, as the zoom checks pair
     * with increaseZoom and decreaseZoom.
     */
    boolean isAvailableNext();
    boolean isAvailablePrevious();
    boolean isPageChanging();
    void next();
    void pause();
    void previous();
    void reset();
    boolean resume();
}
