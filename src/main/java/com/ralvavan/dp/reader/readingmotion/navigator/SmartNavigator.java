/*
 * Moves a layout container's view to rectangles or reading zones with animated pans and zooms, for
 * guided reading. Each animate call builds a destination rect, widens it by a small focus margin,
 * picks a scale from the container's parent bounds, bottom offset and original size, and passes
 * rect and scale to the container's animations manager. The listener created in
 * initializeNavigation calls performAnimationRunning(false) when an animation ends or stops, which
 * reactivates the event layout and unlocks the orientation that was locked when the animation
 * started. Fields hold the current and last reading motion and zone, the user zoom and running
 * flags. stop clears most of this state.
 */
package com.ralvavan.dp.reader.readingmotion.navigator;

import android.support.annotation.NonNull;
import android.util.Log;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.GuidedReadingEndOfAnimationListener;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.readingmotion.OnReadingMotionChangedListener;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionAnimationMultipleListener;

import java.util.ArrayList;
import java.util.List;

public abstract class SmartNavigator implements INavigator, Cloneable
{

    private static final String LOG_TAG = "SmartNavigator";

    /**
     * Receives onMoveToReadingMotion after every move and supplies the bottom offset in
     * initializeNavigation, so it must be set before that call; clones get null here.
     */
    protected INavigationManager _manager;
    
    private LayoutContainer _currentContainer;
    private ReadingMotion _lastRM;
    private ReadingMotion _currentRM;
    /**
     * initialize sets an empty list; a clone gets a new ArrayList holding the same motion objects,
     * so the list is separate but its elements are shared.
     */
    private List<ReadingMotion> _readingMotions;
    private ReadingZone _lastRZ;
    private ReadingZone _currentRZ;
    private List<ReadingZone> _currentReadingZonesMerged;

    private ReadingMotionAnimationMultipleListener _readingMotionAnimationMultipleListener;
    private OnReadingMotionChangedListener _onRMChangedListener;

    /**
     * Tolerance used by shouldBeMerged: a zoom counts as close to another when it is above 95% of
     * it.
     */
    protected final float _scaleDelta = 0.95f;
    /**
     * Reference scale set by initializeScaleReference and reset to DEFAULT_USER_ZOOM by stop;
     * zoomForRect and checkZoomForRec fall back to it when they cannot compute a scale.
     */
    protected double _userZoom = DEFAULT_USER_ZOOM;
    /**
     * Last scale handed to the animations manager; animateMoveToReadingZone also passes it to the
     * reading-motion-changed listener.
     */
    protected double _currentScaleZoneRelative = 2.0;
    private boolean _isMaskEnabled = false;
    protected boolean _isRunning = false;
    private boolean _isAnimationRunning = false;

    /**
     * Updated only by shouldBeMerged when it accepts a merge; isAvailableIncreaseZoom requires it
     * to be true.
     */
    protected boolean _zoomInEnable = false;

    private ReaderView _readerView;
    
    public static final int NO_INDEX = -1;
    protected static final double DEFAULT_USER_ZOOM = 2.0;

    /**
     * Same relative units as the zone rects: the origin moves 0.002 left and up and the size grows
     * by 0.004, so each side grows by 0.002. For example, (0.1, 0.2, 0.3, 0.4) becomes (0.098,
     * 0.198, 0.304, 0.404).
     */
    protected static final Rect FOCUS_ITEM_MARGIN = new Rect(-0.002, -0.002, 0.004, 0.004);

    /**
     * These limits are static and not final, so every instance shares them and changing them
     * affects all navigators. With both limits at 1 and a step of 0.4, increase needs _userZoom +
     * 0.4 < 1, that is below 0.6, and decrease needs _userZoom above 1.4. At the default 2.0, only
     * decrease can report true.
     */
    public static float         ZOOM_MAX_LIMIT      = 1;
    protected static float      ZOOM_MIN_LIMIT      = 1;
    protected static float      ZOOM_STEP           = 0.4f;


