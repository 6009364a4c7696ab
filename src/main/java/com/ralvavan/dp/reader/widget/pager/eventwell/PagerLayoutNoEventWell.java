/*
 * A pager event well that takes no part in touch handling. The constructor turns off the pager's
 * default touch events, and beginGesture never claims a gesture. The hooks do nothing, the
 * navigation mode is NONE and the new layout is the pager itself.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

public class PagerLayoutNoEventWell extends PagerLayoutEventWell {

    public PagerLayoutNoEventWell(PagerLayout pagerLayout) {
        super(pagerLayout);
        pagerLayout.setActivatedDefaultTouchEvent(false);
    }

    @Override
    public void actionEventDown() {
        //nothing to do
    }

    @Override
    public void actionEventUp() {
        //nothing to do
    }

    @Override
    public boolean actionEventMoveX(MotionEvent motionEvent, int distanceX) {
        //nothing to do
        return true;
    }

    @Override
    public boolean actionEventMoveY(MotionEvent motionEvent, int distanceY) {
        //nothing to do
        return true;
    }

    @Override
    public boolean beginGesture(GestureType gestureType, GestureDirection gestureDirection, Constants.Point position) {
        // Because nothing is claimed, the inherited scroll, tap and animation checks never run for
        // this pager.
        return false;
    }

    @Override
    public AVEDocument.NavigationModeType getSwitchPageEventType() {
        return AVEDocument.NavigationModeType.NONE;
    }

    @Override
    public ViewGroup getNewLayout() {
        return this._pagerLayout;
    }

}
