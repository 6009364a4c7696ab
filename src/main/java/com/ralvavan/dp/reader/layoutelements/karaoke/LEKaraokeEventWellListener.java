/*
 * Turns touches on a karaoke sub-layout into taps for LEKaraoke: gestures the base listener does
 * not consume but can handle are checked, and a confirmed single tap is converted from screen to
 * element-relative coordinates and passed to LEKaraoke.onSingleTapConfirmed.
 */
package com.ralvavan.dp.reader.layoutelements.karaoke;

import android.graphics.Point;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayoutEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

public class LEKaraokeEventWellListener extends LESubLayoutEventWellListener {

    /**
     * Reused buffers filled on each gesture, holding the element's screen location and the
     * relative tap point.
     */
    private int[] _lePos;
    private Point _lePoint;

    public LEKaraokeEventWellListener(LESubLayout layoutElement) {
        super(layoutElement);
        _lePos = new int[2];
        _lePoint = new Point();
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType,
            ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {

        boolean result = super.beginGesture(gestureType, gestureDirection,
                point);

        if (!result &&  super.canHandleGesture(gestureType, gestureDirection,
                point)) {
            
            _layoutElement.getLocationOnScreen(_lePos);
            updateLEPoint(point);
            
            if (gestureType.equals(ITouchEventWell.GestureType.SingleTapUpConfirmed)) {
                ((LEKaraoke) getLayoutElement()).onSingleTapConfirmed(_lePoint);
                result = true;
            }
        }

        return result;
    }

    private void updateLEPoint(Constants.Point touchPoint) {
        updateLEPoint(touchPoint.x, touchPoint.y);
    }

    private void updateLEPoint(double x, double y) {
        // Subtracts the element's screen location and truncates, e.g. element at (100, 300) and
        // touch (150.7, 340.2) give (50, 40).
        _lePoint.x = (int) (x - _lePos[0]);
        _lePoint.y = (int) (y - _lePos[1]);
    }

}
