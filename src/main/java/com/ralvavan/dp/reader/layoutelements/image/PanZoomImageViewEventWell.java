package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.widgets.PanZoomImageView;

/**
 * Extends {@link PanZoomImageView} with {@link ITouchEventWell} implementation.
 */
public class PanZoomImageViewEventWell extends PanZoomImageView implements ITouchEventWell {

	/**
	 * Constructor of {@link PanZoomImageViewEventWell}
	 * @param context The context to set
	 */
	public PanZoomImageViewEventWell(Context context) {
		super(context);
	}

	/**
	 * Check if the startGesture is handled by this view.
	 * @return true if handled
	 */
	@Override
	public boolean beginGesture(GestureType inType, GestureDirection inDirection, Constants.Point inPoint) {
		boolean handledScroll = false;

		// A one-unit probe in the gesture direction. A zero result from the limit check means no
		// room to scroll, and the gesture is left to others.
		if (inType == GestureType.ScrollHorizontal) {
			float newGlobalX = -1;
			if (inDirection == GestureDirection.Left) {
				newGlobalX = applyLimitX(-1);
			} else {
				newGlobalX = applyLimitX(1);
			}
			if (newGlobalX != 0) {
				handledScroll = true;
			}
		}

		if (inType == GestureType.ScrollVertical) {
			float newGlobalY = -1;
			if (inDirection == GestureDirection.Top) {
				newGlobalY = applyLimitY(-1);
			} else {
				newGlobalY = applyLimitY(1);
			}
			if (newGlobalY != 0) {
				handledScroll = true;
			}
		}

		if (inType == GestureType.Scale) {
			handledScroll = true;
		}

		//stop current animation
		if (inType == GestureType.OnDown) {
			// OnDown stops any running fling and is always claimed, even when the image cannot
			// move.
			stopAnimationFling();
			return true;
		}

		return handledScroll;
	}

	/**
	 * Check if the end gesture is handled by this view.
	 * @return true if handled
	 */
	@Override
	public boolean endGesture(GestureType inType, GestureDirection Direction) {
		// Only the gesture types that beginGesture can claim are claimed at their end.
		if (inType == GestureType.ScrollHorizontal || inType == GestureType.ScrollVertical || inType == GestureType.Scale) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw touch events are refused here. Panning and zoom are driven by the gesture callbacks
		// of this class.
		return false;
	}

	/**
	 * Manage scale
	 * @param inFactor The scale factor
	 * @param inFocusX The focus x
	 * @param inFocusY The focus Y
	 * @return the "handled" value
	 */
	@Override
	public GestureReturn scale(float inFactor, float inFocusX, float inFocusY) {
		setScaleFactor(inFactor, inFocusX, inFocusY);
		return GestureReturn.Handled;
	}

	/**
	 * Manage scroll horizontal
	 * 
	 * @param e
	 *            The motion event
	 * @param inDistance
	 *            The scroll distance
	 * @return the "GestureReturn" value
	 */
	@Override
	public GestureReturn scrollHorizontal(MotionEvent e, float inDistance) {
		boolean handled = false;
		// The distance is negated to get the image offset: a distance of 30 becomes a move of -30.
		float realG_dx = -inDistance;
		float newGlobalX = applyLimitX(realG_dx);

		// move the image only if it can still scroll in this direction
		if (newGlobalX != 0) {
			handled = true;
			move(realG_dx, 0);
			applyTransform();
		}

		return handled ? GestureReturn.Handled : GestureReturn.NotHandled;
	}

	/**
	 * Manage vertical scroll
	 * 
	 * @param e
	 *            The motion event
	 * @param inDistance
	 *            The scroll distance
	 * @return the "GestureReturn" value
	 */
	@Override
	public GestureReturn scrollVertical(MotionEvent e, float inDistance) {
		boolean handled = false;
		float realG_dy = -inDistance;
		float newGlobalY = applyLimitY(realG_dy);

		// move the image only if it can still scroll in this direction
		if (newGlobalY != 0) {
			handled = true;
			move(0, realG_dy);
			applyTransform();
		}

		return handled ? GestureReturn.Handled : GestureReturn.NotHandled;
	}

	@Override
	public boolean fling(MotionEvent inFirstEvent, MotionEvent inSecondEvent,
			float inVelocityX, float inVelocityY) {
		// Flings are always accepted, even when the image already sits at an edge.
		startAnimationFling(inVelocityX, inVelocityY);
		invalidate();
		
		return true;
	}

	/**
	 * Every scroll is reported as handled here. beginGesture makes the per-direction decision.
	 */
	@Override
	public boolean isHandledScroll(GestureType gestureType,	GestureDirection direction) {
		return true;
	}

	
	/**
	 * Every point counts as inside this view.
	 */
	@Override
	public boolean isContainsGesture(Constants.Point inPoint) {
		return true;
	}
}
