/*
 * Drives guided reading of comic pages. Each next or previous step frames either a run of
 * neighbouring reading zones merged into one rectangle, or a run of shots inside one zone, then
 * points the mask at it and animates the layout container there. The landmark fields (next and
 * previous zone, next and previous shot id) are computed by navigateForScene or navigateForShot
 * after each step and read by next and previous on the following step. When a reading motion runs
 * out, startZoomOutAnimation zooms back to the page bounds, and ZoomOutListener then either
 * continues in the new reading motion or stops guided reading.
 */
package com.ralvavan.dp.reader.readingmotion.navigator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.navigation.GuidedReadingEndOfAnimationListener;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainerAnimManager;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectEvent;
import com.ralvavan.utils.AnimationMultiple;

import java.util.ArrayList;
import java.util.List;

public class SmartComicsNavigator extends SmartNavigator implements OnPagerChangeListener
{
    /**
     * Receives the end of the zoom-out started by startZoomOutAnimation; the forward flag decides
     * whether reading continues in the reading motion that next or previous has just made current,
     * or ends.
     */
    public class ZoomOutListener implements AnimationMultiple.AnimationMultipleListener
    {
        /**
         * TRUE or FALSE gives the direction to continue in after the zoom-out; null means reading
         * has reached an end and must stop. next and previous set it before every
         * startZoomOutAnimation call.
         */
        private Boolean forward = Boolean.TRUE;

        // *********************************************************************************************************************
        // CONSTRUCTOR
        // *********************************************************************************************************************

        private SmartComicsNavigator _parent;

        /**
         * initialize passes the enclosing navigator itself, so _parent and the enclosing instance
         * reached by unqualified calls are the same object.
         */
        public ZoomOutListener(SmartComicsNavigator parent)
        {
            super();
            this._parent = parent;
        }

        // *********************************************************************************************************************
        // PUBLIC METHODS IMPLEMENTED FROM AnimationMultiple.AnimationMultipleListener INTERFACE
        // *********************************************************************************************************************

        @Override
        public void onAnimationMultipleChanged(Object manager, float[] newValues)
        {

        }

        @Override
        public void onAnimationMultipleEnded(Object manager)
        {
            // Detaches this listener so later animations on the same manager do not fire it again;
            // startZoomOutAnimation attaches it anew each time.
            if (manager instanceof LayoutContainerAnimManager)
            {
                ((LayoutContainerAnimManager) manager).setAnimationMultipleListener(null);
            }
            if (forward != null)
            {
                if (getReaderView() != null && _parent != null && _parent.getCurrentRM() != null)
                {
                    // Snaps the reader view to the page of the reading motion chosen before the
                    // zoom-out, then recomputes the merged zone or shot group in the stored
                    // direction.
                    getReaderView().snapTo(_parent, _parent.getCurrentRM().getPageID());
                    adjustNavigation(forward);
                }
            }
            else
            {
                _parent.getNavigationManager().setNavigationBarVisibility(false);
                _parent.getNavigationManager().setDetectorBarVisibility(false);
                // Calls SmartNavigator.stop directly, which skips this class's stop overrides, so
                // no navigation reset or stop toast happens here.
                SmartComicsNavigator.super.stop(false);
                setMaskEnabled(false);
            }
        }

        @Override
        public void onAnimationMultipleStarted(Object manager)
        {
            // The bars stay hidden for the whole zoom-out, whichever way it ends.
            _parent.getNavigationManager().setNavigationBarVisibility(false);
            _parent.getNavigationManager().setDetectorBarVisibility(false);
        }

        @Override
        public void onAnimationMultipleStopped(Object manager)
        {
            // Only the end-of-reading zoom-out clears the running-animation flag when it is
            // interrupted; a continuing zoom-out leaves it for the later steps.
            if (forward == null)
            {
                performAnimationRunning(false);
            }
        }

        // *********************************************************************************************************************
        // PUBLIC METHODS
        // *********************************************************************************************************************

        public void setForward(Boolean forward)
        {
            this.forward = forward;
        }
    }

    /**
     * The Log tag
     */
    private static final String LOG_TAG = "SmartComicsNavigator";

    /**
     * The mask setting when Comics Reading start
     */
    private static final boolean DEFAULT_MASK = true;

    /**
     * The Hierarchy Spread zoom difference threshold
     */
    private static final double SHOT_ZOOM_DIFFERENCE_THRESHOLD = 1.25;

    /**
     * The current resolved Shot.
     */
    private String _currentShotId;

    /**
     * The last focused item.
     */
    private Rect _lastFocusedItem = null;

    /**
     * The ZoomOutListener between startRect & endRect
     */
    private ZoomOutListener _zoomOutListener;

    /**
     * Set to true when a step moves to another reading motion, and in one case of previous;
     * reported by isPageChanging, cleared at the start of each step and in isAtIndex.
     */
    private boolean _isPageChanged = false;
    /**
     * True when the next forward step should walk shots inside the current zone instead of moving
     * to the next zone.
     */
    private boolean _isForwardShotNavigation = false;

    /**
     * The merged Rect for Panels (Nex/Prev)
     */
    private Rect _mergedRZ;
    /**
     * The merged Rect for Shots (Nex/Prev)
     */
    private Rect _mergedShot;
    /**
     * The last Reading Zone to display in the near future.
     */
    private ReadingZone _landmarkRZ;
    /**
     * The next Reading Zone to display in the near future.
     */
    private ReadingZone _landmarkNextRZ;

    /**
     * The previous Reading Zone to display in the near future.
     */
    private ReadingZone _landmarkPreviousRZ;
    /**
     * The next Shot to display in the near future.
     */
    private String _landmarkNextShotId;

