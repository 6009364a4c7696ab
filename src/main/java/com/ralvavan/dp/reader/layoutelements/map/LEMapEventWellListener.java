/*
 * Adapts touch gestures for a map layout element. Scroll, scale and end gestures go to the base
 * listener unchanged, and no scroll is claimed as handled. beginGesture asks the base class first:
 * if it accepts a confirmed single tap while neither map service is available, a long toast warns
 * the user. If it refuses, the element's bounds are refreshed. beginGesture returns false either
 * way.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.view.MotionEvent;
import android.widget.Toast;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

public class LEMapEventWellListener extends LayoutElementEventWellListener<LEMap> {

    /**
     * Builds a new {@code LEMapEventWellListener} instance.
     * 
     * @param layoutElement the {@code LEMap} instance.
     */
    public LEMapEventWellListener(LEMap layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return super.endGesture(gestureType, gestureDirection);
    }

    @Override
    public ITouchEventWell.GestureReturn scrollVertical(MotionEvent e2, float distanceY) {
        return super.scrollVertical(e2, distanceY);
    }

    @Override
    public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent e2, float distanceX) {
        return super.scrollHorizontal(e2, distanceX);
    }

    @Override
    public ITouchEventWell.GestureReturn scale(float scaleFactor, float focusX, float focusY) {
        return super.scale(scaleFactor, focusX, focusY);
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction) {
        // Returns false for every gesture type and direction, so no scroll is ever reported as
        // handled here.
        return false;
    }

    @Override
    public boolean beginGesture(com.ralvavan.dp.reader.engine.ITouchEventWell.GestureType type, com.ralvavan.dp.reader.engine.ITouchEventWell.GestureDirection direction, Constants.Point endPointPos) {
        if (super.beginGesture(type, direction, endPointPos)) {
            // warn the user on tap when no map service is available
            LEMap leMap = getLayoutElement();
            if (type == ITouchEventWell.GestureType.SingleTapUpConfirmed && !leMap.isAmazonMapsAvailable() && !leMap.isGooglePlayServiceAvailable()) {
                Toast.makeText(leMap.getContext(), R.string.afdpreaderengine_lemap_map_error_text_view, Toast.LENGTH_LONG).show();

            }
        }
        else {
            // Reached only when the base class refuses the gesture.
            getLayoutElement().updateBounds();
        }
        // Returns false on both paths, whatever the base class decided.
        return false;
    }
}