    public SmartNavigator()
    {

    }

    /**
     * Changes the given rect in place; the animate methods call it on their own destRect.
     */
    protected void addMargin(Rect rect)
    {
        rect.origin.x += FOCUS_ITEM_MARGIN.origin.x;
        rect.origin.y += FOCUS_ITEM_MARGIN.origin.y;
        rect.size.width += FOCUS_ITEM_MARGIN.size.width;
        rect.size.height += FOCUS_ITEM_MARGIN.size.height;
    }

    @Override
    public Object clone()
    {
        SmartNavigator navigator = null;
        try
        {
            navigator = (SmartNavigator) super.clone();

            if (_currentRM != null)
            {
                navigator.setCurrentRM((ReadingMotion) _currentRM.clone());
            }

            if (_lastRM != null)
            {
                navigator.setLastRM((ReadingMotion) _lastRM.clone());

            }

            if (_lastRZ != null)
            {
                navigator.setLastRZ((ReadingZone) _lastRZ.clone());
            }

            if (_currentRZ != null)
            {
                navigator.setCurrentRZ((ReadingZone) _currentRZ.clone());
            }

            if (_readingMotions != null)
            {
                navigator.setReadingMotions(new ArrayList<ReadingMotion>(_readingMotions));
            }

            navigator.setCurrentLayoutContainer(null);
            navigator.setReaderView(null);
            navigator.setNavigationManager(null);
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace(System.err);
        }

        return navigator;
    }

    @Override
    public void animateGoToScene(Rect rectAbsolute)
    {
        // Delegates to the forceTransition variant with true, so the scale is the fit zoom of the
        // rect.
        animateMoveToRect(rectAbsolute);
    }

    @Override
    public void animateGoToScene(String sceneId, List<ReadingMotion> readingMotions)
    {
        ReadingMotion newReadingMotion = null;
        ReadingZone readingZone = null;

        // The break only leaves the inner loop. Within one motion the first matching zone wins,
        // but a later motion with a match replaces an earlier one. If motions A and B both contain
        // sceneId, B and its first matching zone are chosen.
        for (ReadingMotion rm : readingMotions)
        {
            for (ReadingZone rz : rm.getReadingZones())
            {
                if (rz.getSceneID() != null && rz.getSceneID().equals(sceneId))
                {
                    newReadingMotion = rm;
                    readingZone = rz;
                    break;
                }
            }
        }

        // Runs even when nothing matched, so the current motion becomes null and no animation
        // starts.
        setCurrentRM(newReadingMotion);

        if (readingZone != null)
        {
            // lock orientation to prevent layout issue
            if (getReaderView() != null)
            {
                getReaderView().lockCurrentOrientation();
            }

            // A matching zone implies the current motion was just set, which
            // animateMoveToReadingZone needs for its type check.
            animateMoveToReadingZone(readingZone);
        }
    }

    /**
     * @param rz the 'Rect' should contain a rect with absolute position and size.
     */
    @Override
    public void animateMoveToReadingZone(ReadingZone rz)
    {
        // Marks the animation as running before it starts, so orientation is locked and the event
        // layout is deactivated; this happens only once the listener exists.
        performAnimationRunning(true);
        _isRunning = true;
        final Rect destRect = new Rect(rz.getZone());
        // hack for no cropped shot display
        addMargin(destRect);
        // no calculate zoom for 730
        if (getCurrentRM().getType().equals("730"))
        {
            this._userZoom = this.getCurrentLayoutContainer().getZoomMax();
        }
        _currentScaleZoneRelative = checkZoomForRec(destRect, _userZoom);

        // The listener is installed before the start call so that the end and stop callbacks can
        // clear the running state.
        getCurrentLayoutContainer().getAnimationsManager().setAnimationMultipleListener(_readingMotionAnimationMultipleListener);
        getCurrentLayoutContainer().getAnimationsManager().startAnimationMoveToRect(destRect, _currentScaleZoneRelative);

        // The listener receives the original zone, the margin-widened rect and the chosen scale.
        performReadingMotionChanged(rz, destRect, _currentScaleZoneRelative);
        performMoveToReadingMotion();

        if (ReaderEngineConstants.DEBUG_GUIDED_READING)
        {
            getCurrentLayoutContainer().setDebugReadingMotion(destRect);
        }
    }