    /**
     * The previous Shot to display in the near future.
     */
    private String _landmarkPreviousShotId;
    /**
     * The landmark Shot used while merging Shots.
     */
    private String _landmarkShotId;

    /**
     * True when the next backward step should walk shots, either in the current zone or in the
     * zone a backward step would enter.
     */
    private boolean _isBackwardShotNavigation = false;

    // *********************************************************************************************************************
    // CONSTRUCTOR
    // *********************************************************************************************************************

    /**
     * Instantiates a new smart comics navigator.
     */
    public SmartComicsNavigator()
    {
        super();
        // Creates the shared ZoomOutListener, which next, previous and startZoomOutAnimation need
        // to be non-null.
        initialize();
    }

    // *********************************************************************************************************************
    // PUBLIC METHODS
    // *********************************************************************************************************************

    @Override
    public void initialize()
    {
        super.initialize();
        // One listener serves every zoom-out; its forward flag is overwritten before each use.
        _zoomOutListener = new ZoomOutListener(this);
    }

    @Override
    public void initializeNavigation(@NonNull LayoutContainer layoutContainer, @Nullable Point point, int initIndexPage)
    {
        super.initializeNavigation(layoutContainer, point, initIndexPage);
        setMaskEnabled(true);
        // Clears every landmark, so startWithReadingMotion must set its current reading motion and
        // zone only after this call.
        resetNavigation();
        resetMaskWithoutAnimation();
    }

    /**
     * Start navigation.
     *
     * @param layoutContainer the layout container
     * @param extras          the extras are 2 {@link ReadingMotionDetectEvent} and the {@link NavigationDirection}
     */
    @Override
    public void start(final LayoutContainer layoutContainer, Object... extras)
    {
        super.start(layoutContainer, extras);
        setCurrentLayoutContainer(layoutContainer);
        // Expects at least two extras, a ReadingMotionDetectEvent followed by a
        // NavigationDirection; otherwise it only logs, even though super.start has already run.
        if (extras.length < 2 || !(extras[0] instanceof ReadingMotionDetectEvent) || !(extras[1] instanceof NavigationDirection))
        {
            Log.e(LOG_TAG, "start : Invalid extras.");
            return;
        }
        ReadingMotionDetectEvent event = (ReadingMotionDetectEvent) extras[0];
        NavigationDirection navigationDirection = (NavigationDirection) extras[1];
        startWithReadingMotion(event, navigationDirection);
    }

    /**
     * Resume.
     *
     */
    @Override
    public boolean resume()
    {
        // Sets the running flag and re-enables the mask, without recomputing landmarks.
        _isRunning = true;

        setMaskEnabled(true);
        return true;
    }

    /**
     * Pause.
     *
     */
    @Override
    public void pause()
    {
        resetNavigation();
        // Only when the mask is shown is it snapped to the page bounds and then flipped with
        // toggleMask.
        if (isMaskEnabled())
        {
            resetMaskWithoutAnimation();
            toggleMask();
        }
        setIsRunning(false);
        // The stop toast is suppressed while the application itself is pausing.
        if (!_applicationOnPause)
        {
            getReaderView().showToast(R.string.afdpreader_glasspane_guided_reading_stop);
        }
    }

    /**
     * Reset.
     *
     */
    @Override
    public void reset()
    {
        resetNavigation();
        resetMaskWithoutAnimation();
    }

    /**
     * Stop navigation.
     *
     * @param isFromUserInterface the is from user interface
     */
    @Override
    public void stop(boolean isFromUserInterface)
    {
        stop(isFromUserInterface, null);
    }

    @Override
    public void stop(boolean isFromUserInterface, GuidedReadingEndOfAnimationListener guidedReadingEndOfAnimationListener)
    {
        // A stop from the user interface animates the mask back to the page, and the base stop
        // runs only when that animation ends or is stopped. Any other stop runs the base stop at
        // once and resets the mask instantly.
        if (isFromUserInterface)
        {
            resetNavigation();
            resetMaskWithAnimation(guidedReadingEndOfAnimationListener);
            if (_applicationOnPause) return;
        }
        else
        {
            super.stop(isFromUserInterface, guidedReadingEndOfAnimationListener);
            resetNavigation();
            resetMaskWithoutAnimation();
            if (_applicationOnPause) return;
        }
        getReaderView().showToast(R.string.afdpreader_glasspane_guided_reading_stop);
    }

    /**
     * Start.
     *
     * @param readingDetect the reading motion detect event
     * @param initNav       the initial navigation direction
     */
    public void startWithReadingMotion(ReadingMotionDetectEvent readingDetect, NavigationDirection initNav)
    {
        // Returns silently without an event or without a reading motion in it.
        if (readingDetect == null || readingDetect.getReadingMotion() == null) return;
        initializeNavigation(readingDetect.getLayoutContainer(), readingDetect.getPTarget(), readingDetect.getIndexRM());
        setCurrentRM(readingDetect.getReadingMotion());
        // The event's zone index must be a valid index into the reading motion's zone list.
        setCurrentRZ(readingDetect.getReadingMotion().getReadingZones().get(readingDetect.getIndexRZ()));
        // Both landmarks are seeded with the starting zone, so the first next or previous frames
        // that zone itself: next copies _landmarkNextRZ into _landmarkRZ, makes it current and
        // merges from it.
        _landmarkNextRZ = getCurrentRZ();
        _landmarkPreviousRZ = getCurrentRZ();
        // With no direction, or NONE and a current zone, shot mode is cleared and a forward step
        // frames the start. NONE with no current zone falls through to previous.
        if (initNav == null || (initNav == NavigationDirection.NONE && getCurrentRZ() != null))
        {
            _isForwardShotNavigation = false;
            _isBackwardShotNavigation = false;
            next();
        }
        else if (initNav == NavigationDirection.FORWARD)
        {
            next();
        }
        else
        {
            previous();
        }
        if (!_applicationOnPause)
        {
            getReaderView().showToast(R.string.afdpreader_glasspane_guided_reading_start);
        }
    }

