/*
 * Decides which gestures an AbsLEPDF claims. It only takes tap-related gestures, and only while
 * the element is visible and its description has Click actions. A confirmed single tap performs
 * every Click action. Gesture ends and scrolls are never handled.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

import java.util.List;

/**
 * LEPDFEventWellListener is used anytime a LEPDF is added
 * to a ReaderView
 */
public class LEPDFEventWellListener extends LayoutElementEventWellListener<AbsLEPDF<?>> {

    public LEPDFEventWellListener(AbsLEPDF<?> layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point touchOrigin) {
        // Starts from the superclass decision and also requires the element to be visible.
        boolean boolToReturn = super.beginGesture(type, direction, touchOrigin);
        boolToReturn &= ((AbsLEPDF) getLayoutElement()).getVisibility() == View.VISIBLE;

        if (boolToReturn) {
            if (type == ITouchEventWell.GestureType.SingleTapUpConfirmed) {

                // Stays false unless the loop runs, so an empty Click list leaves the tap
                // unclaimed.
                boolToReturn = false;

                List<AveActionDescription> triggeredClickActions = ((LEPDFDescription) getLayoutElement().getLayoutElementDescription())
                                                                    .getAveActions(AveActionDescription.TriggerType.Click);

                for(AveActionDescription action : triggeredClickActions) {
                    // Actions run in list order, and the tap counts as handled as soon as one has
                    // been performed.
                    getLayoutElement().performOnAveAction(action);
                    boolToReturn = true;
                }

            } else if (type == ITouchEventWell.GestureType.OnDown) {

                // The press is claimed only when at least one Click action exists, the same
                // condition that lets a tap do anything.
                if(((LEPDFDescription)((AbsLEPDF) getLayoutElement()).getLayoutElementDescription()).getAveActions(AveActionDescription.TriggerType.Click).size() > 0) {
                    boolToReturn = true;
                } else {
                    boolToReturn = false;
                }

            } else if (type == ITouchEventWell.GestureType.TouchUp) {

                // Same rule as for OnDown: the release is claimed only when there is a Click
                // action to perform.
                if(((LEPDFDescription)((AbsLEPDF) getLayoutElement()).getLayoutElementDescription()).getAveActions(AveActionDescription.TriggerType.Click).size() > 0) {
                    boolToReturn = true;
                } else {
                    boolToReturn = false;
                }
            } else {
                // Any other gesture type is never claimed by this element.
                boolToReturn = false;
            }
        } else {
            boolToReturn = false;
        }

        return boolToReturn;
    }

    @Override
    public boolean endGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
        // No gesture end is ever reported as handled here.
        return false;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
        // Scrolling is never handled here.
        return false;
    }

}
