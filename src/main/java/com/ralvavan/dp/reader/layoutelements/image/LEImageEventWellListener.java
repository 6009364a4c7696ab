package com.ralvavan.dp.reader.layoutelements.image;

import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Implementation of {@link ITouchEventWell} to manage {@link LEImage}.
 * 
 */
public class LEImageEventWellListener extends LayoutElementEventWellListener<LEImage> {
	
	public LEImageEventWellListener(LEImage layoutElement) {
        super(layoutElement);
    }

	@Override
	public boolean beginGesture(GestureType inType, GestureDirection inDirection, Constants.Point inPoint) {
		
		//check whether the gesture has to be managed
		boolean handled = super.beginGesture(inType, inDirection, inPoint);

		//not manage the gesture if the element is not visible
		handled &= getLayoutElement().getVisibility() == View.VISIBLE;
        // When the gesture is refused, a button's color filter is cleared so it cannot stay in its
        // pressed look.
        if (!handled) {
			//reset the button if needed
			if (getLayoutElement().getLayoutElementDescription().isButton()) {
				getLayoutElement().disableColorFilter();
			}

			return handled;
		}

		// From here the base class answer is replaced: only buttons claim OnDown and TouchUp, and
		// every other type starts as not handled.
		if (inType == GestureType.OnDown) {
			//handle the button on down if needed
			if (getLayoutElement().getLayoutElementDescription().isButton()) {
				getLayoutElement().enableColorFilter();
				handled = true;
			} else {
				handled = false;
			}
		} else if (inType == GestureType.TouchUp) {
			//handle the button on up if needed
			if (getLayoutElement().getLayoutElementDescription().isButton()) {
				getLayoutElement().disableColorFilter();
				handled = true;
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}

		// A confirmed tap releases the button tint and fires every Click action. It counts as
		// handled if the element is a button or at least one action ran.
		if (inType == GestureType.SingleTapUpConfirmed) {
			//handle the button on tap up if needed
			if (getLayoutElement().getLayoutElementDescription().isButton()) {
				getLayoutElement().disableColorFilter();
				handled = true;
			}

			//handle the click on AVE object if needed
			List<AveActionDescription> aveActions = getLayoutElement().getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click);
			for (AveActionDescription aveActionDescription : aveActions) {
				getLayoutElement().performOnAveAction(aveActionDescription);
			}
			
			handled |= aveActions.size() > 0;
		}


        // Reached only when the element is visible and the base class accepted the gesture. A
        // double tap then always consumes the gesture.
        if (getLayoutElement().getLayoutElementDescription().isFullScreen() && inType.equals(GestureType.DoubleTap)){
			getLayoutElement().runFullscreenMode();
			return true;
        }
		return handled;
	}

	/**
	 * End gestures and scrolls are never claimed by this listener.
	 */
	@Override
	public boolean endGesture(GestureType gestureType, GestureDirection direction) {
		return false;
	}
	
	@Override
	public boolean isHandledScroll(GestureType gestureType,	GestureDirection direction) {
		return false;
	}

	
}