    /**
     * Next.
     *
     */
    @Override
    public void next()
    {
        _isPageChanged = false;
        boolean changedZone = false;

        // In forward shot mode the next shot id becomes current and the zone stays the same;
        // adjustNavigation then takes the shot path because _currentShotId is set.
        if (_isForwardShotNavigation && _landmarkNextShotId != null)
        {
            changedZone = true;
            _currentShotId = _landmarkNextShotId;
        }
        else
        {
            // Leaving shot mode clears all shot state so that adjustNavigation takes the scene
            // path.
            _isForwardShotNavigation = false;

            _landmarkNextShotId = null;
            _currentShotId = null;
            _mergedShot = null;
            _landmarkShotId = null;

            setCurrentReadingZonesMerged(null);

            //set current readingZone
            if ((_landmarkRZ = _landmarkNextRZ) == null)    //Peut être nul uniquement en fin de RM.
            {
                // Stays in this reading motion when there is no next motion with zones, no
                // container, or the container is not on the first page of its spread.
                if (getCurrentRM() == null || getCurrentRM().getNextReadingMotion() == null || !getCurrentRM().getNextReadingMotion().hasReadingZones() || getCurrentLayoutContainer() == null || getCurrentLayoutContainer().getCurrentPageIndexInSpread() != 0)
                {
                    if (getCurrentLayoutContainer() == null)
                    {
                        // Without a container it frames the unit rectangle from (0,0) to (1,1);
                        // changedZone stays false, so focusNewZone uses that rectangle directly.
                        _mergedRZ = new Rect(0.0, 0.0, 1.0, 1.0);
                    }
                    else
                    {
                        // With a container, the zoom-out with a null direction ends guided reading
                        // when it finishes, and the end-of-reading view is shown.
                        _zoomOutListener.setForward(null);
                        startZoomOutAnimation();
                        getReaderView().showEndOfReadingView(true,true);
                        return;
                    }
                }
                else
                {
                    // Moves into the next reading motion and starts at its first zone, recording
                    // the old motion as the last one.
                    final ReadingMotion currentReadingMotion = getCurrentRM().getNextReadingMotion();
                    final ReadingMotion lastReadingMotion = getCurrentRM();
                    setLastRM(lastReadingMotion);
                    setCurrentRM(currentReadingMotion);
                    setCurrentRZ(currentReadingMotion.getFirstReadingZone());
                    _landmarkRZ = getCurrentRZ();
                    // Without a reader view the step is applied in place: a page change hides the
                    // bars and the zone is merged immediately.
                    if (getReaderView() == null || getCurrentRM() == null)
                    {
                        if (_isPageChanged = checkChangedPage(lastReadingMotion, currentReadingMotion))
                        {
                            setBarsVisibility(false);
                        }
                        changedZone = true;
                    }
                    else
                    {
                        // With a reader view it zooms out first and returns, skipping
                        // focusNewZone; the listener snaps to the new page and calls
                        // adjustNavigation(true).
                        _isPageChanged = true;
                        _zoomOutListener.setForward(Boolean.TRUE);
                        startZoomOutAnimation();
                        return;
                    }
                }
            }
            else
            {
                changedZone = true;
                setCurrentRZ(_landmarkRZ);
            }
        }
        // changedZone is false only in the no-container end case, where the merged rectangle was
        // already set.
        if (changedZone)
        {
            adjustNavigation(true);
        }
        focusNewZone();
    }

    /**
     * Previous.
     *
     */
    @Override
    public void previous()
    {

        _isPageChanged = false;
        boolean changedZone = false;

        // Shot state survives only when backward shot navigation is on and a previous shot id
        // exists.
        if (!_isBackwardShotNavigation || _landmarkPreviousShotId == null)
        {
            _isBackwardShotNavigation = false;
            _landmarkPreviousShotId = null;
            _currentShotId = null;
            _mergedShot = null;
            _landmarkShotId = null;

            setCurrentReadingZonesMerged(null);
        }

        //set current readingZone
        if ((_landmarkRZ = _landmarkPreviousRZ) == null)    //Peut être nul uniquement si la RM est nulle.
        {
            if (getCurrentRM() == null || getCurrentRM().getPreviousReadingMotion() == null || !getCurrentRM().getPreviousReadingMotion().hasReadingZones())
            {
                if (getCurrentLayoutContainer() == null)
                {
                    _mergedRZ = new Rect(0.0, 0.0, 1.0, 1.0);
                    changedZone = false;
                }
                else
                {
                    // Reaching the start ends guided reading through the zoom-out, without the
                    // end-of-reading view.
                    _zoomOutListener.setForward(null);
                    startZoomOutAnimation();
                    return;
                }
            }
            else
            {
                final ReadingMotion currentReadingMotion = getCurrentRM().getPreviousReadingMotion();
                setLastRM(getCurrentRM());
                setCurrentRM(currentReadingMotion);
                // Stepping back into the previous reading motion lands on its last zone.
                setCurrentRZ(currentReadingMotion.getLastReadingZone());
                _landmarkRZ = getCurrentRZ();
                // In this case the previous shot id was taken by navigateForScene from the last
                // zone of this reading motion, so it names a shot of the new current zone.
                if (_isBackwardShotNavigation)
                {
                    _currentShotId = _landmarkPreviousShotId;
                }
                if (getReaderView() == null || getCurrentRM() == null)
                {
                    if (_isPageChanged = checkChangedPage(getLastRM(), currentReadingMotion))
                    {
                        setBarsVisibility(false);
                    }
                    changedZone = true;
                }
                else
                {
                    _isPageChanged = true;
                    // FALSE makes the listener recompute navigation backward after snapping to the
                    // new page.
                    _zoomOutListener.setForward(Boolean.FALSE);
                    startZoomOutAnimation();
                    return;
                }
            }
        }
        else
        {
            changedZone = true;
            setCurrentRZ(_landmarkRZ);
            // Outside shot mode a zone step back also marks the page as changing; in shot mode the
            // previous shot becomes current instead.
            if (!_isBackwardShotNavigation)
            {
                _isPageChanged = true;
            }
            else
            {
                _currentShotId = _landmarkPreviousShotId;
            }
        }
        if (changedZone)
        {
            adjustNavigation(false);
        }
        focusNewZone();
    }

