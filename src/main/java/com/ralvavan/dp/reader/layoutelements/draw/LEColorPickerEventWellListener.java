package com.ralvavan.dp.reader.layoutelements.draw;

import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Event well listener for {@link LEColorPicker}.
 */
public class LEColorPickerEventWellListener extends LayoutElementEventWellListener<LEColorPicker> {

    /**
     * Much like {@link LEDrawEventWellListener}
     */

    private int[] _lePos = new int[2];
    /**
     * Holds the element's screen origin, refreshed on every tap before the point is converted.
     */
    private Constants.Point _lePoint = new Constants.Point();

    /**
     * Construct a new LEColorPickerEventWellListener for the provided {@link LEColorPicker}
     * 
     * @param picker
     *            The {@link LEColorPicker} to listen.
     */
    public LEColorPickerEventWellListener(LEColorPicker picker) {
        super(picker);
    }

    /**
     * Update the point to the LE point.
     * 
     * @param x
     *            The x.
     * @param y
     *            The y.
     */
    private void updateLEPoint(double x, double y) {
        // Converts a screen point to element-local coordinates: screen (300, 500) with the element
        // at (100, 200) gives (200, 300).
        _lePoint.x = (int) (x - _lePos[0]);
        _lePoint.y = (int) (y - _lePos[1]);
    }

    /**
     * Update the point to the LE point.
     * 
     * @param point
     *            The screen point.
     */
    private void updateLEPoint(Constants.Point point) {
        updateLEPoint(point.x, point.y);
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection dir, Constants.Point point) {
        boolean ret = super.beginGesture(type, dir, point) && getLayoutElement().getVisibility() == View.VISIBLE;
        if (ret) {
            // Only confirmed single taps pick a color; other gestures still return ret but do
            // nothing.
            boolean isSimpleTap = type == ITouchEventWell.GestureType.SingleTapUpConfirmed;

            if (isSimpleTap) {
                _layoutElement.getLocationOnScreen(_lePos);
                updateLEPoint(point);
                getLayoutElement().performNotifyForCoords((int) _lePoint.x, (int) _lePoint.y);
            }
        }

        return ret;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection dir) {
        // Scrolls are never claimed by the color picker.
        return false;
    }
}
