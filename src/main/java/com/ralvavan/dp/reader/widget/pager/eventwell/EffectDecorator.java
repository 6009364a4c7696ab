/*
 * Wraps another PagerLayoutEventWell and forwards gestures to it, falling back to its own
 * inherited scroll handling only when the wrapped well declines a gesture. The inherited
 * _isHandledScrollHorizontal and _isHandledScrollVertical flags then route the scroll methods and
 * endGesture either to that inherited logic or to the wrapped well. Subclasses call effectApplied
 * when they run an effect, and with a time limit beginGesture uses that timestamp to decide
 * whether a following gesture may take over the scroll again.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.SafeHandler;

public abstract class EffectDecorator extends PagerLayoutEventWell {

    public enum EffectType {
        NONE, ELLASTIC, ELLASTICONCE
    };

    /**
     * Direction of the last gesture the wrapped well accepted; a change of direction clears the
     * effect timestamp.
     */
    protected ITouchEventWell.GestureDirection _lastDirection = ITouchEventWell.GestureDirection.None;
    protected Handler _handler = SafeHandler.getInstance().createHandler();
    /**
     * elapsedRealtime of the last effect, or -1 when none is pending.
     */
    protected long _lastEffectTime;
    /**
     * Set only by the two-argument constructor; the other leaves it false, so no time window
     * applies.
     */
    protected boolean _hasTimeLimit;
    private PagerLayoutEventWell _pagerLayoutEventWell;

    public EffectDecorator(PagerLayoutEventWell pagerLayoutEventWell) {
        // The decorator and the wrapped well work on the same PagerLayout.
        super(pagerLayoutEventWell.getPagerLayout());
        _lastEffectTime = -1;
        _pagerLayoutEventWell = pagerLayoutEventWell;
    }

    public EffectDecorator(PagerLayoutEventWell pagerLayoutEventWell, boolean hasTimeLimit) {
        super(pagerLayoutEventWell.getPagerLayout());
        _lastEffectTime = -1;
        _hasTimeLimit = hasTimeLimit;
        _pagerLayoutEventWell = pagerLayoutEventWell;
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
        // The wrapped well is asked first; the inherited logic only sees gestures it refuses.
        boolean result = _pagerLayoutEventWell.beginGesture(gestureType, gestureDirection, point);

        if (result && _lastDirection != gestureDirection) {
            _lastDirection = gestureDirection;
            _lastEffectTime = -1;
        }

        if (!result) {
            result = super.beginGesture(gestureType, gestureDirection, point);
            if (result) {

                // Within 700 ms of an effect the gesture is kept; after 2000 ms the timestamp is
                // dropped and the gesture is still kept; in between both scroll flags are cleared
                // and the gesture is refused. For example, 1200 ms after an effect the gesture is
                // refused and the timestamp reset, so the next gesture skips this check.
                if (_hasTimeLimit && _lastEffectTime > 0) {

                    long time = SystemClock.elapsedRealtime() - _lastEffectTime;

                    if (time > 2000) {
                        _lastEffectTime = -1;
                    }
                    else if (time <= 700) {
                        return result;
                    }
                    else {
                        _isHandledScrollHorizontal = false;
                        _isHandledScrollVertical = false;
                        _lastEffectTime = -1;
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Subclasses call this when an effect runs; it starts the window checked in beginGesture.
     */
    protected void effectApplied() {
        _lastEffectTime = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        boolean result = false;
        // A scroll the decorator took over ends through the inherited logic; every other gesture
        // ends in the wrapped well.
        if (!(_isHandledScrollHorizontal && gestureType == ITouchEventWell.GestureType.ScrollHorizontal)
                && !(_isHandledScrollVertical && gestureType == ITouchEventWell.GestureType.ScrollVertical)) {
            result = _pagerLayoutEventWell.endGesture(gestureType, gestureDirection);
        }
        else {
            result = super.endGesture(gestureType, gestureDirection);
        }

        return result;
    }

    @Override
    public boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Both motion events are replaced by null; only the velocities reach the wrapped well.
        return _pagerLayoutEventWell.fling(null, null, velocityX, velocityY);
    }

    @Override
    public ViewGroup getNewLayout() {
        return _pagerLayoutEventWell.getNewLayout();
    }

    public PagerLayoutEventWell getPagerLayoutEventWell() {
        return _pagerLayoutEventWell;
    }

    @Override
    public AVEDocument.NavigationModeType getSwitchPageEventType() {
        return _pagerLayoutEventWell.getSwitchPageEventType();
    }

    @Override
    public boolean isContainsGesture(Constants.Point point) {
        return _pagerLayoutEventWell.isContainsGesture(point);
    }

    @Override
    public ITouchEventWell.GestureReturn scale(float scaleFactor, float focusX, float focusY) {
        return _pagerLayoutEventWell.scale(scaleFactor, focusX, focusY);
    }

    @Override
    public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent motionEvent, float dx) {
        ITouchEventWell.GestureReturn result = ITouchEventWell.GestureReturn.NotHandled;
        // Routed by the flag set when the gesture began in beginGesture.
        if (_isHandledScrollHorizontal) {
            result = super.scrollHorizontal(motionEvent, dx);
        }
        else {
            result = _pagerLayoutEventWell.scrollHorizontal(motionEvent, dx);
        }

        return result;
    }

    @Override
    public ITouchEventWell.GestureReturn scrollVertical(MotionEvent motionEvent, float dy) {
        ITouchEventWell.GestureReturn result = ITouchEventWell.GestureReturn.NotHandled;
        if (_isHandledScrollVertical) {
            result = super.scrollVertical(motionEvent, dy);
        }
        else {
            result = _pagerLayoutEventWell.scrollVertical(motionEvent, dy);
        }

        return result;
    }

}
