/*
 * Animates a LayoutContainer's position, scale and bottom offset with seven AnimationMultiple
 * instances: fling, snap, move-to, zoom, zoom around a point, bottom offset and navigation
 * (position and zoom together). The first six report to one shared inner listener, which picks the
 * animation by comparing the source reference and writes each frame into the container's bounds
 * origin, scale or bottom offset. The navigation animation reports to the manager itself, which
 * writes origin and scale in one step. Starting an animation lowers quality; ending or stopping
 * one restores quality and limits and broadcasts end events through DispatchListenersManager. One
 * optional external listener, set by setAnimationMultipleListener, receives the forwarded started,
 * changed and ended events.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.easing.Easing;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.AnimationMultiple;

/**
 * Animations manager for the LayoutContainer
 */
public class LayoutContainerAnimManager implements AnimationMultiple.AnimationMultipleListener {
    /**
     * Container whose bounds origin, scale and bottom offset every frame handler writes; set once
     * in the constructor.
     */
    private LayoutContainer _layoutContainer;

    /**
     * The single forwarded listener, replaced rather than added by setAnimationMultipleListener;
     * null means events are not forwarded. The stopped handler also compares it by reference
     * against _displayZoneAtScreenListener.
     */
    private AnimationMultiple.AnimationMultipleListener _animationMultipleListener;

    private static final String LOG_TAG = LayoutContainerAnimManager.class.getSimpleName();

    /**
     * Shared by fling, snap, move-to, zoom, zoom-to and bottom offset. Each callback tells the
     * animations apart by comparing src with the fields, so src must be the AnimationMultiple that
     * fired the event.
     */
    private AnimationMultiple.AnimationMultipleListener _globalAnimListener = new AnimationMultiple.AnimationMultipleListener() {

        @Override
        public void onAnimationMultipleStarted(Object src) {
            // Quality stays lowered for the whole animation and is raised again in restoreState
            // when the animation ends or stops.
            _layoutContainer.disableQuality();
            performAnimationMultipleStarted(LayoutContainerAnimManager.this);
        }

        @Override
        public void onAnimationMultipleStopped(Object src) {
            // On a stop, the forwarded listener hears nothing unless it is the display-zone
            // listener, so a caller waiting for "ended" from a stopped fling or snap gets no
            // callback here. The dispatched end events below are still sent.
            restoreState(src);
            if (_animationMultipleListener == _displayZoneAtScreenListener) {
                _displayZoneAtScreenListener.onAnimationMultipleStopped(src);
            }
            dispacthAnimationEndedOrStopped(src);
        }

        @Override
        public void onAnimationMultipleEnded(Object src) {
            restoreState(src);

            // The manager, not the animation, is passed as the source, so forwarded listeners
            // cannot tell which animation finished.
            performAnimationMultipleEnded(LayoutContainerAnimManager.this);
            dispacthAnimationEndedOrStopped(src);
        }

        // Runs on both end and stop. Limits are re-enabled here, which also undoes the
        // disableLimit applied when a navigation animation starts.
        private void restoreState(Object src) {

            _layoutContainer.enableQuality();
            _layoutContainer.enableLimit();

            // One of the specific animation is running, the quality and other
            // stuff are already manage. So we should not allow PDF tiling
            if (src == _animationSnap || src == _animationFling) {

            } else {
                // Snap and fling skip this branch, so PDF tiling and _isAnimatedNavigation keep
                // whatever state they had before those two ran.
                _layoutContainer.resumePDFTile();

                // Clearing the flag lets the frame handler call applyLimit again for later fling,
                // move-to and snap frames.
                _isAnimatedNavigation = false;
            }

            // The Fling gesture is ended for every source, including zoom and bottom offset
            // animations.
            _layoutContainer.endGesture(ITouchEventWell.GestureType.Fling);
        }

        // For fling, move-to and snap, frames[0] and frames[1] are the x and y channels given to
        // startAnimation(fromX, toX, fromY, toY, duration).
        @Override
        public void onAnimationMultipleChanged(Object src, float[] frames) {
            if (src == _animationFling) {
                // The origin is written only when the frame differs from the current origin, so a
                // frame equal to the current position does nothing.
                if (_layoutContainer.getBounds().origin.x != frames[0] || _layoutContainer.getBounds().origin.y != frames[1]) {
                    double prevX = _layoutContainer.getBounds().origin.x;
                    double prevY = _layoutContainer.getBounds().origin.y;

                    _layoutContainer.getBounds().origin.x = frames[0];
                    _layoutContainer.getBounds().origin.y = frames[1];
                    // While a navigation animation is flagged, the limits are not applied per
                    // frame, because the target was already clamped by applyLimitToTransformation.
                    if (!_isAnimatedNavigation) {
                        _layoutContainer.applyLimit();
                    }

                    // If applyLimit pushed the origin back to where it was before this frame, the
                    // content is pinned at a limit. Example: at the left edge, a frame asking for
                    // x = 10 is clamped back to the previous x = 0, so the animation stops early
                    // instead of running on with no visible movement.
                    if (prevX == _layoutContainer.getBounds().origin.x && prevY == _layoutContainer.getBounds().origin.y) {
                        ((AnimationMultiple) src).stopAnimation();
                    }
                }
            } else if (src == _animationMoveTo) {
                // Same write, limit and early-stop steps as the fling branch, applied to the
                // move-to animation.
                if (_layoutContainer.getBounds().origin.x != frames[0] || _layoutContainer.getBounds().origin.y != frames[1]) {
                    double prevX = _layoutContainer.getBounds().origin.x;
                    double prevY = _layoutContainer.getBounds().origin.y;

                    _layoutContainer.getBounds().origin.x = frames[0];
                    _layoutContainer.getBounds().origin.y = frames[1];
                    if (!_isAnimatedNavigation) {
                        _layoutContainer.applyLimit();
                    }

                    if (prevX == _layoutContainer.getBounds().origin.x && prevY == _layoutContainer.getBounds().origin.y) {
                        ((AnimationMultiple) src).stopAnimation();
                    }
                }
            } else if (src == _animationSnap) {
                // Same steps again for the snap animation; its y channel stays constant because
                // startAnimationSnap passes the current y as both start and end.
                if (_layoutContainer.getBounds().origin.x != frames[0] || _layoutContainer.getBounds().origin.y != frames[1]) {
                    double prevX = _layoutContainer.getBounds().origin.x;
                    double prevY = _layoutContainer.getBounds().origin.y;

                    _layoutContainer.getBounds().origin.x = frames[0];
                    _layoutContainer.getBounds().origin.y = frames[1];
                    if (!_isAnimatedNavigation) {
                        _layoutContainer.applyLimit();
                    }

                    if (prevX == _layoutContainer.getBounds().origin.x && prevY == _layoutContainer.getBounds().origin.y) {
                        ((AnimationMultiple) src).stopAnimation();
                    }
                }
            } else if (src == _animationZoom) {
                // startAnimationZoomTo(double) feeds the scale into both channels, so frames[0]
                // alone carries the zoom.
                _layoutContainer.setScale(frames[0]);
            } else if (src == _animationZoomTo) {
                // Frames are laid out as scale, then a centre x and y that stay constant because
                // they are given as both start and end values.
                _layoutContainer.setScale(frames[0], frames[1], frames[2]);
            } else if (src == _animationBottomOffset) {
                // Both channels carry the same offset value; it is truncated to int before it is
                // applied.
                _layoutContainer.setBottomOffset((int) frames[0]);
            }

            // Every frame from the six animations is forwarded, including frames that stopped
            // early because of a limit.
            performAnimationMultipleChanged(LayoutContainerAnimManager.this, frames);
        }

    };

