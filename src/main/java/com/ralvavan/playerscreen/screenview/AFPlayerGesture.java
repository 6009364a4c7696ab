/*
 * Turns touch events into player view actions: GestureDetector feeds taps, scrolls and flings,
 * AFMultitouchWrapper feeds pinches, and each handler first checks isGestureAllowed. _isScaling is
 * true between onScaleBegin and onScaleEnd and blocks scroll and fling meanwhile.
 * _isMovingInFreeNavigationMode makes enterFreeNavigation stop the animation and switch mode once
 * per drag instead of on every scroll event. initializeClickZones must run once the view has its
 * size; before that the zones are empty and taps do nothing.
 */
package com.ralvavan.playerscreen.screenview;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralvavan.utils.wrapper.AFMultitouchWrapper;

/**
 * Gestures of the player view. Guided navigation: a tap in the left third goes to the previous
 * area, in the right third to the next one, a double tap in the centre opens the pages mode.
 * A drag or a pinch enters free navigation, where a tap goes back to guided navigation.
 */
public class AFPlayerGesture implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, AFMultitouchWrapper.OnScaleCustomListener {

	/**
	 * Set by the latest handled callback; onDown resets it to None.
	 */
	public enum GestureAction {
		None, Tap, DoubleTap, Scroll, Fling, Scale
	}

	private AFPlayerView _playerView;
	private GestureAction _lastGestureAction = GestureAction.None;
	private boolean _isMovingInFreeNavigationMode;
	private boolean _isScaling;

	/**
	 * Zones in view pixels; Rect.contains excludes the right edge, so for a width of 900 the
	 * previous zone is x 0 to 299, the centre 300 to 599 and the next 600 to 899.
	 */
	private Rect _previousZoneClick = new Rect();
	private Rect _nextZoneClick = new Rect();
	private Rect _centerZoneClick = new Rect();

	public AFPlayerGesture(AFPlayerView playerView) {
		_playerView = playerView;
	}

	public GestureAction getLastGestureAction() {
		return _lastGestureAction;
	}

	/**
	 * Splits the view into thirds: previous, centre and next.
	 */
	public void initializeClickZones() {
		int width = _playerView.getWidth();
		int height = _playerView.getHeight();
		_previousZoneClick.set(0, 0, width / 3, height);
		_centerZoneClick.set(width / 3, 0, width * 2 / 3, height);
		_nextZoneClick.set(width * 2 / 3, 0, width, height);
	}

	public void setIsMovingInFreeNavigationMode(boolean isMoving) {
		_isMovingInFreeNavigationMode = isMoving;
	}

	private void enterFreeNavigation() {
		// The switch also happens again when the view has left free navigation meanwhile, for
		// example after a tap.
		if (!_isMovingInFreeNavigationMode || !_playerView.isModeFreeNavigation()) {
			_playerView.stopAnimation(true);
			_playerView.enableModeFreeNavigation();
			_isMovingInFreeNavigationMode = true;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		_lastGestureAction = GestureAction.None;
		// A finger put down stops a throw of the page where it is.
		if (_playerView.isGestureAllowed() && _playerView.isModeFreeNavigation()
				&& _playerView.isAnimationRunning())
			_playerView.stopAnimation(true);
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (!_playerView.isGestureAllowed())
			return false;
		_lastGestureAction = GestureAction.Tap;
		// In free navigation a tap anywhere returns to guided navigation without changing scene;
		// in guided navigation a tap in the centre zone does nothing.
		if (_playerView.isModeFreeNavigation()) {
			_isMovingInFreeNavigationMode = false;
			_playerView.disableModeFreeNavigation();
		} else if (_previousZoneClick.contains((int) e.getX(), (int) e.getY())) {
			_playerView.getComicNavigationController().backOneScene();
		} else if (_nextZoneClick.contains((int) e.getX(), (int) e.getY())) {
			_playerView.getComicNavigationController().forwardOneScene();
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (!_playerView.isGestureAllowed())
			return false;
		_lastGestureAction = GestureAction.DoubleTap;
		// A double tap outside the centre is still recorded and consumed.
		if (_centerZoneClick.contains((int) e.getX(), (int) e.getY()))
			_playerView.onViewerPageActived(_playerView.getCurrentPageID(), _playerView.getCurrentSceneID());
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (_isScaling || !_playerView.isGestureAllowed())
			return false;
		enterFreeNavigation();
		_lastGestureAction = GestureAction.Scroll;
		// GestureDetector gives distances as previous position minus current one.
		_playerView.addMove(distanceX, distanceY);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling only throws the page in free navigation; in guided navigation it is ignored.
		if (_isScaling || !_playerView.isGestureAllowed() || !_playerView.isModeFreeNavigation())
			return false;
		_lastGestureAction = GestureAction.Fling;
		_playerView.animationMove(velocityX, velocityY);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onScaleBegin(float scale, float focusX, float focusY, Point firstPointerPosition, Point secondPointerPosition) {
		if (!_playerView.isGestureAllowed())
			return;
		_isScaling = true;
		_lastGestureAction = GestureAction.Scale;
		_playerView.zoomBegin();
		// onScaleEvent then forwards zoom changes only while the view is in free navigation.
		_isMovingInFreeNavigationMode = _playerView.isModeFreeNavigation();
	}

	@Override
	public void onScaleEvent(float scale, float focusX, float focusY) {
		if (_isScaling && _playerView.isModeFreeNavigation())
			_playerView.zoomChanged(scale, focusX, focusY);
	}

	@Override
	public void onScaleEnd(float scale, float focusX, float focusY) {
		// zoomEnd is called only when onScaleBegin accepted the pinch.
		if (_isScaling) {
			_isScaling = false;
			_playerView.zoomEnd();
		}
	}
}