    @Override
    public void animateMoveToRect(Rect rect)
    {
        animateMoveToRect(rect, true);
    }

    @Override
    public void animateMoveToRect(Rect rect, double zoom)
    {
        performAnimationRunning(true);
        _isRunning = true;
        final Rect destRect = new Rect(rect);
        // hack for no cropped shot display
        addMargin(destRect);
        // no calculate zoom for 730
        if (getCurrentRM() != null && getCurrentRM().getType().equals("730"))
        {
            _userZoom = ZOOM_MAX_LIMIT;
        }
        _currentScaleZoneRelative = Math.min(zoom, zoomForRect(destRect));

        getCurrentLayoutContainer().getAnimationsManager().setAnimationMultipleListener(_readingMotionAnimationMultipleListener);
        getCurrentLayoutContainer().getAnimationsManager().startAnimationMoveToRect(destRect, _currentScaleZoneRelative, false);

        performMoveToReadingMotion();

        if (ReaderEngineConstants.DEBUG_GUIDED_READING)
        {
            if (getCurrentLayoutContainer() != null)
            {
                getCurrentLayoutContainer().setDebugReadingMotion(destRect);
            }
        }
    }

    @Override
    public void animateMoveToRect(Rect rect, boolean forceTransition)
    {
        performAnimationRunning(true);
        _isRunning = true;
        Rect destRect = new Rect(rect);
        // hack for no cropped shot display
        addMargin(destRect);
        // no calculate zoom for 730
        if (getCurrentRM() != null && getCurrentRM().getType().equals("730"))
        {
            _userZoom = ZOOM_MAX_LIMIT;
        }
        _currentScaleZoneRelative = zoomForRect(destRect);

        getCurrentLayoutContainer().getAnimationsManager().setAnimationMultipleListener(_readingMotionAnimationMultipleListener);
        getCurrentLayoutContainer().getAnimationsManager().startAnimationMoveToRect(destRect, _currentScaleZoneRelative, forceTransition);

        performMoveToReadingMotion();

        if (ReaderEngineConstants.DEBUG_GUIDED_READING)
        {
            if (getCurrentLayoutContainer() != null)
            {
                getCurrentLayoutContainer().setDebugReadingMotion(destRect);
            }
        }
    }

    @Override
    public void animateZoomToRect(Rect rect, double zoom)
    {
        performAnimationRunning(true);
        _isRunning = true;
        final Rect destRect = new Rect(rect);
        // hack for no cropped shot display
        addMargin(destRect);
        // no calculate zoom for 730
        if (getCurrentRM() != null && getCurrentRM().getType().equals("730"))
        {
            _userZoom = ZOOM_MAX_LIMIT;
        }
        _currentScaleZoneRelative = Math.min(zoom, zoomForRect(destRect));

        getCurrentLayoutContainer().getAnimationsManager().setAnimationMultipleListener(_readingMotionAnimationMultipleListener);
        getCurrentLayoutContainer().getAnimationsManager().startAnimationMoveToRect(destRect, _currentScaleZoneRelative, false);

        performMoveToReadingMotion();

        if (ReaderEngineConstants.DEBUG_GUIDED_READING)
        {
            if (getCurrentLayoutContainer() != null)
            {
                getCurrentLayoutContainer().setDebugReadingMotion(destRect);
            }
        }
    }

