/*
 * Turns gesture callbacks from a touch-event source into calls on one LayoutContainer.
 * beginGesture decides whether the container takes a gesture: the start point must be inside its
 * bounds and no navigation animation may be running. It lowers rendering quality for pinches and
 * scrolls, and endGesture restores it. Between begin and end, scale, scrollHorizontal,
 * scrollVertical and fling pass the deltas on to the container or start its animations. The
 * _isScaleGesture flag is shared across calls: a Scale begin sets it, a TouchUp begin clears it,
 * and while it is set long-press reading motions are ignored.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.utils.DeviceUtils;

public class LayoutContainerEventWellListener implements ITouchEventWell {

    protected LayoutContainer _layoutContainer;
    
    /**
     * Set when a Scale gesture is accepted and cleared only by a TouchUp begin, so it can outlast
     * the pinch until the finger lifts.
     */
    private boolean _isScaleGesture;

    public LayoutContainerEventWellListener(LayoutContainer layoutScrollViewer) {
        this._layoutContainer = layoutScrollViewer;
    }

    @Override
    public boolean beginGesture(GestureType gestureType, GestureDirection gestureDirection, Constants.Point initialPoint) {
        // A gesture is a candidate only if it starts inside the bounds returned by
        // getParentBoundsInScreenUpdate and no navigation animation is running.
        boolean handle = _layoutContainer.getParentBoundsInScreenUpdate().contains(initialPoint);
        handle = handle && !_layoutContainer.getNavigationManager().isAnimationRunning();

        if (handle) {
            boolean isHandled = false;

            // //////
            // Scale
            // //////

            if (gestureType == GestureType.Scale && _layoutContainer.isAutorizeScale() && _layoutContainer.getPageModel().getReaderSettings().canZoom()) {
                isHandled = true;
                _isScaleGesture = true;
                _layoutContainer.disableQuality();
            }

            // ///////////////
            // Horizontal scroll
            // ///////////////

            else if (gestureType == GestureType.ScrollHorizontal) {
                // Whether the scroll is taken is left to the container, which decides from the
                // direction alone.
                isHandled = isHandledScroll(gestureType, gestureDirection);

                if (isHandled) {
                    _layoutContainer.disableQuality();
                }
            }

            // ///////////////
            // Vertical scroll
            // ///////////////

            else if (gestureType == GestureType.ScrollVertical) {
                isHandled = isHandledScroll(gestureType, gestureDirection);

                if (isHandled) {
                    _layoutContainer.disableQuality();
                }
            }

            else if (gestureType == GestureType.SingleTapUpConfirmed) {
                // A single tap counts as handled even when no reading motion exists at the tapped
                // point.
                isHandled = true;
                ReadingMotion readingMotion = _layoutContainer.getReadingMotion(initialPoint);

                if (readingMotion != null) {
                    _layoutContainer.getReflowDetector().detectReadingMotion(_layoutContainer, readingMotion, initialPoint, gestureType);
                }
            }

            // ////////
            // LongPress
            // ////////

            else if (gestureType == GestureType.LongPress) {
                isHandled = true;
                ReadingMotion readingMotion = _layoutContainer.getReadingMotion(initialPoint);

                if (readingMotion != null && !_isScaleGesture) {
                    _layoutContainer.getReflowDetector().detectReadingMotion(_layoutContainer, readingMotion, initialPoint, gestureType);
                }
            }

            // ///////////////
            // Touch Up
            // ///////////////

            else if (gestureType == GestureType.TouchUp) {
                isHandled = true;
                _isScaleGesture = false;
            }

            // ///////////////
            // Double Tap
            // ///////////////

            else if (gestureType == GestureType.DoubleTap) {

                // A reading motion at the tapped point takes priority; the zoom toggle runs only
                // when no navigation or animation is running and zooming is allowed.
                ReadingMotion readingMotion = _layoutContainer.getReadingMotion(initialPoint);
                if (readingMotion != null) {
                    _layoutContainer.getReflowDetector().detectReadingMotion(_layoutContainer, readingMotion, initialPoint, gestureType);
                }
                else if (!_layoutContainer.getNavigationManager().isRunning() && !_layoutContainer.getAnimationsManager().isRunning()
                        && _layoutContainer.getPageModel().getReaderSettings().canZoom()) {
                    double oldScale = _layoutContainer.getScale();

                    // Zoom in when not zoomed yet, otherwise zoom out
                    isHandled = !(oldScale > 1);
                    float requestedScaleFactor = (float) ((isHandled) ? _layoutContainer.getZoomMax() : 0.5F);
                    double newScaleFactor = _layoutContainer.applyLimitScale(requestedScaleFactor / oldScale);

                    float newScale = (float) (oldScale * newScaleFactor);

                    // The center of the display is the pivot that the tapped point is brought to.
                    Point screenSize = DeviceUtils.getDisplaySize(_layoutContainer.getContext());
                    double centerScreenX = screenSize.x / 2d;
                    double centerScreenY = screenSize.y / 2d;

                    RectF _actualViewedBounds = _layoutContainer.getBounds().toRectF();
                    // Zooming out on a PDF animates to the current page's bounds within the spread
                    // instead of pivoting on the tap.
                    if (!isHandled && _layoutContainer._currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
                        Constants.Rect bounds = _layoutContainer.getRelativeCurrentPageBoundsInSpread();
                        _layoutContainer.removeBottomOffset();
                        _layoutContainer.getAnimationsManager().startAnimationMoveToRect(bounds, newScale);
                    }
                    else
                    {
                        Matrix _transformMatrix = new Matrix();
                        // Shifts the viewed bounds so the tapped point lands at the screen center;
                        // on a 1000x800 screen, a tap at (700, 400) shifts by (-200, 0).
                        _transformMatrix.postTranslate((float) -(initialPoint.x - centerScreenX), (float) -(initialPoint.y - centerScreenY));
                        _transformMatrix.mapRect(_actualViewedBounds);

                        _transformMatrix.reset();
                        // Then scales about the screen center by newScale over the current scale;
                        // the top-left of the result is where the move animation ends.
                        _transformMatrix.postScale((float) (newScale / _layoutContainer.getScale()), (float) (newScale / _layoutContainer.getScale()),
                                (float) centerScreenX, (float) centerScreenY);
                        _transformMatrix.mapRect(_actualViewedBounds);

                        _layoutContainer.getAnimationsManager().startAnimationMoveTo(_actualViewedBounds.left, _actualViewedBounds.top, (double) newScale, false);
                    }
                }

                // A double tap is always reported as handled, so the earlier isHandled value only
                // chose the zoom direction.
                isHandled = true;
            }

            else if (gestureType == GestureType.OnDown) {
                // Touching down stops all four kinds of animation so the finger takes over. OnDown
                // is never marked handled, yet quality stays off because it is excluded from the
                // re-enable below.
                _layoutContainer.getAnimationsManager().stopAnimationMoveTo();
                _layoutContainer.getAnimationsManager().stopAnimationFling();
                _layoutContainer.getAnimationsManager().stopAnimationSnap();
                _layoutContainer.getAnimationsManager().stopAnimationNavigation();

                _layoutContainer.disableQuality();

                _layoutContainer.updateBounds();
            }

            if (isHandled) {
                // The container's catch-begin hook fires only for gestures this listener accepted.
                _layoutContainer.performCatchBeginGesture(gestureType, gestureDirection, initialPoint);
            }

            handle = isHandled;
        }

        // A rejected gesture gets quality back, except OnDown, which has just turned it off on
        // purpose.
        if (!handle && gestureType != GestureType.OnDown) {
            _layoutContainer.enableQuality();
        }

        return handle;
    }

    @Override
    public boolean endGesture(GestureType gestureType, GestureDirection gestureDirection) {
        // endGesture always reports handled.
        boolean handle = true;

        if (gestureType == GestureType.Scale || gestureType == GestureType.ScrollHorizontal || gestureType == GestureType.ScrollVertical) {

            if (!_layoutContainer.getAnimationsManager().isRunning()) {
                _layoutContainer.enableQuality();
            }
        }

        if (gestureType == GestureType.Scale) {
            _layoutContainer.applyLimitScaleAnimation();
        }

        // Scrolls and flings end with touchUp; only horizontal scrolls also fire the
        // scroll-finished hook.
        if (gestureType == GestureType.ScrollHorizontal || gestureType == GestureType.ScrollVertical || gestureType == GestureType.Fling) {
            _layoutContainer.touchUp(gestureType, gestureDirection);
        }

        if (gestureType == GestureType.ScrollHorizontal) {
            _layoutContainer.performHorizontalScrollFinished();
        }

        // The container closes its own gesture state before the catch-end hook is notified.
        _layoutContainer.endGesture(gestureType);

        _layoutContainer.performCatchEndGesture(gestureType, gestureDirection);

        return handle;
    }

    @Override
    public boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // fling always returns false, even when it starts an animation.
        boolean handled = false;

        // The container must accept the fling first; animationShouldSnap then chooses between a
        // free fling and a snap animation.
        if (_layoutContainer.performPageFlinged(velocityX, velocityY)) {
            if (!_layoutContainer.animationShouldSnap()) {
                _layoutContainer.getAnimationsManager().startAnimationFling(velocityX, velocityY);
            }
            else {
                _layoutContainer.getAnimationsManager().startAnimationSnap(velocityX, velocityY, null);
            }
        }
        return handled;
    }

    public LayoutContainer getLayoutContainer() {
        return _layoutContainer;
    }

    @Override
    public boolean isContainsGesture(Constants.Point point) {
        return _layoutContainer.getParentBoundsInScreenUpdate().contains(point);
    }

    @Override
    public boolean isHandledScroll(GestureType gestureType, GestureDirection direction) {
        return _layoutContainer.isHandledScroll(direction);
    }

    @Override
    public GestureReturn scale(float focusX, float focusY, float tmpScale) {
    	// The default result is DispatchNotHandled for a SubLayoutContainer and NotHandled
    	// otherwise; it becomes Handled only when setScaleFactor reports success.
    	GestureReturn gReturn = ((_layoutContainer instanceof SubLayoutContainer) ? GestureReturn.DispatchNotHandled : GestureReturn.NotHandled);
        if (_layoutContainer.isAutorizeScale() && _layoutContainer.getPageModel().getReaderSettings().canZoom()) {
            boolean handled = _layoutContainer.setScaleFactor(focusX, focusY, tmpScale, true);
            if (handled) {
            	gReturn = GestureReturn.Handled;
            }
        }
        return gReturn;
    }

    @Override
    public GestureReturn scrollHorizontal(MotionEvent event, float distanceX) {

        boolean handled = false;
        // The move is applied only if the container allows the horizontal scroll, and the bounds
        // are refreshed afterwards; anything not applied is returned as DispatchNotHandled.
        if (_layoutContainer.performHorizontalPageScrolled(distanceX)) {
            handled = _layoutContainer.addMoveX(distanceX);
            _layoutContainer.updateBounds();
        }
        return (handled) ? GestureReturn.Handled : GestureReturn.DispatchNotHandled;
    }

    @Override
    public GestureReturn scrollVertical(MotionEvent event, float distanceY) {

        boolean handled = false;
        // Works like the horizontal case, but on the y axis.
        if (_layoutContainer.performVerticalPageScrolled(distanceY)) {
            handled = _layoutContainer.addMoveY(distanceY);
            _layoutContainer.updateBounds();
        }
        return (handled) ? GestureReturn.Handled : GestureReturn.DispatchNotHandled;
    }

}
