/*
 * A WebView that filters its own touches before the page sees them. When gestures are enabled and
 * the owning layout element is visible, a GestureDetector times each down. With double tap
 * disabled, a down within 500 ms of the previous accepted one is swallowed with the rest of its
 * gesture. Touch points are converted to screen coordinates. Inside the parent container's bounds,
 * each new gesture is first offered to another layout element through the shared EventWellLayout,
 * and if it is taken the WebView gets none of it. Touches outside those bounds are refused.
 * setLayoutElementEventWellRef must be called before touches arrive, because isGestureEnable reads
 * it.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

@TargetApi(19)
public class WebViewTouch extends WebView implements GestureDetector.OnGestureListener {

	/**
	 * Milliseconds between two downs below which, with double tap disabled, the second is
	 * swallowed.
	 */
	private static final int DOUBLE_TAP_TIMEOUT = 500;
	
	private EventWellLayout _eventWell;
	private GestureDetector _gestureDetector;
	// Private gesture subscribes
	private LayoutElementEventWellListener<?> _eventWellRef;
	private boolean _doubleTapEnable = true;
	
	private boolean _isGestureEnable;
	private boolean _isGestureRedirected;
	/**
	 * Reused for every event to avoid allocating during touch handling.
	 */
	private Constants.Point _pRecycle;
	private int[] _sizeInScreenPhoneRecycle;
	/**
	 * Time of the latest down recorded by onDown.
	 */
	private long _previousTapTime;
	private long _timeBetweenTap;
	private long _actualTime;
	/**
	 * Time of the latest down that was not swallowed, restored when a quick tap is swallowed.
	 */
	private long _previousValidTapTime;
	
	/**
	 * Receives the touch events dispatched to {@link #onTouchEvent}
	 * Events inside the parent container are offered to another LE first;
	 * the ones it does not take are handled by WebView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isGestureEnable()) {
			_gestureDetector.onTouchEvent(event);
			// For example, downs at 1000 ms and 1300 ms are 300 ms apart, which is within 500 ms.
			// The event is consumed and the reference time goes back to the accepted tap. Until
			// the next down, the gesture's move and up are consumed too.
			if (!_doubleTapEnable && (_timeBetweenTap > -1 && _timeBetweenTap <= DOUBLE_TAP_TIMEOUT)) {
				_previousTapTime = _previousValidTapTime;
				return true;
			} else {
				_previousValidTapTime = _previousTapTime;
			}
			
			// Screen position is the view origin plus the local point, for example origin (100,
			// 200) and touch (10, 20) give (110, 220).
			getLocationOnScreen(_sizeInScreenPhoneRecycle);
			_pRecycle.x = _sizeInScreenPhoneRecycle[0] + event.getX();
			_pRecycle.y = _sizeInScreenPhoneRecycle[1] + event.getY();

			if (_eventWellRef != null) {
				if (_eventWellRef.getLayoutElement().getLayoutContainerParent() != null &&
						_eventWellRef.getLayoutElement().getLayoutContainerParent().getBoundsWithoutPadding().contains(_pRecycle)) {
					// Redirection is decided only on ACTION_DOWN and kept for the rest of the
					// gesture.
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						if (_eventWellRef != null) {
							_isGestureRedirected = _eventWell.handleEventByAnotherLayoutElement(_eventWellRef, event);
						}
					}
					if (_isGestureRedirected) {
						if (event.getAction() == MotionEvent.ACTION_CANCEL 
								|| event.getAction() == MotionEvent.ACTION_UP) {
							// The flag resets at the end of the gesture, so the next down is
							// judged again.
							_isGestureRedirected = false;
							return false;
						}
						return false;
					} else {
						return super.onTouchEvent(event);
					}
				} else if (_eventWellRef.getLayoutElement().getLayoutContainerParent() != null) {
					// Inside a container but outside its bounds, the touch is refused entirely.
					return false;
				}
			}
	
			// Reached when there is no event-well reference or no container parent; the WebView
			// handles the touch as usual.
			return super.onTouchEvent(event);
		} else {
			return false;
		}
	}
	
	private boolean isGestureEnable() {
		// Gestures also count as disabled while the layout element is not visible.
		return (_isGestureEnable && _eventWellRef.getLayoutElement().getVisibility() == View.VISIBLE);
	}

	public boolean getGestureEnable() {
		return _isGestureEnable;
	}
	
	
	public WebViewTouch(Context context) {
		super(context);
		// Web contents debugging is turned on only in this constructor, when the debug flag is
		// set.
		if (ReaderEngineConstants.DEBUG_WEBVIEW) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		init();
	}
	
	public WebViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WebViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Called at constructors.
	 */
	protected void init() {
		_sizeInScreenPhoneRecycle = new int[2];
		_pRecycle = new Constants.Point();
		_isGestureEnable = true;
		_isGestureRedirected = false;
		_eventWell = EventWellLayout.getInstance(getContext());
		_gestureDetector = new GestureDetector(getContext(), this);
		_doubleTapEnable = true;
		// -1 means no down seen yet, which fails the "> -1" test, so the first gesture is never
		// swallowed.
		_timeBetweenTap = -1;
	}
	
	/**
	 * Sets EventWellRef
	 * @param l
	 */
	public void setLayoutElementEventWellRef(LayoutElementEventWellListener<?> l) {
		_eventWellRef = l;
	}
	
	/**
	 * @param enable If true enables the gesture behavior.
	 */
	public void setGestureEnable(boolean enable) {
		_isGestureEnable = enable;
	}
	
	/**
	 * Tells if double tap is enable.
	 * @return true if double tap is enable, false otherwise.
	 */
	public boolean isDoubleTapEnable() {
		return _doubleTapEnable;
	}
	
	public void setDoubleTapEnable(boolean doubleTapEnable) {
		this._doubleTapEnable = doubleTapEnable;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// On the first down _previousTapTime is 0, so the gap is the whole clock value, far above
		// the timeout.
		_actualTime = System.currentTimeMillis();
		_timeBetweenTap = _actualTime - _previousTapTime;
		_previousTapTime = _actualTime;
		return true;
	}

	/**
	 * onTouchEvent ignores the detector's return value, so these results do not change what it
	 * returns.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

}