    public boolean checkChangedPage(final ReadingMotion oldRM, final ReadingMotion currentRM)
    {
        // True only when both motions and both page IDs are non-null and the IDs differ; any null
        // yields false.
        return currentRM != null && oldRM != null && oldRM.getPageID() != null && currentRM.getPageID() != null
                && !oldRM.getPageID().equals(currentRM.getPageID());
    }

    /**
     * Verify if existing zoom could be apply to the rect
     * @param rect
     * @param currentZoom currently used zoom
     * @return a zoom that can be applied
     */
    protected double checkZoomForRec(Rect rect, double currentZoom)
    {
        // Without a container, _userZoom is returned and currentZoom is ignored.
        if (getCurrentLayoutContainer() != null)
        {
            final Size containerSize = getCurrentLayoutContainer().getParentBounds().size;
            double maxWidth = containerSize.width;
            double maxHeight = containerSize.height - getCurrentLayoutContainer().getBottomOffset();

            // Displayed size at currentZoom is original size × relative rect size × zoom. Example:
            // original 1000×1500, rect 0.5×0.3, zoom 2 gives 1000×900. In a 1080×1920 parent with
            // a 120 offset, the limit is 1080×1800, so it fits and 2 is kept. At zoom 2.5 the
            // width is 1250 > 1080, so the fit zoom 2.16 is used instead.
            double boundWidth = getCurrentLayoutContainer().getOriginalSize().width * rect.size.width * currentZoom;
            double boundHeight = getCurrentLayoutContainer().getOriginalSize().height * rect.size.height * currentZoom;

            if (boundWidth > maxWidth || boundHeight > maxHeight)
            {
                return zoomForRect(rect);
            }
            return currentZoom;
        }
        return _userZoom;
    }

    public Rect getAbsoluteShotRect(String id)
    {
        // Needs a current zone; stop sets it to null.
        return getCurrentRZ().getAbsoluteShotRect(id);
    }

    @Override
    public LayoutContainer getCurrentLayoutContainer()
    {
        return this._currentContainer;
    }

    @Override
    public ReadingMotion getCurrentRM()
    {
        return this._currentRM;
    }

    @Override
    public ReadingZone getCurrentRZ()
    {
        return this._currentRZ;
    }

    @Override
    public List<ReadingZone> getCurrentReadingZonesMerged()
    {
        return this._currentReadingZonesMerged;
    }

    protected boolean getIsAnimationRunning()
    {
        return _isAnimationRunning;
    }

    protected boolean getIsRunning()
    {
        return _isRunning;
    }

    @Override
    public ReadingMotion getLastRM()
    {
        return this._lastRM;
    }

    public ReadingZone getLastRZ()
    {
        return this._lastRZ;
    }

    @Override
    public INavigationManager getNavigationManager()
    {
        return this._manager;
    }

    public OnReadingMotionChangedListener getOnReadingMotionChangedListener()
    {
        return _onRMChangedListener;
    }

    protected int getRZIndexInRM(ReadingZone rz)
    {
        // Returns NO_INDEX-like -1 when the zone is not in the current motion, as List.indexOf
        // does; a current motion is required.
        List<ReadingZone> zones = this.getCurrentRM().getReadingZones();
        return zones.indexOf(rz);
    }

    @Override
    public ReaderView getReaderView()
    {
        return _readerView;
    }

    public ReadingMotionAnimationMultipleListener getReadingMotionAnimationMultipleListener()
    {
        return _readingMotionAnimationMultipleListener;
    }

    @Override
    public List<ReadingMotion> getReadingMotions()
    {
        return this._readingMotions;
    }

    public void initialize()
    {
        // Does nothing to the flag if the listener does not exist yet. Current motion, user zoom
        // and listeners are left as they are; zones become fresh empty objects rather than null.
        performAnimationRunning(false);
        setIsRunning(false);
        setCurrentLayoutContainer(null);
        setLastRZ(new ReadingZone());
        setCurrentRZ(new ReadingZone());
        setLastRM(null);
        setMaskEnabled(false);
        _readingMotions = new ArrayList<ReadingMotion>();
    }