    /**
     * Increase zoom (-).
     *
     */
    @Override
    public void increaseZoom()
    {
        // Zoom changes are ignored while an animation runs.
        if (getReaderView() != null && getReaderView().isAnimationRunning())
        {
            return;
        }
        // The step is applied only while the result stays strictly below ZOOM_MAX_LIMIT, so a step
        // that would land exactly on the limit is rejected.
        final double zoom = _userZoom + ZOOM_STEP;
        if (zoom < ZOOM_MAX_LIMIT)
        {
            _userZoom = zoom;
            if (isBackwardShotNavigation() || isForwardShotNavigation())
            {
                // Identity comparison: if the last framed rectangle is not the merged shot group,
                // shot mode is dropped so the refocus merges zones at the new zoom.
                if (_lastFocusedItem != _mergedShot)
                {
                    _isForwardShotNavigation = false;
                    _isBackwardShotNavigation = false;
                }
            }
            // The recompute always runs forward, whichever way the user was reading.
            adjustNavigation(true);
            focusNewZone();
        }
    }

    /**
     * Decrease zoom (+).
     *
     */
    @Override
    public void decreaseZoom()
    {
        if (getReaderView() != null && getReaderView().isAnimationRunning())
        {
            return;
        }
        // Mirror of increaseZoom: the step is applied only while the result stays strictly above
        // ZOOM_MIN_LIMIT.
        final double zoom = _userZoom - ZOOM_STEP;
        if (zoom > ZOOM_MIN_LIMIT)
        {
            _userZoom = zoom;
            if (isBackwardShotNavigation() || isForwardShotNavigation())
            {
                if (_lastFocusedItem != _mergedShot)
                {
                    _isForwardShotNavigation = false;
                    _isBackwardShotNavigation = false;
                }
            }
            adjustNavigation(true);
            focusNewZone();
        }
    }

    /**
     * Adjust Reading Zones & Shots new boundaries to center.
     *
     */
    public void focusNewZone()
    {
        Rect rectangleRef;
        // Priority order: merged shot group in shot mode, then merged zones, then the current zone
        // alone.
        if ((isBackwardShotNavigation() || isForwardShotNavigation()) && _mergedShot != null)
        {
            _lastFocusedItem = _mergedShot;
            if (isBackwardShotNavigation())
            {
                // In backward shot mode the mask covers the whole current zone while the view
                // frames only the shot group; forward shot mode leaves the mask as it is.
                updateMaskTarget(new Rect(getCurrentRZ().getZone()));
            }
            rectangleRef = _mergedShot;
        }
        else if (_mergedRZ != null)
        {
            _lastFocusedItem = _mergedRZ;
            updateMaskTarget(new Rect(_mergedRZ));
            rectangleRef = _mergedRZ;
        }
        else
        {
            if (getCurrentRZ() == null)
            {
                return;
            }
            // _lastFocusedItem keeps the very object framed, because the zoom methods and
            // isAvailablePrevious compare it by identity.
            _lastFocusedItem = getCurrentRZ().getZone();
            updateMaskTarget(new Rect(_lastFocusedItem));
            rectangleRef = _lastFocusedItem;
        }
        animateMoveToRect(rectangleRef, _userZoom);
    }

    /**
     * Go to first.
     *
     */
    @Override
    public void goToFirst()
    {

        // Does nothing when there is no reading motion or it has no zones.
        if (getCurrentRM() == null || getCurrentRM().getFirstReadingZone() == null)
        {
            return;
        }
        resetNavigation();
        resetMaskWithoutAnimation();

        setCurrentRZ(getCurrentRM().getFirstReadingZone());

        // adjustNavigation below overwrites both landmarks from its merge result.
        _landmarkPreviousRZ = null;
        _landmarkNextRZ = getCurrentRM().getNextReadingZone(getCurrentRZ());

        adjustNavigation(true);
        focusNewZone();
    }

    /**
     * Adds no margin to the rect.
     *
     * @param rect the rect
     */
    @Override
    protected void addMargin(Rect rect)
    {

    }


    @Override
    public INavigator cloneForNavigation()
    {
        // Relies on clone() returning a SmartComicsNavigator, or null if the base clone fails.
        return (SmartComicsNavigator) clone();
    }

