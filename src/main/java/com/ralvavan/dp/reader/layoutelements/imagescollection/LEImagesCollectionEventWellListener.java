/*
 * Routes touch gestures for the images collection. A confirmed single tap fires the element's
 * click actions and then the current image's. Scroll, fling and scale gestures go to the child
 * pager's event well when the description allows scrolling, and a double tap opens fullscreen when
 * allowed. A horizontal scroll stops the automatic slideshow when it begins and restarts it when
 * it ends. setPager must be given the pager's event well before gestures arrive;
 * LEImagesCollection does this in its constructor and passes null in onDestroy.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;

import java.util.List;

public class LEImagesCollectionEventWellListener extends LayoutElementEventWellListener<LEImagesCollection> {

	private PagerLayoutEventWell _pagerEventWell;

	public LEImagesCollectionEventWellListener(LEImagesCollection layoutElement) {
		super(layoutElement);
	}

	@Override
	public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point startPoint) {
		// If the base class does not take the gesture, false is returned and nothing else runs.
		boolean onDown = super.beginGesture(type, direction, startPoint);
		if (onDown) {

			// Reset: it becomes true again only if some branch below handles the gesture.
			onDown = false;
			if (type == ITouchEventWell.GestureType.SingleTapUpConfirmed) {

				// LayoutElement
				List<AveActionDescription> invokeActionDescLE = _layoutElement.getLayoutElementDescription()
						.getAveActions(AveActionDescription.TriggerType.Click);
				for (AveActionDescription aveActionDescription : invokeActionDescLE) {
					_layoutElement.performOnAveAction(aveActionDescription);
				}

				// ImageDescription
				LayoutElementDescription imageDesc = _layoutElement.getCurrentLEImageDescription();
				if (imageDesc != null) {
					List<AveActionDescription> invokeActionDesc = imageDesc.getAveActions(AveActionDescription.TriggerType.Click);
					for (AveActionDescription aveActionDescription : invokeActionDesc) {
						_layoutElement.performOnAveAction(aveActionDescription);
					}

					// A tap counts as handled only when click actions exist. If there is no
					// current image, onDown stays false even though the element's own actions ran.
					onDown = invokeActionDescLE.size() > 0 || invokeActionDesc.size() > 0;
				}
			}
			if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
				if (type == ITouchEventWell.GestureType.ScrollHorizontal) {
					_layoutElement.stopAutomaticSlideshow();
				}

				// When scrolling is allowed, the pager well's result replaces the tap result.
				onDown = _pagerEventWell.beginGesture(type, direction, startPoint);
			}

			if (type.equals(ITouchEventWell.GestureType.DoubleTap) && _layoutElement.getLayoutElementDescription().isFullScreen()) {
				_layoutElement.runFullscreenMode();
				// A double tap that opens fullscreen is always reported as handled.
				onDown = true;
			}
		}

		return onDown;
	}

	@Override
	public boolean endGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {

		// Only a horizontal scroll restarts the slideshow.
		if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
			if (type == ITouchEventWell.GestureType.ScrollHorizontal) {
				_layoutElement.startAutomaticSlideshow();
			}
		}
		// The end is forwarded to the pager well even when scrolling is disabled.
		return _pagerEventWell.endGesture(type, direction);
	}

	@Override
	public boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
			// Passes only the velocities; both motion events are replaced by null.
			return _pagerEventWell.fling(null, null, velocityX, velocityY);
		}
		return false;
	}

	@Override
	public boolean isHandledScroll(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
		// Claims every scroll, whatever the type or direction.
		return true;
	}

	@Override
	public ITouchEventWell.GestureReturn scale(float scaleFactor, float focusX, float focusY) {
		if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
			return _pagerEventWell.scale(scaleFactor, focusX, focusY);
		}
		return ITouchEventWell.GestureReturn.NotHandled;
	}

	@Override
	public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent event, float deltaX) {
		if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
			return _pagerEventWell.scrollHorizontal(event, deltaX);
		}
		return ITouchEventWell.GestureReturn.NotHandled;
	}

	@Override
	public ITouchEventWell.GestureReturn scrollVertical(MotionEvent event, float deltaY) {
		if (_layoutElement.getLayoutElementDescription().isCanScroll()) {
			return _pagerEventWell.scrollVertical(event, deltaY);
		}
		return ITouchEventWell.GestureReturn.NotHandled;
	}

	/**
	 * Affectation du pagerEventWell du pager enfant que la collection d'images prend en charge.
	 *
	 * @param pagerEventWell
	 *            {@link PagerLayoutEventWell} du pager enfant que la collection d'images prend en charge
	 */
	public void setPager(PagerLayoutEventWell pagerEventWell) {
		_pagerEventWell = pagerEventWell;
	}
}