    // Animations
    /**
     * Animation used when a fling is made
     */
    private AnimationMultiple _animationFling;

    /**
     * Animation used when snapping
     */
    private AnimationMultiple _animationSnap;

    /**
     * Animation used to move the content by position
     */
    private AnimationMultiple _animationMoveTo;

    /**
     * Animation used to zoom the content
     */
    private AnimationMultiple _animationZoom;

    /**
     * Animation used to zoom around a given point
     */
    private AnimationMultiple _animationZoomTo;

    /**
     * Animation used when an offset from the bottom is made
     */
    private AnimationMultiple _animationBottomOffset;

    /**
     * Animation used to navigate (position and zoom)
     */
    private AnimationMultiple _animationNavigation;

    /**
     * Set by the double-based startAnimationMoveTo overloads; cleared in restoreState when any
     * animation other than snap or fling ends or stops.
     */
    private boolean _isAnimatedNavigation;

    // Fling animation parameters
    private static float DECELERATION_RATE = (float) (Math.log(0.75) / Math.log(0.9));
    /**
     * Together with DECELERATION_RATE (about 2.73, from ln 0.75 / ln 0.9), these shape fling
     * duration and distance from the gesture velocity.
     */
    private static float ALPHA = 800.0f;
    private static float START_TENSION = 0.4f;

    /**
     * Three-element start, end and scratch buffers that both startAnimationMoveTo (x, y, zoom) and
     * startAnimationZoomTo (zoom, x, y) fill before starting their animation.
     */
    private float fromVal[];
    private float toVal[];
    private float temp[];

    /**
     * Constructor
     */
    public LayoutContainerAnimManager(LayoutContainer iLayout) {
        super();

        _layoutContainer = iLayout;

        _animationMultipleListener = null;

        _isAnimatedNavigation = false;

        // The fling animation eases with quadratic out; every other animation here uses cubic out.
        _animationFling = new AnimationMultiple();
        _animationFling.setAnimationEasing(Easing.QUADRATIC_OUT);
        _animationFling.addAnimationMultipleListener(_globalAnimListener);

        _animationSnap = new AnimationMultiple();
        _animationSnap.setAnimationEasing(Easing.CUBIC_OUT);
        _animationSnap.addAnimationMultipleListener(_globalAnimListener);
        _animationMoveTo = new AnimationMultiple();
        _animationMoveTo.setAnimationEasing(Easing.CUBIC_OUT);
        _animationMoveTo.addAnimationMultipleListener(_globalAnimListener);

        _animationZoom = new AnimationMultiple();
        _animationZoom.setAnimationEasing(Easing.CUBIC_OUT);
        _animationZoom.addAnimationMultipleListener(_globalAnimListener);
        _animationZoomTo = new AnimationMultiple();
        _animationZoomTo.setAnimationEasing(Easing.CUBIC_OUT);
        _animationZoomTo.addAnimationMultipleListener(_globalAnimListener);
        _animationBottomOffset = new AnimationMultiple();
        _animationBottomOffset.setAnimationEasing(Easing.CUBIC_OUT);
        _animationBottomOffset.addAnimationMultipleListener(_globalAnimListener);

        // The navigation animation is the only one wired to the manager itself instead of
        // _globalAnimListener, so its frames go to the manager's onAnimationMultipleChanged, which
        // writes x, y and scale together.
        _animationNavigation = new AnimationMultiple();
        _animationNavigation.addAnimationMultipleListener(this);
        _animationNavigation.setAnimationEasing(Easing.CUBIC_OUT);

        fromVal = new float[3];
        toVal = new float[3];
        temp = new float[3];
    }

    /**
     * Listeners added here hear the navigation animation directly, with that animation as the
     * source, and can be added alongside the single forwarded listener.
     */
    public void addNavigationAnimationListener(AnimationMultiple.AnimationMultipleListener listener) {
        if (_animationNavigation != null) {
            _animationNavigation.addAnimationMultipleListener(listener);
        }
    }