    /**
     * Clone navigation Object
     */
    @Override
    public INavigator clone()
    {
        // Landmark zones and merged rectangles are replaced by their own clones, so stepping the
        // copy does not change this navigator's objects; shot ids are immutable strings and are
        // shared.
        SmartComicsNavigator navigation = (SmartComicsNavigator) super.clone();
        if (navigation != null)
        {
            if (_landmarkNextRZ != null)
            {
                navigation._landmarkNextRZ = (ReadingZone) _landmarkNextRZ.clone();
            }
            if (_landmarkPreviousRZ != null)
            {
                navigation._landmarkPreviousRZ = (ReadingZone) _landmarkPreviousRZ.clone();
            }
            if (_landmarkRZ != null)
            {
                navigation._landmarkRZ = (ReadingZone) _landmarkRZ.clone();
            }

            if (_currentShotId != null)
            {
                navigation._currentShotId = _currentShotId;
            }
            if (_landmarkShotId != null)
            {
                navigation._landmarkShotId = _landmarkShotId;
            }
            if (_landmarkNextShotId != null)
            {
                navigation._landmarkNextShotId = _landmarkNextShotId;
            }
            if (_landmarkPreviousShotId != null)
            {
                navigation._landmarkPreviousShotId = _landmarkPreviousShotId;
            }

            if (_mergedRZ != null)
            {
                navigation._mergedRZ = (Rect) _mergedRZ.clone();
            }
            if (_mergedShot != null)
            {
                navigation._mergedShot = (Rect) _mergedShot.clone();
            }

            navigation._isForwardShotNavigation = isForwardShotNavigation();
            navigation._isBackwardShotNavigation = isBackwardShotNavigation();
        }
        return navigation;
    }

    // *********************************************************************************************************************
    // PRIVATE METHODS
    // *********************************************************************************************************************

    /**
     * Reset the mask using animation=true
     *
     */
    private void resetMaskWithAnimation()
    {
        resetMaskWithAnimation(null);
    }

    /**
     * Reset the mask using animation=true
     *
     */
    private void resetMaskWithAnimation(final GuidedReadingEndOfAnimationListener guidedReadingEndOfAnimationListener)
    {
        if (getCurrentLayoutContainer() == null) return;
        // Marks the animation as running before it starts, which makes the zoom methods ignore
        // input until it finishes.
        performAnimationRunning(true);
        final Rect rect = getCurrentLayoutContainer().getRelativeCurrentPageBoundsInSpread();
        updateMaskTarget(rect);
        // Reading motions of type "730" force the user zoom to ZOOM_MAX_LIMIT before the scale is
        // computed.
        if (getCurrentRM() != null && getCurrentRM().getType().equals("730"))
        {
            _userZoom = ZOOM_MAX_LIMIT;
        }
        _currentScaleZoneRelative = checkZoomForRec(rect, _userZoom);

        // A one-off listener: ending and being stopped do the same work, so the caller's callback
        // fires even when the animation is interrupted.
        getCurrentLayoutContainer().getAnimationsManager().setAnimationMultipleListener(
                new AnimationMultiple.AnimationMultipleListener()
                {
                    @Override
                    public void onAnimationMultipleChanged(Object manager, float[] newValues)
                    {
                        // Nothing
                    }

                    @Override
                    public void onAnimationMultipleEnded(Object manager)
                    {
                        if (manager instanceof LayoutContainerAnimManager)
                        {
                            ((LayoutContainerAnimManager) manager).setAnimationMultipleListener(null);
                        }
                        // Calls SmartNavigator.stop rather than this class's stop, which would
                        // start another mask animation.
                        SmartComicsNavigator.super.stop(false, guidedReadingEndOfAnimationListener);

                        setMaskEnabled(false);
                        if (guidedReadingEndOfAnimationListener != null)
                        {
                            guidedReadingEndOfAnimationListener.animationEnded();
                        }
                    }

                    @Override
                    public void onAnimationMultipleStarted(Object manager)
                    {
                        // Nothing
                    }

                    @Override
                    public void onAnimationMultipleStopped(Object manager)
                    {
                        if (manager instanceof LayoutContainerAnimManager)
                        {
                            ((LayoutContainerAnimManager) manager).setAnimationMultipleListener(null);
                        }
                        SmartComicsNavigator.super.stop(false, guidedReadingEndOfAnimationListener);
                        setMaskEnabled(false);
                        if (guidedReadingEndOfAnimationListener != null)
                        {
                            guidedReadingEndOfAnimationListener.animationEnded();
                        }
                    }
                }
        );
        getCurrentLayoutContainer().getAnimationsManager().startAnimationMoveToRect(rect, _currentScaleZoneRelative);
    }

    /**
     * Reset the mask using animation=false
     *
     */
    private void resetMaskWithoutAnimation()
    {
        if (getCurrentLayoutContainer() == null) return;
        // forceMaskUpdate makes the mask jump to the page bounds at once instead of animating.
        updateMaskTarget(getCurrentLayoutContainer().getRelativeCurrentPageBoundsInSpread());
        getCurrentLayoutContainer().forceMaskUpdate();
    }

    /**
     * Reset navigation.
     */
    private void resetNavigation()
    {
        // With both landmark zones null, the following next or previous takes the reading-motion
        // boundary branch unless the landmarks are set again, as startWithReadingMotion does.
        _isForwardShotNavigation = false;
        _isBackwardShotNavigation = false;
        _isPageChanged = false;

        _landmarkRZ = null;
        setCurrentReadingZonesMerged(null);

        _landmarkNextRZ = null;
        _landmarkPreviousRZ = null;

        _currentShotId = null;
        _landmarkShotId = null;
        _landmarkNextShotId = null;
        _landmarkPreviousShotId = null;

        _mergedRZ = null;
        _mergedShot = null;
    }

