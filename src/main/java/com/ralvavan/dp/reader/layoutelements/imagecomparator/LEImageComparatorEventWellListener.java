/*
 * Routes gestures for an image comparator element: touches in the bottom selector strip are
 * replayed as synthetic motion events to a before or after gallery, while other gestures move the
 * comparison cursor, fade the selectors and help, or start fullscreen. beginGesture decides which
 * gallery, if any, holds a faked down and records it in _downBefore or _downAfter.
 * scrollHorizontal then forwards moves to that gallery, and a later TouchUp closes the sequence.
 * _lePos is shared scratch space for screen locations, and _lastDownEvent keeps one down time
 * across a synthetic sequence.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinnerNoInteraction;

public class LEImageComparatorEventWellListener extends LayoutElementEventWellListener<LEImageComparator> 
{
	private Constants.Point _lePoint = new Constants.Point();
	private int[] _lePos = new int[2];
	private Rect _leVisibleRect = new Rect();
	private long _lastDownEvent = 0;
	private boolean _downBefore = false;
	private boolean _downAfter = false;
		
	/**
	 * constructor
	 * 
	 * @param leImageComparator
	 */
	public LEImageComparatorEventWellListener(LEImageComparator leImageComparator) {
		super(leImageComparator);
	}

	/**
	 * Fake a motion event to the gallery
	 * 
	 * @param gallery
	 * @param action
	 * @param X
	 * @param Y
	 */
	private boolean fakeMotionEvent(GalleryAbsSpinnerNoInteraction gallery, int action, float X, float Y){
		// Overwrites _lePos with the gallery's screen location, so callers must refresh it with
		// the element's location before computing _lePoint; screen coordinates become
		// gallery-local by subtracting it.
		gallery.getLocationOnScreen(_lePos);
		// Every synthetic event carries the down time of the last faked down, so the gallery sees
		// one continuous gesture.
		MotionEvent me = MotionEvent.obtain(_lastDownEvent,
				SystemClock.uptimeMillis(), action,
				X - _lePos[0], Y - _lePos[1],
				0);

		final boolean retEvent = gallery.simulateTouchEvent(me);
		// The event is released back to the pool once the gallery has consumed it.
		me.recycle();
		return retEvent;
	}
	
	/**
	 * return true if currently on the afterGallery
	 * @return
	 */
	private boolean onAfterGallery(){
		// The left edge is inclusive at half the width; with width 800, height 600 and a 100 pixel
		// selector strip, x from 400 to 800 and y from 500 to 600 match.
		if ( _layoutElement.needsSelectors() && _layoutElement.isSelectorsVisible() &&
			_lePoint.x > _layoutElement.getWidth()/2-1 && _lePoint.y > _layoutElement.getHeight() - _layoutElement.getSelectorsContainer().getHeight()-1 && 
			_lePoint.x < _layoutElement.getWidth()+1 && _lePoint.y < _layoutElement.getHeight()+1)
			return true;
		return false;
	}

	/**
	 * return true if currently on the beforeGallery
	 * 
	 * @return
	 */
	private boolean onBeforeGallery(){
		// Same strip, left half: with the same sizes x runs from 0 to 400, so x 400 also matches
		// here, and this test wins because beginGesture checks it first.
		if ( _layoutElement.needsSelectors() && _layoutElement.isSelectorsVisible() &&
			_lePoint.x > -1 && _lePoint.y > _layoutElement.getHeight() - _layoutElement.getSelectorsContainer().getHeight()-1 && 
			_lePoint.x < _layoutElement.getWidth()/2+1 && _lePoint.y < _layoutElement.getHeight()+1)
			return true;
		return false;
	}
	
	/**
	 * Returns false when the point is in a side zone of a layout element wider than the visible frame
	 * 
	 * @param point
	 * @return
	 */
	private boolean shouldHandleScrollGesture(Constants.Point point) {
		_layoutElement.getWindowVisibleDisplayFrame(_leVisibleRect);
		int visibleWidth = _leVisibleRect.right - _leVisibleRect.left;
		if (_layoutElement.getWidth() > visibleWidth) {
			// A visible width of 1000 gives a 150 pixel zone, so a raw x of 1 to 149 or 851 to 999
			// is not handled.
			int hotzone = (int) (visibleWidth * .15);
			if ((point.x > 0 && point.x < hotzone)
					|| (point.x > visibleWidth - hotzone && point.x < visibleWidth)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows or not the navigation gallery
	 * @return
	 */
	private boolean shouldShowSelectors() {
		// Bounds are exclusive: a height of 600 means y from 451 to 599.
		if (_layoutElement.needsSelectors()
				&& _lePoint.x > 0
				&& _lePoint.y > (int)(_layoutElement.getHeight() * .75)
				&& _lePoint.x < _layoutElement.getWidth()
				&& _lePoint.y < _layoutElement.getHeight())
			return true;
		return false;
	}

	private void updateLEPoint(double X, double Y) {
		// Converts screen coordinates to element-local ones using whatever _lePos currently holds.
		_lePoint.x = (int) (X - _lePos[0]);
		_lePoint.y = (int) (Y - _lePos[1]);
	}

	private void updateLEPoint(Constants.Point position) {
		updateLEPoint(position.x, position.y);
	}

	@Override
	public boolean isHandledScroll(ITouchEventWell.GestureType type,
			ITouchEventWell.GestureDirection direction) {
		// Always false, so this listener never claims a scroll in advance.
		return false;
	}

	@Override
	public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction,
			Constants.Point position) {
		boolean retEvent = super.beginGesture(type, direction, position);

		// Forward the touch up to the gallery which received a faked down
		if (type==ITouchEventWell.GestureType.TouchUp && _downBefore){
			fakeMotionEvent(_layoutElement.getBeforeGallery(), MotionEvent.ACTION_UP, (float) position.x, (float) position.y);
			_downBefore = false;
		} 
		if (type==ITouchEventWell.GestureType.TouchUp && _downAfter){
			fakeMotionEvent(_layoutElement.getAfterGallery(), MotionEvent.ACTION_UP, (float) position.x, (float) position.y);
			_downAfter = false;
		}

		if (retEvent){
			// Needed because fakeMotionEvent may have left a gallery's location in _lePos.
			_layoutElement.getLocationOnScreen(_lePos);
			updateLEPoint(position);
			if (onBeforeGallery() && _layoutElement.isSelectorsVisible()){
				// Fake the 'Down' event to the before gallery
				if (type == ITouchEventWell.GestureType.OnDown && !_downBefore){
					_lastDownEvent = SystemClock.uptimeMillis();
					fakeMotionEvent(_layoutElement.getBeforeGallery(), MotionEvent.ACTION_DOWN, (float) position.x, (float) position.y);
					_downBefore = true;	
				} else if (type == ITouchEventWell.GestureType.ScrollHorizontal || type == ITouchEventWell.GestureType.SingleTapUpConfirmed){
					// the event stays handled
				} else if ( type == ITouchEventWell.GestureType.ScrollVertical || type == ITouchEventWell.GestureType.Scale){ 
					// Cancel the previous "Down"
					fakeMotionEvent(_layoutElement.getBeforeGallery(), MotionEvent.ACTION_CANCEL, (float) position.x, (float) position.y);
					// After the cancel the gallery no longer holds the gesture, and the vertical
					// scroll or scale is left to other listeners.
					_downBefore = false;
					retEvent = false;
				} else {
					retEvent = false;
				}
			} else if (onAfterGallery() && _layoutElement.isSelectorsVisible()){
				if (type == ITouchEventWell.GestureType.OnDown && !_downAfter){
					_lastDownEvent = SystemClock.uptimeMillis();
					fakeMotionEvent(_layoutElement.getAfterGallery(), MotionEvent.ACTION_DOWN, (float) position.x, (float) position.y);
					_downAfter = true;	
				} else if (type == ITouchEventWell.GestureType.ScrollHorizontal || type == ITouchEventWell.GestureType.SingleTapUpConfirmed){
					// the event stays handled
				} else if ( type == ITouchEventWell.GestureType.ScrollVertical || type == ITouchEventWell.GestureType.Scale) {
					// Cancel the previous "Down"
					fakeMotionEvent(_layoutElement.getAfterGallery(), MotionEvent.ACTION_CANCEL, (float) position.x, (float) position.y);
					_downAfter = false;
					retEvent = false;
				} else {
					retEvent = false;
				}
			} else if (_layoutElement.isLEStateWrong()) {
				retEvent = false;
			} else if (type == ITouchEventWell.GestureType.ScrollHorizontal) {
				retEvent = shouldHandleScrollGesture(position);
				if (retEvent) {
					_layoutElement.startSelectorsFadeOutAnimation();
					_layoutElement.startHelpFadeOutAnimation();
				}
			} else if (type == ITouchEventWell.GestureType.SingleTapUpConfirmed) {
				// A tap in the bottom quarter brings the selectors in; any other tap hides them
				// and moves the cursor to the tapped point.
				if (shouldShowSelectors()) {
					_layoutElement.startSelectorsFadeInAnimation();
				} else {
					_layoutElement.startSelectorsFadeOutAnimation();
					_layoutElement.startHelpFadeOutAnimation();
					_layoutElement.updateCursor(_lePoint);
				}
			} else if (type == ITouchEventWell.GestureType.DoubleTap
					&& _layoutElement.canFullscreen()) {
				_layoutElement.startFullscreen();
			} else {
				retEvent = false;
			}
		}
		return retEvent;
	}

	@Override
	public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent event, float decalY) {
		ITouchEventWell.GestureReturn retEvent = ITouchEventWell.GestureReturn.NotHandled;
		final int pointerCount = event.getPointerCount();
		// Multi-touch moves are left unhandled.
		if (pointerCount == 1) {
			retEvent = ITouchEventWell.GestureReturn.Handled;
			_layoutElement.getLocationOnScreen(_lePos);
			updateLEPoint(event.getX(), event.getY());
			// While a gallery holds a faked down, the result depends on whether that gallery
			// consumed the move.
			if (_downBefore) {
				retEvent = ITouchEventWell.GestureReturn.NotHandled;
				if (fakeMotionEvent(_layoutElement.getBeforeGallery(),
						MotionEvent.ACTION_MOVE, event.getX(), event.getY()))
					retEvent = ITouchEventWell.GestureReturn.Handled;
			} else if (_downAfter) {
				retEvent = ITouchEventWell.GestureReturn.NotHandled;
				if (fakeMotionEvent(_layoutElement.getAfterGallery(),
						MotionEvent.ACTION_MOVE, event.getX(), event.getY()))
					retEvent = ITouchEventWell.GestureReturn.Handled;
			} else {
				// This is an exact class match, so a subclass of LayoutContainer takes the decalY
				// path.
				if(_layoutElement.getParent().getClass().equals(LayoutContainer.class)){
					_layoutElement.updateCursor(_lePoint);
				}else{
					_layoutElement.updateCursorWithDecalY(decalY);
				}
			}
		}

		return retEvent;
	}
}