    @Override
    public void initializeNavigation(@NonNull LayoutContainer currentContainer, Point shotIDSet, int readingZonePosition)
    {
        // Copies the manager's bottom offset into the container, so the manager must already be
        // set. The listener is then created if missing.
        currentContainer.setBottomOffset(_manager.getBottomOffset());

        setReadingMotionAnimationMultipleListener();
    }

    @Override
    public void initializeScaleReference(double referenceScale)
    {
        _userZoom = referenceScale;
    }

    @Override
    public boolean isAnimationRunning()
    {
        return getIsAnimationRunning();
    }
    
    @Override
    public boolean isAvailableDecreaseZoom()
    {
        // See the limit fields for which _userZoom values make these checks true.
        return isRunning() && _userZoom - ZOOM_STEP > ZOOM_MIN_LIMIT;
    }

    @Override
    public boolean isAvailableIncreaseZoom()
    {
        return isRunning() && _userZoom + ZOOM_STEP < ZOOM_MAX_LIMIT && _zoomInEnable;
    }
    
    @Override
    public boolean isMaskEnabled()
    {
        return _isMaskEnabled;
    }

    @Override
    public boolean isRunning()
    {
        return getIsRunning();
    }

    protected boolean mergeZone(Rect startRect, Rect endRect, double zoom, ReadingZone newReadingZone)
    {
        // If shouldBeMerged accepts the union, startRect is overwritten with it and also set as
        // newReadingZone's zone; otherwise nothing is changed. An accepted merge also updates
        // _zoomInEnable.
        boolean changed;

        Rect unionRect = new Rect(startRect).union(endRect);
        if (shouldBeMerged(unionRect, endRect, zoom))
        {
            startRect.set(unionRect);
            newReadingZone.setZone(startRect);
            changed = true;
        }
        else
        {
            changed = false;
        }

        return changed;
    }

    @Override
    public void onPause()
    {
        // The flag is declared below and is only written by this pair of methods in this class.
        this._applicationOnPause = true;
    }

    @Override
    public void onResume()
    {
        this._applicationOnPause = false;
    }

    protected boolean _applicationOnPause = false;

    /**
     * To must call every time the scene transition animation is start or end
     * 
     * @param isRunning
     */
    protected void performAnimationRunning(boolean isRunning)
    {
        // Does nothing without the listener, so before initializeNavigation or after stop the
        // running flag, event layout and orientation are left untouched.
        if (_readingMotionAnimationMultipleListener != null)
        {
            setAnimationRunning(isRunning);
            if (getReaderView() != null)
            {
                if (_isAnimationRunning)
                {
                    // While an animation runs, the context's shared EventWellLayout is
                    // deactivated, and it is reactivated in the else branch when the animation
                    // finishes.
                    EventWellLayout.getInstance(getReaderView().getContext()).desactivate();
                    // lock orientation to prevent layout issue
                    getReaderView().lockCurrentOrientation();
                }
                else
                {
                    EventWellLayout.getInstance(getReaderView().getContext()).activate();
                    // release orientation
                    getReaderView().unlockCurrentOrientation();
                }
            }
        }
    }

    public void performMoveToReadingMotion()
    {
        if (_manager != null)
        {
            _manager.onMoveToReadingMotion();
        }
    }

    public void performReadingMotionChanged(ReadingZone rz, Rect destRect, double currentScaleZone)
    {
        if (_onRMChangedListener != null)
        {
            _onRMChangedListener.onReadingZoneChanged(rz, destRect, currentScaleZone);
        }
    }

    protected void setAnimationRunning(boolean isAnimationRunning)
    {
        this._isAnimationRunning = isAnimationRunning;
    }

    @Override
    public void setCurrentLayoutContainer(final LayoutContainer currentContainer)
    {
        this._currentContainer = currentContainer;
    }