    /**
     * Sets the value of NavigationView bar and StatusBar visibilities.
     */
    private void setBarsVisibility(boolean visibility)
    {
        // Does nothing when no navigation manager is available.
        if (getNavigationManager() != null)
        {
            getNavigationManager().setNavigationBarVisibility(visibility);
            getNavigationManager().setDetectorBarVisibility(visibility);
        }
    }

    /**
     * Update the mask target.
     *
     * @param rect the rect
     */
    private void updateMaskTarget(final Rect rect)
    {
        if (getCurrentLayoutContainer() == null) return;
        getCurrentLayoutContainer().setMaskTarget(rect);
    }

    /**
     * Start zoom out animation.
     */
    public void startZoomOutAnimation()
    {
        // Callers must set the listener's forward flag first; it decides both the end-of-animation
        // action and the move below.
        if (getCurrentLayoutContainer() == null) return;
        performAnimationRunning(true);
        final Rect rect = getCurrentLayoutContainer().getRelativeCurrentPageBoundsInSpread();
        updateMaskTarget(rect);
        // Same "730" zoom override as resetMaskWithAnimation.
        if (getCurrentRM() != null && getCurrentRM().getType().equals("730"))
        {
            _userZoom = ZOOM_MAX_LIMIT;
        }
        _currentScaleZoneRelative = checkZoomForRec(rect, _userZoom);

        getCurrentLayoutContainer().getAnimationsManager().setAnimationMultipleListener(_zoomOutListener);

        getCurrentLayoutContainer().getAnimationsManager().startAnimationMoveToRect(rect, _currentScaleZoneRelative);

        // When reading continues, the move to the new reading motion is requested right after the
        // zoom-out starts.
        if (_zoomOutListener.forward != null)
        {
            performMoveToReadingMotion();
        }
        if (ReaderEngineConstants.DEBUG_GUIDED_READING && getCurrentLayoutContainer() != null)
        {
            getCurrentLayoutContainer().setDebugReadingMotion(rect);
        }
    }