    /**
     * @return TRUE if the animation is already snapping, FALSE otherwise
     */
    public boolean animationIsAlreadySnapping() {
        // Only the snap animation is checked; a running fling or move-to does not count.
        return _animationSnap.isAnimationRunning();
    }

    /**
     * Use to compute the transformation witch apply the limits to the
     * transformation
     * 
     * @param translationX
     * @param translationY
     * @param zoom
     * @param withinLimit
     * @return
     */
    public Constants.Point applyLimitToTransformation(double translationX, double translationY, double zoom, boolean withinLimit) {
        // Returns the origin the content should have at the target zoom. Content narrower or
        // shorter than the parent takes the scaled limit rectangle's position. Larger content is
        // kept so its padded edges do not leave the parent, and it is centred when the unpadded
        // width or height still fits.
        Constants.Point result = new Constants.Point();

        Constants.Size parentSize;
        // parentRect supplies edges in parent coordinates, while parentSize is only used for the
        // fit tests.
        RectF parentRect = _layoutContainer.getParentBounds().toRectF();

        parentSize = _layoutContainer.getParentBounds().size;

        // Relative zoom to the current zoom of the content
        double relativeZoom = zoom / _layoutContainer.getScale();
        // When zooming out without limits, the translation is multiplied by the absolute target
        // zoom, not by relativeZoom.
        if (zoom < _layoutContainer.getScale() && !withinLimit) {
            translationX = translationX * zoom;
            translationY = translationY * zoom;
        }

        // Get the scrollinglimit and apply the relative zoom on them
        float top = (float) (_layoutContainer.getScrollLimit().origin.y * relativeZoom);
        // The scroll limit's offset is rescaled to the target zoom and is later added to results
        // that exceed it.
        float left = (float) (_layoutContainer.getScrollLimit().origin.x * relativeZoom);

        // This rectangle represente the content's frame relative to the parent
        RectF rect = new RectF((float) translationX, (float) translationY, (float) (translationX + _layoutContainer.getScrollLimit().size.width * relativeZoom),
                        (float) (translationY + _layoutContainer.getScrollLimit().size.height * relativeZoom) + _layoutContainer.getBottomOffset());

        // The parent's centre is the pivot used to scale the limit rectangle by the target zoom.
        double x = _layoutContainer.getParentBounds().getCenter().x;
        double y = _layoutContainer.getParentBounds().getCenter().y;
        RectF limitRect = new RectF(left, top, (float) (left + _layoutContainer.getScrollLimit().size.width * relativeZoom),
                        (float) (top + _layoutContainer.getScrollLimit().size.height * relativeZoom));

        // Converts the limit relative to the parent rect
        Matrix matrix = new Matrix();

        // limitRect is scaled first by relativeZoom, then by zoom around the parent centre, giving
        // the limit in parent coordinates.
        matrix.postScale((float) zoom, (float) zoom, (float) x, (float) y);
        matrix.mapRect(limitRect);

        // Init result
        result = new Constants.Point(rect.left, rect.top);
        // Compute the correct "limit" based on the width of the content to
        // check :
        // If it's lower than the width of the screen : center the content
        // If it's greater: align the content to the "limit" rect
        if (rect.width() <= parentSize.width) {
            // Content no wider than the parent takes the limit rectangle's left edge instead of
            // the requested translation.
            result.x = limitRect.left;
        } else {
            // The padding grows with zoom; when horizontal padding is drawn, the layout's padding
            // at that scale is subtracted so only the extra part counts.
            float horizontalPadding = (float) (_layoutContainer.getPageHorizontalPadding() * zoom);
            if (_layoutContainer.isEnableHorizontalPaddingDraw()) {
                horizontalPadding = (float) (horizontalPadding - _layoutContainer.getBestLayoutHorizontalPaddingAtScale(zoom));
            }

            // Left side of content greather than left of screen
            if (rect.left + horizontalPadding > parentRect.left) {
                // The left edge would show, so the padding is moved just off screen. Example:
                // parent 1000, content 1100, padding 100 gives inner width 900, so x = -100 +
                // (1000 - 900) / 2 = -50, which centres the inner content.
                result.x = -horizontalPadding;

                if (rect.width() - (horizontalPadding * 2) < parentRect.width()) {
                    result.x += ((parentRect.width() - (rect.width() - (horizontalPadding * 2))) / 2);
                }
            }

            // Right side of content lower than right of screen
            if (rect.right - horizontalPadding < parentRect.right) {
                // Mirrors the left-edge case for the right edge. This test runs after the left
                // one, so when both edges would show, this result wins.
                result.x = parentRect.right - rect.width() + horizontalPadding;

                if (rect.width() - (horizontalPadding * 2) < parentRect.width()) {
                    result.x -= ((parentRect.width() - (rect.width() - (horizontalPadding * 2))) / 2);
                }
            }

            // Once the result passes the scaled scroll-limit left, that offset is added on top.
            if (result.x > left)
                result.x = result.x + left;
        }

        // Compute the correct "limit" based on the height of the content to
        // check :
        // If it's lower than the height of the screen : center the content
        // If it's greater: align the content to the "limit" rect
        if (limitRect.height() <= parentSize.height)
            result.y = limitRect.top;
        else {
            // Unlike the horizontal test, the vertical fit test above uses limitRect's height;
            // this branch then clamps top and bottom the same way the horizontal branch clamps
            // left and right.
            float verticalPadding = (float) (_layoutContainer.getPageVerticalPadding() * zoom);
            // If drawing vertical offset needed, we subtract it from the vertical padding
            if (_layoutContainer.isEnableVerticalPaddingDraw()) {
                // When vertical padding is drawn, the layout's padding at this scale is removed
                // from the zoomed page padding.
                verticalPadding = (float) (verticalPadding - _layoutContainer.getBestLayoutVerticalPaddingAtScale(zoom));
            }

            // Top side of content greather than top of screen
            if (rect.top + verticalPadding > parentRect.top) {
                // The top edge would show, so it is pushed up by the padding, or centred if the
                // unpadded height fits inside the parent.
                result.y = -verticalPadding;

                if (rect.height() - (verticalPadding * 2) < parentRect.height()) {
                    result.y += ((parentRect.height() - (rect.height() - (verticalPadding * 2))) / 2);
                }
            }

            // Bottom side of content lower than bottom of screen
            if (rect.bottom - verticalPadding < parentRect.bottom) {
                // Bottom edge case. It is checked after the top one, so it takes precedence when
                // both apply.
                result.y = parentRect.bottom - rect.height() + verticalPadding;

                if (rect.height() - (verticalPadding * 2) < parentRect.height()) {
                    result.y -= ((parentRect.height() - (rect.height() - (verticalPadding * 2))) / 2);
                }
            }

            // Same offset rule as for x, using the scaled scroll-limit top.
            if (result.y > top)
                result.y = result.y + top;
        }

        return result;
    }

