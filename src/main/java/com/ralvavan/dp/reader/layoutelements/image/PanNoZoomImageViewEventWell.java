package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;

/**
 * An image that pans (and flings) but keeps its scale: pinches and double taps are not taken.
 */
public class PanNoZoomImageViewEventWell extends PanZoomImageViewEventWell {

	public PanNoZoomImageViewEventWell(Context context) {
		super(context);
	}

	@Override
	public ITouchEventWell.GestureReturn scale(float inFactor, float inFocusX, float inFocusY) {
		return ITouchEventWell.GestureReturn.NotHandled;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}
}