    /**
     * Check if the Reading Zone contains Shots in it and if all are easily readable.
     *
     * @param readingZone the reading zones
     * @return true, if successful
     */
    private boolean checkShotReading(ReadingZone readingZone)
    {
        // A zone is read shot by shot only when the user zoom exceeds the zoom needed for the
        // whole zone and every shot either passes checkShotZoom alone or can be merged with
        // neighbours until it does. With the zoom condition met, a zone without shots returns
        // true.
        if (readingZone == null)
        {
            return false;
        }
        final double zoneZoom = zoomForRect(readingZone.getZone());
        // must change between panel & shot reading
        if (zoneZoom >= _userZoom)
        {
            return false;
        }
        else
        {
            for (String lastShotId : readingZone.getShots())
            {
                if (!(checkShotZoom(readingZone, readingZone.getAbsoluteShotRect(lastShotId)) || canBeMerged(readingZone, lastShotId)))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares against the current zone; with no current zone it returns false.
     */
    private boolean checkShotZoom(Rect rect)
    {
        return checkShotZoom(getCurrentRZ(), rect);
    }

    private boolean checkShotZoom(ReadingZone rz, Rect compareRect)
    {
        double difference;
        if (rz == null)
        {
            Log.w(LOG_TAG, "checkShotZoom::getCurrentRZ() == null. Returning false.");
            return false;
        }
        // The shot zoom is rounded to two decimals, for example 2.346 becomes round(234.6) = 235,
        // then 2.35.
        final double shotZoom = Math.round(zoomForRect(compareRect) * 100) / 100.00;
        final double rzZoom = zoomForRect(rz.getZone());
        // A rectangle covering the whole unit page never qualifies.
        if (compareRect.left() == 0 && compareRect.top() == 0 && compareRect.right() == 1 && compareRect.bottom() == 1)
        {
            return false;
        }
        else
        {
            // The threshold is the zone zoom times 1.25, for example 2.0 gives 2.5; the result is
            // true only when both the shot zoom and the user zoom reach 2.5.
            difference = rzZoom * SHOT_ZOOM_DIFFERENCE_THRESHOLD;
        }
        return shotZoom >= difference && _userZoom >= difference;
    }

    private boolean canBeMerged(ReadingZone cRZ, String currentShot)
    {
        // Tries merging with following shots first, then with preceding ones.
        boolean result = mergeUntilValid(cRZ, currentShot, true);
        if (!result)
        {
            result = mergeUntilValid(cRZ, currentShot, false);
        }
        return result;
    }

    /**
     * Grows a union from shotId in one direction and returns true as soon as it passes
     * checkShotZoom. The starting shot alone is never tested; running out of shots returns false.
     */
    private boolean mergeUntilValid(ReadingZone cRZ, String shotId, boolean forward)
    {
        boolean shouldContinue = true;
        boolean canBeMerged = false;
        Rect cRect = new Rect(cRZ.getAbsoluteShotRect(shotId));
        String lastShot;
        while (shouldContinue)
        {
            if (forward)
            {
                lastShot = cRZ.getNextShotId(shotId);
            }
            else
            {
                lastShot = cRZ.getPreviousShotId(shotId);
            }
            if (lastShot == null)
            {
                shouldContinue = false;
            }
            else
            {
                cRect = mergeRect(cRect, getAbsoluteShotRect(lastShot));
                if (checkShotZoom(cRZ, cRect))
                {
                    shouldContinue = false;
                    canBeMerged = true;
                }
            }
            shotId = lastShot;
        }
        return canBeMerged;
    }

    public void adjustNavigation(boolean forward)
    {
        double userZoom = _userZoom;
        // The shot path needs a current shot id and the shot flag for the requested direction;
        // anything else merges zones.
        if (_currentShotId != null && ((forward && isForwardShotNavigation()) || (!forward && isBackwardShotNavigation())))
        {
            navigateForShot(forward, userZoom);
        }
        else
        {
            navigateForScene(forward, userZoom);
        }
    }

    private void navigateForShot(boolean forward, double userZoom)
    {
        boolean shouldMerge = true;
        boolean isAlreadyZoomed = false;
        // Two phases. Until the union first passes checkShotZoom, shots are merged
        // unconditionally; after that, merging goes on only while the union still passes. For
        // example, forward from A: if A∪B fails, continue; if A∪B∪C passes, frame ABC. If the
        // shots run out before any union passes, it falls back to A alone.
        _mergedShot = new Rect(getAbsoluteShotRect(_currentShotId));
        _landmarkShotId = _currentShotId;

        while (shouldMerge)
        {
            String lastShot;
            if (forward)
            {
                lastShot = getCurrentRZ().getNextShotId(_landmarkShotId);
            }
            else
            {
                lastShot = getCurrentRZ().getPreviousShotId(_landmarkShotId);
            }
            if (lastShot == null)
            {
                if (!isAlreadyZoomed)
                {
                    _mergedShot = new Rect(getAbsoluteShotRect(_currentShotId));
                    _landmarkShotId = _currentShotId;
                }
                shouldMerge = false;
            }
            else
            {
                Rect lastRect = getAbsoluteShotRect(lastShot);
                Rect mergedRect = mergeRect(_mergedShot, lastRect);
                if (!isAlreadyZoomed)
                {
                    _mergedShot = mergedRect;
                    _landmarkShotId = lastShot;
                    isAlreadyZoomed = checkShotZoom(mergedRect);
                }
                else
                {
                    if (checkShotZoom(mergedRect))
                    {
                        _mergedShot = mergedRect;
                        _landmarkShotId = lastShot;
                    }
                    else
                    {
                        shouldMerge = false;
                    }
                }
            }
        }
        if (forward)
        {
            // The next shot after the group becomes the forward landmark, and the shot before the
            // current one becomes the backward landmark.
            _landmarkNextShotId = getCurrentRZ().getNextShotId(_landmarkShotId);
            _landmarkPreviousShotId = getCurrentRZ().getPreviousShotId(_currentShotId);
            _landmarkShotId = _landmarkNextShotId;

            // At the last shot, the zone after this one becomes the next landmark; the forward
            // shot flag is left as it was, and next then takes the zone branch because no next
            // shot id is set.
            if (_landmarkNextShotId == null)
            {
                _landmarkNextRZ = getCurrentRM().getNextReadingZone(getCurrentRZ());
            }
            else
            {
                _isForwardShotNavigation = true;
            }

            // With an earlier shot available it returns early, which leaves _landmarkPreviousRZ
            // unchanged.
            if (_landmarkPreviousShotId != null)
            {
                _isBackwardShotNavigation = true;
                return;
            }
        }
        else
        {
            setCurrentReadingZonesMerged(null);
            _landmarkPreviousShotId = getCurrentRZ().getPreviousShotId(_landmarkShotId);
            _landmarkNextShotId = getCurrentRZ().getNextShotId(_currentShotId);
            _landmarkShotId = _landmarkPreviousShotId;

            if (_landmarkNextShotId == null)
            {
                _landmarkNextRZ = getCurrentRM().getNextReadingZone(getCurrentRZ());
            }
            else
            {
                _isForwardShotNavigation = true;
            }
        }
        // The current zone stays the previous landmark, so previous keeps walking its shots.
        _landmarkPreviousRZ = getCurrentRZ();
    }

    private Rect mergeRect(Rect rect1, Rect rect2)
    {
        // When both rectangles are null the result is null; when only one is null the result is a
        // copy of the other.
        if (rect1 == null && rect2 == null)
        {
            Log.w(LOG_TAG, "mergeRect::(first, second) null.");
            return null;
        }
        else if (rect1 == null)
        {
            Log.w(LOG_TAG, "mergeRect::(first) null.");
            return new Rect(rect2);
        }
        else if (rect2 == null)
        {
            Log.w(LOG_TAG, "mergeRect::(second) null.");
            return new Rect(rect1);
        }
        return rect1.union(rect2);
    }

    private void navigateForScene(boolean forward, double userZoom)
    {
        // Without a current zone it starts from the reading motion's first zone. A missing reading
        // motion, or one without zones, clears the motion and all landmarks.
        if (getCurrentRZ() == null && getCurrentRM() != null && getCurrentRM().getFirstReadingZone() != null)
        {
            setCurrentRZ(getCurrentRM().getFirstReadingZone());
        }
        else if (getCurrentRM() == null || getCurrentRM().getFirstReadingZone() == null)
        {
            setCurrentRM(null);
            _landmarkRZ = null;
            _landmarkNextRZ = null;
            _landmarkPreviousRZ = null;
            return;
        }

        setCurrentReadingZonesMerged(null);
        _mergedRZ = new Rect(getCurrentRZ().getZone());
        _landmarkRZ = getCurrentRZ();
        boolean shouldMerge = true;

        ReadingMotion currentMotion;
        List<ReadingZone> mergedList = new ArrayList<ReadingZone>();
        ReadingZone tmpRZ;
        // mergedList holds the framed zones in reading order for this direction, so it runs from
        // last to first when moving backward.
        mergedList.add(_landmarkRZ);
        while (shouldMerge)
        {
            currentMotion = getCurrentRM();
            if (forward)
            {
                tmpRZ = currentMotion.getNextReadingZone(_landmarkRZ);
            }
            else
            {
                tmpRZ = currentMotion.getPreviousReadingZone(_landmarkRZ);
            }
            // Merging stops at the reading motion's edge or at a neighbour suited to shot reading,
            // so shot zones are never absorbed into a merge.
            if (tmpRZ == null || checkShotReading(tmpRZ))
            {
                shouldMerge = false;
            }
            else
            {
                Rect tmpRect = new Rect(tmpRZ.getZone());
                Rect mergeRect = mergeRect(new Rect(_mergedRZ), tmpRect);
                // shouldBeMerged decides from the union, the added zone and the user zoom whether
                // the wider rectangle is still acceptable.
                if (shouldBeMerged(mergeRect, tmpRect, userZoom))
                {
                    shouldMerge = true;
                    _mergedRZ = new Rect(mergeRect);
                    _landmarkRZ = tmpRZ;
                }
                else
                {
                    shouldMerge = false;
                }
            }
            if (shouldMerge == true)
            {
                mergedList.add(_landmarkRZ);
            }
        }
        setCurrentReadingZonesMerged(mergedList);
        _mergedShot = null;
        _currentShotId = null;
        _landmarkShotId = null;
        ReadingZone backwardNextRZ;
        // backwardNextRZ is the zone a backward step would enter: the last zone of the previous
        // reading motion when the current zone is first, otherwise the zone before the current
        // zone (forward) or before the merged group's earliest zone (backward).
        if (getCurrentRZ() == getCurrentRM().getFirstReadingZone())
        {
            backwardNextRZ = (getCurrentRM().getPreviousReadingMotion() != null) ? getCurrentRM().getPreviousReadingMotion().getLastReadingZone() : null;
        }
        else
        {
            backwardNextRZ = getCurrentRM().getPreviousReadingZone(forward ? getCurrentRZ() : _landmarkRZ);
        }
        // Forward shot mode depends on the current zone itself, so after a merged view the
        // following next walks the current zone's shots from the first one.
        _isForwardShotNavigation = checkShotReading(getCurrentRZ());
        _isBackwardShotNavigation = checkShotReading(backwardNextRZ);

        _landmarkNextShotId = _isForwardShotNavigation ? getCurrentRZ().getFirstShotId() : null;
        _landmarkPreviousShotId = (backwardNextRZ != null && _isBackwardShotNavigation) ? backwardNextRZ.getLastShotId() : null;

        if (forward)
        {
            // Forward: the zone after the merged group and the zone before the current one become
            // the landmarks. Backward mirrors this; in both cases _landmarkRZ ends on the next
            // landmark.
            _landmarkNextRZ = getCurrentRM().getNextReadingZone(_landmarkRZ);
            _landmarkPreviousRZ = getCurrentRM().getPreviousReadingZone(getCurrentRZ());
            _landmarkRZ = _landmarkNextRZ;
        }
        else
        {
            _landmarkPreviousRZ = getCurrentRM().getPreviousReadingZone(_landmarkRZ);
            _landmarkNextRZ = getCurrentRM().getNextReadingZone(getCurrentRZ());
            _landmarkRZ = _landmarkNextRZ;
        }
    }

    @Override
    public boolean isPageChanging()
    {
        return _isPageChanged;
    }

    public boolean isForwardShotNavigation()
    {
        return _isForwardShotNavigation;
    }

    public boolean isBackwardShotNavigation()
    {
        return _isBackwardShotNavigation;
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener#isAtIndex(com.ralvavan.dp.reader.engine.navigation.Pager, int,
     * com.ralvavan.dp.reader.engine.ITouchEventWell)
     */
    @Override
    public void isAtIndex(final Pager pagerFrom, final int spreadIndex, final ITouchEventWell context)
    {
        // Unregisters itself so the callback runs once per page change, then rebinds to the
        // arrived page's container and refocuses.
        pagerFrom.removeOnPagerChangeListener(this);
        setMaskEnabled(true);
        setCurrentLayoutContainer(pagerFrom.getCurrentLayoutPager().getLayoutContainer());
        resetMaskWithoutAnimation();
        _isPageChanged = false;
        // ZOOM_MAX_LIMIT is a static field of SmartNavigator, so this limit applies to every
        // navigator instance.
        SmartNavigator.ZOOM_MAX_LIMIT = (float) getCurrentLayoutContainer().getZoomMax();

        focusNewZone();
    }

    @Override
    public boolean isAvailableNext()
    {
        // True when a next shot exists in the current zone. Otherwise, in forward shot mode it
        // asks the model for a next zone or next reading motion, which needs a current reading
        // motion; in scene mode it uses the next landmark zone or a next reading motion.
        return isForwardShotNavigation() && _landmarkNextShotId != null && getCurrentRZ().getShotRect(_landmarkNextShotId) != null
                || (isForwardShotNavigation() ? (getCurrentRM().getNextReadingZone(getCurrentRZ()) != null || (getCurrentRM().getNextReadingMotion() != null))
                : (_landmarkNextRZ != null || (getCurrentRM() != null && getCurrentRM().getNextReadingMotion() != null)));
    }

    @Override
    public boolean isAvailablePrevious()
    {
        // Also true in backward shot mode when the last framed rectangle is neither the zone nor
        // the merged zones (identity), that is, when a shot group is framed; otherwise a previous
        // landmark zone or a previous reading motion is needed.
        return isBackwardShotNavigation() && _landmarkPreviousShotId != null && getCurrentRZ().getShotRect(_landmarkPreviousShotId) != null
                || isBackwardShotNavigation() && _lastFocusedItem != getCurrentRZ().getZone() && _lastFocusedItem != _mergedRZ
                || _landmarkPreviousRZ != null
                || (getCurrentRM() != null && getCurrentRM().getPreviousReadingMotion() != null);
    }
}