    /**
     * Sends two events: an animation-ended event, then a page-position event carrying the current
     * page index in the spread. It is synchronized on the manager, like the forwarding methods.
     */
    public synchronized void dispacthAnimationEndedOrStopped(final Object src) {
        DispatchListenersManager.getInstance().perform(new DispatchEvent<LayoutContainer.OnAnimationEndedListener>(LayoutContainer.OnAnimationEndedListener.class) {

            @Override
            public void dispatch(LayoutContainer.OnAnimationEndedListener listener) {
                listener.onAnimationEnded(_layoutContainer);
            }
        });

        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnPageVisibleListener.Consolidator>(OnPageVisibleListener.Consolidator.class) {
            @Override
            public void dispatch(OnPageVisibleListener.Consolidator listener) {
                listener.onPagePositionLocationSpreadEvent(_layoutContainer, _layoutContainer.getCurrentPageIndexInSpread());
            }
        });
    }

    /**
     * Display the Rect on the screen
     * This method try to display the current the current rectangle at the
     * screen. If it's already inside the screen, does nothing
     * 
     * @param iRect
     */
    public void displayZoneAtScreen(Constants.Rect iRect) {
        // boundsTo's origin is the current translation, and boundsFrom supplies the visible width
        // and height. Together they give the visible window in content coordinates, using the
        // absolute value of the origin.
        Constants.Rect boundsTo = _layoutContainer.getBounds();
        Constants.Rect boundsFrom = _layoutContainer.getParentBounds();

        Constants.Rect newBounds = new Constants.Rect(boundsTo.origin.x, boundsTo.origin.y, boundsFrom.size.width, boundsFrom.size.height);
        Constants.Rect result = new Constants.Rect(newBounds);

        boolean change = false;
        // Originally, the origin are set to 0,0. So i check if the x or y
        // translation is accepted
        if (Math.abs(iRect.origin.x) < Math.abs(newBounds.origin.x)) {
            // Example: origin x = -300 and a visible width of 800 show content 300 to 1100. A zone
            // starting at 200 moves the origin to -200.
            result.origin.x = -Math.abs(iRect.origin.x);
            change = true;
        }

        if (Math.abs(iRect.origin.y) < Math.abs(newBounds.origin.y)) {
            result.origin.y = -Math.abs(iRect.origin.y);
            change = true;
        }

        if ((Math.abs(iRect.origin.x) + iRect.size.width) > (Math.abs(newBounds.origin.x) + newBounds.size.width)) {
            double diff = Math.abs(iRect.origin.x) + iRect.size.width;
            double limit = Math.abs(newBounds.origin.x) + newBounds.size.width;
            // Example with the same window: a zone from 1000 to 1200 overruns 1100 by 100, so x
            // becomes -300 - 100 = -400. This runs after the left check, so a zone wider than the
            // window ends up aligned to its right edge.
            result.origin.x = result.origin.x - (diff - limit);
            change = true;
        }
        if ((Math.abs(iRect.origin.y) + iRect.size.height) > (Math.abs(newBounds.origin.y) + newBounds.size.height)) {
            double diff = Math.abs(iRect.origin.y) + iRect.size.height;
            double limit = Math.abs(newBounds.origin.y) + newBounds.size.height;
            result.origin.y = result.origin.y - (diff - limit);
            change = true;
        }

        // If a change occur, we start an animation
        if (change && !isRunning()) {
            // The touch event well stays deactivated until _displayZoneAtScreenListener
            // reactivates it. The request is dropped entirely if any animation is already running.
            setAnimationMultipleListener(_displayZoneAtScreenListener);
            EventWellLayout.getInstance(_layoutContainer.getContext()).desactivate();
            startAnimationMoveTo((float) result.origin.x, (float) result.origin.y, 300);
        }

    }

    // Reactivates the touch event well once the zone is displayed
    AnimationMultiple.AnimationMultipleListener _displayZoneAtScreenListener = new AnimationMultiple.AnimationMultipleListener() {

        // Installed as the forwarded listener for the 300 ms move. It receives stopped only
        // through the explicit check in the shared stopped handler, and ended through
        // performAnimationMultipleEnded.
        @Override
        public void onAnimationMultipleStarted(Object src) {
        }

        @Override
        public void onAnimationMultipleEnded(Object src) {
            EventWellLayout.getInstance(_layoutContainer.getContext()).activate();
        }

        @Override
        public void onAnimationMultipleStopped(Object src) {
            EventWellLayout.getInstance(_layoutContainer.getContext()).activate();
        }

        @Override
        public void onAnimationMultipleChanged(Object src, float[] frames) {
        }

    };

    /**
     * Check if at least one animation is running or not.
     */
    public boolean isRunning() {
        // All seven animations are checked, including navigation.
        return _animationFling.isAnimationRunning() || _animationSnap.isAnimationRunning() || _animationMoveTo.isAnimationRunning() || _animationZoom.isAnimationRunning()
                        || _animationZoomTo.isAnimationRunning() || _animationBottomOffset.isAnimationRunning() || _animationNavigation.isAnimationRunning();
    }

    /**
     * Navigation frames are x, y and zoom, in the order startAnimationMoveTo fills fromVal and
     * toVal.
     */
    @Override
    public void onAnimationMultipleChanged(Object src, float[] frames) {
        _layoutContainer.getBounds().origin.x = frames[0];
        _layoutContainer.getBounds().origin.y = frames[1];
        // The scale is set relative to the origin just written, so origin and zoom change together
        // in a single frame.
        _layoutContainer.setScaleFromOrigin(frames[2]);

        // Unlike the shared listener, this forwards the navigation animation itself as the source.
        performAnimationMultipleChanged(src, frames);
    }

    @Override
    public void onAnimationMultipleEnded(Object src) {
        // The shared end handling restores quality and limits, resumes PDF tiling, clears
        // _isAnimatedNavigation, forwards the end event and broadcasts the end events.
        _globalAnimListener.onAnimationMultipleEnded(src);

        _layoutContainer.enableLimit();

        // Passing null requests tile preloading without a target rectangle once the navigation
        // settles.
        _layoutContainer.preloadPDFTiles(null);
    }

    @Override
    public void onAnimationMultipleStarted(Object src) {
        _globalAnimListener.onAnimationMultipleStarted(src);
        // Limits are disabled after the shared start handling and stay off until restoreState
        // re-enables them.
        _layoutContainer.disableLimit();
    }

    @Override
    public void onAnimationMultipleStopped(Object src) {
        // A stopped navigation goes through the shared ended path, so forwarded listeners get
        // onAnimationMultipleEnded and the end events are broadcast, unlike a stopped fling or
        // snap.
        _globalAnimListener.onAnimationMultipleEnded(src);
        _layoutContainer.enableLimit();
    }

    /**
     * Each forwarder is synchronized with setAnimationMultipleListener and does nothing while no
     * listener is set.
     */
    public synchronized void performAnimationMultipleChanged(Object src, float[] frames) {
        if (_animationMultipleListener != null) {
            _animationMultipleListener.onAnimationMultipleChanged(src, frames);
        }
    }

    public synchronized void performAnimationMultipleEnded(Object src) {
        if (_animationMultipleListener != null) {
            _animationMultipleListener.onAnimationMultipleEnded(src);
        }
    }

    public synchronized void performAnimationMultipleStarted(Object src) {
        if (_animationMultipleListener != null) {
            _animationMultipleListener.onAnimationMultipleStarted(src);
        }
    }

    public void removeNavigationAnimationListener(AnimationMultiple.AnimationMultipleListener listener) {
        if (_animationNavigation != null) {
            _animationNavigation.removeAnimationMultipleListener(listener);
        }
    }

    /**
     * Replaces the previous listener; the display-zone logic relies on this reference check in the
     * shared stopped handler.
     */
    public synchronized void setAnimationMultipleListener(AnimationMultiple.AnimationMultipleListener iAnimationMultipleListener) {
        this._animationMultipleListener = iAnimationMultipleListener;
    }

    /**
     * Start an animated fling movement in the content.
     */
    public void startAnimationFling(float velocityX, float velocityY) {
        // Any running fling is stopped first, so its stop handling runs before the new fling
        // starts.
        this.stopAnimationFling();

        // The speed is the Euclidean length of the velocity vector, so the fling follows its
        // direction.
        float velocity = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);

        // Compute the deceleration based on velocity
        double l = Math.log((START_TENSION * velocity) / ALPHA);
        // Example: speed 2000 gives 0.4 × 2000 / 800 = 1, so l = 0 and the duration is 1000 ms.
        // Speed 4000 gives l = ln 2 and a duration of about 1490 ms.
        int duration = (int) (1000.0 * Math.exp(l / (DECELERATION_RATE - 1.0)));

        // Normalized the velocity parameters
        float normVelX;
        float normVelY;
        // Avoids dividing by zero. With zero speed, l is negative infinity, so both distance and
        // duration come out as 0.
        if (velocity == 0) {
            normVelX = 1;
            normVelY = 1;
        } else {
            normVelX = velocityX / velocity;
            normVelY = velocityY / velocity;
        }
        // Same example: speed 2000 gives 800 × e^0 = 800 px; speed 4000 gives about 2390 px.
        int distance = (int) (ALPHA * Math.exp((DECELERATION_RATE / (DECELERATION_RATE - 1.0)) * l));

        Constants.Rect from = _layoutContainer.getBounds();

        // The target is the current origin plus the unit direction times the distance, truncated
        // to int.
        int deltaX = (int) (from.origin.x + Math.round(normVelX * distance));
        int deltaY = (int) (from.origin.y + Math.round(normVelY * distance));

        Page page = _layoutContainer.getPageModel();
        if (page instanceof Spread) {
            Spread pageSpread = (Spread) page;

            // For an unzoomed spread that allows snapping, the fling may not leave the current
            // page.
            if (!pageSpread.getPages().isEmpty() && !_layoutContainer.isScaled() && _layoutContainer.currentSpreadCanSnap()) {
                int currentPageIndex = _layoutContainer.getCurrentPageIndexInSpread();
                Page iCurrentPage = pageSpread.getPages().get(currentPageIndex);

                double screenFitScale = _layoutContainer.getScreenFitScale();
                double pageFixXSize = iCurrentPage.getSize().width * screenFitScale * (_layoutContainer.getScale());
                double sizePage = pageSpread.getXPositionForPage(currentPageIndex) * (screenFitScale * (_layoutContainer.getScale()));
                Constants.Rect parentBounds = _layoutContainer.getParentBounds();

                // Clamps x between the page's left edge at the screen's left and its right edge at
                // the screen's right. Example: page position 1000, width 1200, parent 800 gives
                // the range -1399 to -1000, so a target of -2000 becomes -1399.
                int endXPos = Math.max(Math.min(deltaX, (int) (-sizePage)), (int) -Math.round((sizePage + pageFixXSize - parentBounds.size.width - 1)));

                // The duration shrinks in proportion to the share of the travel kept after
                // clamping, with a floor of 200 ms.
                int newDuration = (int) (duration * Math.abs(from.origin.x - endXPos) / (Math.abs(from.origin.x - deltaX)));

                newDuration = Math.max(newDuration, 200);

                deltaX = endXPos;
                duration = newDuration;
            }
        }

        // The start and end values are passed as x, y pairs, which is the order the fling frame
        // handler reads them in.
        _animationFling.startAnimation((float) from.origin.x, deltaX, (float) from.origin.y, deltaY, duration);
    }

    /**
     * Start an animated movement in the content.
     */
    public void startAnimationMoveTo(double x, double y, double ratio, int duration, boolean withinLimit) {
        // Limits stay disabled while the navigation animation runs
        _layoutContainer.disableLimit();
        // The target is clamped while the limits are already disabled. Stopping the previous
        // navigation afterwards runs its stop handling, which calls enableLimit; this animation's
        // start then disables the limits again.
        Constants.Point result = applyLimitToTransformation(x, y, ratio, withinLimit);

        this.stopAnimationNavigation();

        Constants.Rect from = _layoutContainer.getBounds();
        double fromZoom = _layoutContainer.getScale();

        // Slot order is x, y, zoom, which the manager's onAnimationMultipleChanged reads back.
        fromVal[0] = (float) from.origin.x;
        fromVal[1] = (float) from.origin.y;
        fromVal[2] = (float) fromZoom;

        toVal[0] = (float) result.x;
        toVal[1] = (float) result.y;
        toVal[2] = (float) ratio;

        // Set before the animation starts so the first frames already skip per-frame limits in the
        // shared handler.
        _isAnimatedNavigation = true;
        // The container learns the start and end translation and zoom before the first frame.
        _layoutContainer.onAnimationStart(from.origin.x, from.origin.y, result.x, result.y, fromZoom, ratio);
        _animationNavigation.startAnimation(fromVal, toVal, temp, duration);
    }

    public void startAnimationMoveTo(double x, double y, double ratio, boolean withinLimit) {
        // Limits stay disabled while the navigation animation runs
        _layoutContainer.disableLimit();
        // Same as the overload above, except that PDF tiling is stopped and the duration is fixed
        // at 750 ms. Because navigation is neither snap nor fling, restoreState resumes tiling
        // when it ends.
        Constants.Point result = applyLimitToTransformation(x, y, ratio, withinLimit);

        this.stopAnimationNavigation();
        this._layoutContainer.stopPDFTile();

        Constants.Rect from = _layoutContainer.getBounds();
        double fromZoom = _layoutContainer.getScale();

        fromVal[0] = (float) from.origin.x;
        fromVal[1] = (float) from.origin.y;
        fromVal[2] = (float) fromZoom;

        toVal[0] = (float) result.x;
        toVal[1] = (float) result.y;
        toVal[2] = (float) ratio;

        _isAnimatedNavigation = true;
        _layoutContainer.onAnimationStart(from.origin.x, from.origin.y, result.x, result.y, fromZoom, ratio);

        _animationNavigation.startAnimation(fromVal, toVal, temp, 750);
    }

    /**
     * Start an animated movement in the content.
     */
    public void startAnimationMoveTo(float x, float y) {
        // Moves only the position, through the move-to animation; a running navigation animation
        // is not stopped, and the target is not pre-clamped.
        this.stopAnimationMoveTo();

        Constants.Rect from = _layoutContainer.getBounds();
        _animationMoveTo.startAnimation((float) from.origin.x, x, (float) from.origin.y, y, 750);
    }

    /**
     * This overload also stops navigation, so the two animations never write the origin at the
     * same time.
     */
    public void startAnimationMoveTo(float x, float y, int duration) {
        this.stopAnimationMoveTo();
        this.stopAnimationNavigation();

        Constants.Rect from = _layoutContainer.getBounds();
        _animationMoveTo.startAnimation((float) from.origin.x, x, (float) from.origin.y, y, duration);
    }

    public void startAnimationMoveToRect(Constants.Rect iRectToMove, double iZoom) {
        // Delegates to the screen-relative overload with limits enforced.
        startAnimationMoveToRect(iRectToMove, iZoom, true);
    }

    public void startAnimationMoveToRect(Constants.Rect iRectToMove, double iZoom, int duration) {
        // The rectangle is treated as fractions of the container's original size; for example, x =
        // 0.25 on a width of 2000 gives 500.
        Constants.Rect frame = _layoutContainer.getParentBounds();

        double pageContainerOriginalWidth = _layoutContainer.getOriginalSize().width;
        double pageContainerOriginalHeight = _layoutContainer.getOriginalSize().height;
        double translationX = iRectToMove.origin.x * pageContainerOriginalWidth;
        double translationY = iRectToMove.origin.y * pageContainerOriginalHeight;
        double width = iRectToMove.size.width * pageContainerOriginalWidth;
        double height = iRectToMove.size.height * pageContainerOriginalHeight;
        double viewRatio = iZoom;

        // The zoom is kept between 1 and the container's maximum.
        if (viewRatio > _layoutContainer.getZoomMax()) {
            viewRatio = _layoutContainer.getZoomMax();
        } else if (viewRatio < 1.0f) {
            viewRatio = 1.0f;
        }

        // 1- Compute the ratio to adapt the rect target with the content
        // current ratio
        // 2- Compute the saved vertical and horizontal padding
        // 3- Adapt the translation x and translation y with these padding values
        translationY *= viewRatio;
        width *= viewRatio;
        height *= viewRatio;
        // The page padding is scaled by the zoom and added to the horizontal offset.
        translationX = (translationX * viewRatio) + (_layoutContainer.getPageHorizontalPadding() * viewRatio);

        // Add the modified offset to the translation
        translationY = translationY + (_layoutContainer.getPageVerticalPadding() * viewRatio)
                        + ((float) _layoutContainer.getBottomOffset()) / 2.0f;

        // Center the rect on the screen
        translationX = translationX - ((frame.size.width - width) / 2.0f);
        // Subtracting half the spare screen space centres the zone; a zone larger than the screen
        // gives a negative margin, which pushes it the other way.
        translationY = translationY - ((frame.size.height - height) / 2.0f);

        // The content origin is the negative of the point brought to the screen's top-left.
        translationX = -translationX;
        translationY = -translationY;

        // Limits are enforced and the caller's duration is used.
        startAnimationMoveTo(translationX, translationY, viewRatio, duration, true);
    }

    public void startAnimationMoveToRect(Constants.Rect iRectToMove, double iZoom, boolean withinLimit) {
        // computeRelativeRectToScreen returns the target zone already in screen units at the
        // target zoom.
        Constants.Rect rectToReach = _layoutContainer.computeRelativeRectToScreen(iRectToMove, iZoom, withinLimit);

        Constants.Rect screenRect = _layoutContainer.getParentBounds();

        double viewRatio = iZoom;
        // The upper zoom bound applies only when limits are enforced; the lower bound of 1 always
        // applies.
        if (withinLimit && viewRatio > _layoutContainer.getZoomMax()) {
            viewRatio = _layoutContainer.getZoomMax();
        } else if (viewRatio < 1.0f) {
            viewRatio = 1.0f;
        }

        // Preload the new tile of the PDF
        _layoutContainer.preloadPDFTiles(rectToReach);

        double translationX = rectToReach.origin.x;
        double translationY = rectToReach.origin.y;

        // Center the rect on the screen
        translationX = translationX - ((screenRect.size.width - rectToReach.size.width) / 2);
        // Centres the zone: subtract half the free space, then negate to get the content origin.
        translationY = translationY - ((screenRect.size.height - rectToReach.size.height) / 2);

        translationX = -translationX;
        translationY = -translationY;

        // Uses the fixed 750 ms overload, which also stops PDF tiling.
        startAnimationMoveTo(translationX, translationY, viewRatio, true);
    }

    /**
     * Animates the bottom offset back to zero.
     */
    public void startAnimationRemoveBottomOffset() {

        // A zero offset starts nothing, so no start or end events fire.
        if (_layoutContainer.getBottomOffset() != 0) {
            this.stopAnimationRemoveBottomOffset();

            // Both channels run from the current offset to 0; the frame handler reads only the
            // first.
            _animationBottomOffset.startAnimation(_layoutContainer.getBottomOffset(), 0, _layoutContainer.getBottomOffset(), 0, 750);
        }
    }

    /**
     * Start an animated movement snapping the content to a page of the spread:
     * the previous page if {velocityX} is above 700, the next page if it is
     * below -700, otherwise a page chosen from the gesture direction.
     */
    public void startAnimationSnap(float velocityX, float velocityY, ITouchEventWell.GestureDirection gestureDirection) {

        // A new snap request is ignored while one is running, so the first target stands.
        if (_animationSnap.isAnimationRunning()) {
            return;
        }

        // The page model is cast to Spread below without a check, so this method requires a
        // Spread.
        int currentPageIndex = _layoutContainer.getCurrentPageIndexInSpread();

        Page page = _layoutContainer.getPageModel();

        double screenFitScale = _layoutContainer.getScreenFitScale();

        Constants.Rect from = _layoutContainer.getBounds();
        Constants.Rect frame = _layoutContainer.getParentBounds();

        int nextPageIndex = 0;

        boolean forward = false;

        // Without velocity, the target page depends on the gesture direction
        // and on the current position
        if (velocityX == 0 && velocityY == 0) {
            // With no velocity, the gesture direction proposes a page, then the checks below may
            // keep the current one.
            forward = false;

            // A Left gesture proposes the following page with forward false; Right proposes the
            // preceding page with forward true.
            if (gestureDirection == ITouchEventWell.GestureDirection.Left) {
                forward = false;
                nextPageIndex = currentPageIndex + 1;
            } else if (gestureDirection == ITouchEventWell.GestureDirection.Right) {
                forward = true;
                nextPageIndex = currentPageIndex - 1;
            } else {
                forward = false;
                nextPageIndex = currentPageIndex;
            }

            nextPageIndex = Math.min(nextPageIndex, ((Spread) page).getPages().size() - 1);
            nextPageIndex = Math.max(nextPageIndex, 0);

            // The width includes the current scale, but the position below uses the screen-fit
            // scale only.
            double previousPageWidth = ((Spread) page).getPages().get(nextPageIndex).getSize().width * screenFitScale * _layoutContainer.getScale();
            double previousPagePositionX = (((Spread) page).getXPositionForPage(nextPageIndex) * screenFitScale);

            // A page wider than the screen whose left edge is within half a screen of the view
            // keeps the current page.
            if (previousPageWidth > frame.size.width && Math.abs(from.origin.x + previousPagePositionX) < frame.size.width / 2) {
                forward = false;
                nextPageIndex = currentPageIndex;
            } else if (!(previousPageWidth < frame.size.width)) {
                nextPageIndex = currentPageIndex;
            } else if (forward && Math.abs(from.origin.x + previousPagePositionX) > previousPageWidth / 2) {
                forward = false;
                nextPageIndex = currentPageIndex;
            } else if (!forward && (frame.size.width - Math.abs(previousPagePositionX + from.origin.x)) < previousPageWidth / 2) {
                forward = true;
                nextPageIndex = currentPageIndex;
            }
        } else {
            // Above 700 goes to the preceding page and below -700 to the following one; anything
            // between stays on the current page.
            if (velocityX > 700) {
                nextPageIndex = currentPageIndex - 1;
                forward = true;
            } else if (velocityX < -700) {
                nextPageIndex = currentPageIndex + 1;
                forward = false;
            } else {
                nextPageIndex = currentPageIndex;
                forward = false;
            }
        }

        // Clamped again because the velocity branch can point past either end of the spread.
        nextPageIndex = Math.min(nextPageIndex, ((Spread) page).getPages().size() - 1);
        nextPageIndex = Math.max(nextPageIndex, 0);

        // Compute the destination offset
        double nextXPosition = ((Spread) page).getXPositionForPage(nextPageIndex) * screenFitScale;

        if (forward) {
            // With forward set, a page wider than the screen is aligned by its right edge.
            // Example: position 1000, width 1200, frame 800 gives 1400.
            double nextPageWidth = ((Spread) page).getPages().get(nextPageIndex).getSize().width * screenFitScale;

            if (nextPageWidth > frame.size.width) {
                nextXPosition = nextXPosition + nextPageWidth - frame.size.width;
            }
        }

        Constants.PageDisplay pageDisplayMode = _layoutContainer.getPageDisplayMode();
        // In smart fit modes, the last page of the spread is shifted by the
        // left padding
        if ((pageDisplayMode == Constants.PageDisplay.PageDisplaySmartFit || pageDisplayMode == Constants.PageDisplay.PageDisplaySmartFitCenter)
                        && ((Spread) page).getPages().size() - 1 == currentPageIndex)
            nextXPosition += _layoutContainer.getPaddingLeft();

        nextXPosition = -(nextXPosition);

        // The duration is proportional to the distance travelled over the container width; for
        // example, 400 px over 800 px gives 500 ms. A zero distance gives 0 ms.
        int duration = (int) (Math.abs(nextXPosition - from.origin.x) / from.size.width * 1000.0);

        // The y channel starts and ends at the current y, so only x moves.
        _animationSnap.startAnimation((float) from.origin.x, (float) nextXPosition, (float) from.origin.y, (float) from.origin.y, duration);
    }

    /**
     * Start an animated zoom in the content.
     */
    public void startAnimationZoomTo(double ratio) {
        // Both zoom animations are stopped so only one writes the scale.
        this.stopAnimationZoomTo();

        double fromZoom = _layoutContainer.getScale();
        // The zoom value fills both channels, and the frame handler reads only the first.
        _animationZoom.startAnimation((float) fromZoom, (float) ratio, (float) fromZoom, (float) ratio, 750);
    }

    /**
     * Start an animated zoom in the content. But put the zoom center as point
     * of reference.
     */
    public void startAnimationZoomTo(double ratio, double x, double y) {
        // Reuses the buffers that navigation fills; the slot order here is zoom, x, y.
        this.stopAnimationZoomTo();

        double fromZoom = _layoutContainer.getScale();
        fromVal[0] = (float) fromZoom;
        fromVal[1] = (float) x;
        fromVal[2] = (float) y;

        toVal[0] = (float) ratio;
        toVal[1] = (float) x;
        toVal[2] = (float) y;

        // The centre stays fixed at x, y while only the scale channel changes.
        _animationZoomTo.startAnimation(fromVal, toVal, temp, 750);
    }

    /**
     * Stop all animations
     */
    public void stopAllAnimations() {
        // Each stop runs that animation's stop handling, so quality, limits and events are
        // restored once for every animation that was running.
        if (_animationBottomOffset.isAnimationRunning()) {
            _animationBottomOffset.stopAnimation();
        }

        if (_animationFling.isAnimationRunning()) {
            _animationFling.stopAnimation();
        }

        if (_animationMoveTo.isAnimationRunning()) {
            _animationMoveTo.stopAnimation();
        }

        if (_animationNavigation.isAnimationRunning()) {
            _animationNavigation.stopAnimation();
        }

        if (_animationSnap.isAnimationRunning()) {
            _animationSnap.stopAnimation();
        }

        if (_animationZoom.isAnimationRunning()) {
            _animationZoom.stopAnimation();
        }

        if (_animationZoomTo.isAnimationRunning()) {
            _animationZoomTo.stopAnimation();
        }
    }

    /**
     * Stop the animated fling movement in the content.
     */
    public void stopAnimationFling() {
        // Stopping runs the shared stop handling, which broadcasts the end events.
        if (_animationFling.isAnimationRunning()) {
            _animationFling.stopAnimation();
        }
    }

    /**
     * Stop the animated movement in the content.
     */
    public void stopAnimationMoveTo() {
        if (_animationMoveTo.isAnimationRunning()) {
            _animationMoveTo.stopAnimation();
        }
    }

    /**
     * A stopped navigation is reported to listeners as ended.
     */
    public void stopAnimationNavigation() {
        if (_animationNavigation.isAnimationRunning()) {
            _animationNavigation.stopAnimation();
        }
    }

    public void stopAnimationRemoveBottomOffset() {
        if (_animationBottomOffset.isAnimationRunning()) {
            _animationBottomOffset.stopAnimation();
        }
    }

    public void stopAnimationSnap() {
        if (_animationSnap.isAnimationRunning()) {
            _animationSnap.stopAnimation();
        }
    }

    /**
     * Stop the animated zoom in the content.
     */
    public void stopAnimationZoomTo() {
        // Stops both zoom variants, so startAnimationZoomTo with either signature cancels the
        // other.
        if (_animationZoom.isAnimationRunning()) {
            _animationZoom.stopAnimation();
        }
        if (_animationZoomTo.isAnimationRunning()) {
            _animationZoomTo.stopAnimation();
        }
    }
}
