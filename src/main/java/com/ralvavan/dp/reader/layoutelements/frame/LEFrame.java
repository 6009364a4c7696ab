/*
 * Layout element that paints a flat background, chosen in onPreload by the description's frame
 * type. Type 0 sets a single color. Type 1 sets a two-color gradient running left to right, or top
 * to bottom when the direction is "top". Type 2 only shows a toast, and any other value leaves the
 * background as it was. Every other lifecycle hook is empty, the element reports no memory and
 * registers no event listener.
 */
package com.ralvavan.dp.reader.layoutelements.frame;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.Toast;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;

/**
 * LE : Frame<br/>
 * Create a frame element, basically a color or gradient
 */
public class LEFrame extends LayoutElement<LEFrameDescription> {

	/**
	 * Standard constructor
	 * 
	 * @param context
	 */
	public LEFrame(Context context) {
		super(context);
	}

	/**
	 * Nothing to register, then return null
	 */
	@Override
	public LayoutElementEventWellListener<?> getEventWellListener() {
		return null;
	}

	@Override
	protected long onComputeMemorySize() {
		return 0;
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPreload() {
		final int targetFrameType;

		targetFrameType = _layoutElementDescription.getFrameType();

		// 0: plain color, 1: gradient, 2: complex shape
		if (targetFrameType == 0) {
			setBackgroundColor(_layoutElementDescription.getColor());
		} else if (targetFrameType == 1) {
			// The two description colors become the gradient's start and end, in that order.
			int colors[] = { _layoutElementDescription.getColor1(), _layoutElementDescription.getColor2() };
			GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;

			if ("top".equals(_layoutElementDescription.getGradientDirection())) {
				orientation = GradientDrawable.Orientation.TOP_BOTTOM;
			}

			setBackgroundDrawable(new GradientDrawable(orientation, colors));
		} else if (targetFrameType == 2) {
			((Activity) getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Posted through the hosting activity, so the context must be an Activity. The
					// toast then appears on the UI thread even if preload runs elsewhere.
					Toast.makeText(getContext(), "complex frame shapes not implemented yet !", Toast.LENGTH_LONG).show();
				}
			});
		}

		// Marked loaded for every frame type, including the not-yet-handled ones.
		setLoadContentState(Status.LoadState.Loaded);
	}

	@Override
	public void onLoad() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onParentVisibleRectChange(Constants.Rect visibleViewRect, Constants.Rect boundsRect) {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onUnload() {

	}
}