    @Override
    public void setCurrentRM(final ReadingMotion currentRM)
    {
        this._currentRM = currentRM;
    }

    public void setCurrentRZ(final ReadingZone currentRZ)
    {
        this._currentRZ = currentRZ;
    }
    
    public void setCurrentReadingZonesMerged(final List<ReadingZone> readingZones)
    {
        this._currentReadingZonesMerged = readingZones;
    }

    protected void setIsRunning(boolean running)
    {
        _isRunning = running;
    }

    @Override
    public void setLastRM(final ReadingMotion lastRM)
    {
        this._lastRM = lastRM;
    }

    public void setLastRZ(final ReadingZone lastRZ)
    {
        this._lastRZ = lastRZ;
    }

    protected void setMaskEnabled(boolean enabled)
    {
        _isMaskEnabled = enabled;
    }

    @Override
    public void setNavigationManager(INavigationManager manager)
    {
        this._manager = manager;
    }

    public void setOnReadingMotionChangedListener(OnReadingMotionChangedListener listener)
    {
        _onRMChangedListener = listener;
    }

    @Override
    public void setReaderView(final ReaderView readerView)
    {
        this._readerView = readerView;
    }

    protected void setReadingMotionAnimationMultipleListener()
    {
        // Created once and only when a reader view is set; otherwise the listener stays null and
        // performAnimationRunning does nothing until a later call succeeds.
        if (_readingMotionAnimationMultipleListener == null)
        {
            if (_readerView != null)
            {
                _readingMotionAnimationMultipleListener = new ReadingMotionAnimationMultipleListener(_readerView.getContext(), _readerView)
                {
                    @Override
                    public void onAnimationMultipleEnded(Object animation)
                    {
                        // The base handling runs first, then the running state is cleared so input
                        // and orientation are released after an animation ends or is stopped.
                        super.onAnimationMultipleEnded(animation);
                        performAnimationRunning(false);
                    }

                    @Override
                    public void onAnimationMultipleStopped(Object animation)
                    {
                        super.onAnimationMultipleStopped(animation);
                        performAnimationRunning(false);
                    }
                };
            }
        }
    }

    public void setReadingMotionAnimationMultipleListener(ReadingMotionAnimationMultipleListener readingMotionAnimationMultipleListener)
    {
        _readingMotionAnimationMultipleListener = readingMotionAnimationMultipleListener;
    }

    @Override
    public void setReadingMotions(final List<ReadingMotion> readingMotions)
    {
        this._readingMotions = readingMotions;
    }

    protected boolean shouldBeMerged(Rect tempRect, Rect endRect, double zoom)
    {
        // Accepts the merge if any of three tests holds. First, the union's fit zoom is still
        // above 95% of _userZoom; with _userZoom 2 the threshold is 1.9. Second, endRectZoom and
        // unionRectZoom are each within 5% of zoom in both directions. Third, both lie strictly
        // between 0.9 and 1.1 times zoom.
        double endRectZoom = zoomForRect(endRect);
        double unionRectZoom = zoomForRect(tempRect);

        if (unionRectZoom > _userZoom * _scaleDelta)
        {
            // probably catch a new page
            if (!_zoomInEnable && !(endRectZoom > (_userZoom + 0.3) * _scaleDelta))
            {
                _zoomInEnable = false;
            }
            else
            {
                _zoomInEnable = true;
            }
            return true;
        }

        // have smooth change
        if (endRectZoom > _scaleDelta * zoom && zoom > endRectZoom * _scaleDelta && unionRectZoom > _scaleDelta * zoom
                && zoom > unionRectZoom * _scaleDelta)
        {
            // probably catch a new page
            if (!_zoomInEnable && !(endRectZoom > (_userZoom + 0.3) * _scaleDelta))
            {
                _zoomInEnable = false;
            }
            else
            {
                _zoomInEnable = true;
            }
            return true;
        }

        if (endRectZoom > 0.9 * zoom && endRectZoom < 1.1 * zoom && unionRectZoom > 0.9 * zoom && unionRectZoom < 1.1 * zoom)
        {
            // probably catch a new page
            if (!_zoomInEnable && !(endRectZoom > (_userZoom + 0.3) * _scaleDelta))
            {
                _zoomInEnable = false;
            }
            else
            {
                _zoomInEnable = true;
            }
            return true;
        }

        return false;
    }

