/*
 * Turns touch gestures on a toggle button into selection and actions. Depending on the
 * description's touch type, either the down or the release selects the button and runs its Click
 * actions. A button configured to gray when pressed is grayed on down and restored on release.
 * Single taps are consumed, and any gesture the base check rejects, or that hits a hidden button,
 * clears the pressed state.
 */
package com.ralvavan.dp.reader.layoutelements.togglebutton;

import android.graphics.PorterDuff;
import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;

import java.util.List;

public class LEToggleButtonEventWellListener extends LayoutElementEventWellListener<LEToggleButton> {

	/**
	 * Set by a down so that a later TouchUp acts. It is cleared only when a gesture is rejected or
	 * the button is hidden, not on release.
	 */
	private boolean _clicked = false;

	public LEToggleButtonEventWellListener(LEToggleButton layoutElement) {
		super(layoutElement);
	}

	/**
	 * Selects the button before running every Click action in order. The event is consumed only
	 * when at least one action exists, so a button with no actions lets the touch pass on unless
	 * graying consumes it.
	 */
	private boolean performAveActions() {
		getLayoutElement().onSelectionChange(true);

		boolean consume = false;
		List<AveActionDescription> aveActions = getLayoutElement().getLayoutElementDescription().getAveActions(
				AveActionDescription.TriggerType.Click);
		for (AveActionDescription aveActionDescription : aveActions) {
			getLayoutElement().performOnAveAction(aveActionDescription);
		}

		if (aveActions.size() > 0) {
			consume = true;
		}
		return consume;
	}

	@Override
	public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction,
			Constants.Point eventPosition) {

		boolean consumeEvent = false;

		if (super.beginGesture(type, direction, eventPosition)
				&& getLayoutElement().getVisibility() == View.VISIBLE) {

			if (type == ITouchEventWell.GestureType.OnDown) {
				if (getLayoutElement().getLayoutElementDescription().getTouchType() == LEToggleButtonDescription.LEToggleTouchType.OnTouch) {
					consumeEvent = performAveActions();
				}

				if (getLayoutElement().getLayoutElementDescription().isGrayedWhenPressed()) {
					// Semi-transparent black with SRC_ATOP darkens only the opaque pixels of the
					// image.
					getLayoutElement().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
					consumeEvent = true;
				}

				_clicked = true;
			} else if (type == ITouchEventWell.GestureType.TouchUp && _clicked) {
				if (getLayoutElement().getLayoutElementDescription().getTouchType() == LEToggleButtonDescription.LEToggleTouchType.OnRelease) {
					consumeEvent = performAveActions();
				}

				if (getLayoutElement().getLayoutElementDescription().isGrayedWhenPressed()) {
					getLayoutElement().disableColorFilter();
					consumeEvent = true;
				}
			} else if ((type == ITouchEventWell.GestureType.SingleTapUpConfirmed || type == ITouchEventWell.GestureType.SingleTapUp)) {
				// Les taps sont consommés par le bouton
				consumeEvent = true;
			}
		} else {
			// Resets the pressed state so a stale down cannot trigger a later release, and removes
			// any gray left from it.
			_clicked = false;
			consumeEvent = false;
			getLayoutElement().disableColorFilter();
		}

		return consumeEvent;
	}

	@Override
	public boolean endGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
		// End of gesture is never consumed; all handling happens in beginGesture.
		return false;
	}

	@Override
	public boolean isHandledScroll(ITouchEventWell.GestureType gestureType,
			ITouchEventWell.GestureDirection gestureDirection) {
		return false;
	}
}