    @Override
    public void start(LayoutContainer currentContainer, Object... params)
    {
        // To be implemented in sub-class 
    }

    @Override
    public void stop(boolean jumpDirectlyToValue)
    {
        stop(jumpDirectlyToValue, null);
    }

    @Override
    public void stop(boolean jumpDirectlyToValue, GuidedReadingEndOfAnimationListener endOfAnimationListener)
    {
        // Last motion, last zone and the motions list are kept; the user zoom, container, current
        // zone and current motion are reset.
        _userZoom = DEFAULT_USER_ZOOM;

        setCurrentLayoutContainer(null);

        setCurrentRZ(null);
        setCurrentRM(null);
        
        setIsRunning(false);
        // Must come before the listener is dropped, because performAnimationRunning does nothing
        // without it. In the reverse order the event layout would stay deactivated and the
        // orientation locked.
        performAnimationRunning(false);
        // Dropping the listener lets the next initializeNavigation build a new one for the current
        // reader view.
        _readingMotionAnimationMultipleListener = null;
    }
    
    @Override
    public String toString()
    {
        String str = "Navigator(" + hashCode() + ") : ";
        if (getCurrentRM() != null)
        {
            str += "Reading Motion => \n";
            int i = 1;
            // Lists each zone of the current motion with a 1-based position.
            for (ReadingZone rz1 : getCurrentRM().getReadingZones())
            {
                str += "Reading Zone(" + rz1.hashCode() + ") " + i++ + " : " + rz1.getZone().toString() + "\n";
            }
        }
        else
        {
            str += "Reading Motion is NULL.";
        }

        return str;
    }
    
    @Override
    public void toggleMask()
    {
        this._isMaskEnabled = !isMaskEnabled();
    }

    protected double zoomForRect(Rect rect)
    {
        // Falls back to _userZoom, with an info log, when there is no rect or container, or when
        // the rect has zero width or height in original-size units.
        if (rect == null || getCurrentLayoutContainer() == null)
        {
            Log.i(LOG_TAG, "zoomForRect::" + ((rect == null) ? "invalid Rect" : "invalid LayoutContainer") + " - returning " + _userZoom);
            return _userZoom;
        }
        final Size containerSize = getCurrentLayoutContainer().getParentBounds().size;
        double  maxWidth = containerSize.width;
        double  maxHeight = containerSize.height - getCurrentLayoutContainer().getBottomOffset();
        double boundWidth = getCurrentLayoutContainer().getOriginalSize().width * rect.size.width;
        double boundHeight = getCurrentLayoutContainer().getOriginalSize().height * rect.size.height;

        double zoomRate;
        
        if (boundWidth == 0 || boundHeight == 0)
        {
            Log.i(LOG_TAG, "zoomForRect::" + ((boundWidth == 0) ? "invalid width" : "invalid height") + " - returning " + _userZoom);
            return _userZoom;
        }

        // The fit zoom is the smaller of the width and height ratios, so the whole rect fits the
        // parent minus the bottom offset. Example: parent 1080×1920, offset 120, original
        // 1000×1500, rect 0.5×0.3. The ratios are 1080/500 = 2.16 and 1800/450 = 4, so the result
        // is 2.16.
        boundWidth = maxWidth / boundWidth;
        boundHeight = maxHeight / boundHeight;

        zoomRate = boundWidth < boundHeight ? boundWidth : boundHeight;

        return zoomRate;
    }
    
    public static enum NavigationDirection
    {
        FORWARD, BACKWARD, NONE
    }

}
