/*
 * Wraps a PagerLayout in a FrameLayout with a SnapView drawn on top of it, and sends tab-mode
 * touch gestures to that snap view instead of the pager's default touch handling. When the snap
 * view reports a switch away from a screen other than 2, the pager is asked to begin switching one
 * screen back or forward. When the pager reports that it has switched, the snap view is sent back
 * to screen 2. A static list shared by every instance holds the snap views, and beginGesture and
 * fling check it so that a snap view resting off screen 2 blocks gestures in the others. The
 * constructor moves the pager into the container that getNewLayout returns.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.SnapView;

import java.util.ArrayList;
import java.util.List;

public class PagerLayoutTabOverlayEventWell extends PagerLayoutEventWell implements
		SnapView.OnScreenSwitchListener, PagerLayout.OnScreenSwitchListener {

	protected static final int TOUCH_STATE_REST = 0;
	protected static final int TOUCH_STATE_SCROLLING = 1;

	protected FrameLayout _pagerContainer;
	protected LinearLayout _arrowLayout;
	protected LinearLayout _arrowLayoutR;
	protected LinearLayout.LayoutParams _arrowLayoutParams;

	/**
	 * The overlay built by this instance; every scroll, gesture and fling that gets past the
	 * checks below is forwarded to it.
	 */
	SnapView _snapView;

	/**
	 * Static, so it is shared by every instance. Each buildUI call adds its snap view, which is
	 * removed when it is detached from its window and added again when it is attached.
	 */
	protected static List<SnapView> _snapViews = new ArrayList<SnapView>();

	protected int mTouchState = TOUCH_STATE_REST;


	public PagerLayoutTabOverlayEventWell(PagerLayout paperLayout) {
		super(paperLayout);
		// _pagerLayout is assigned by the superclass constructor, so these calls must come after
		// super; buildUI then moves the pager into the new container.
		_pagerLayout.setActivatedDefaultTouchEvent(false);
		_pagerLayout.addOnScreenSwitchListener(this);
		buildUI();
	}

	@Override
	public boolean onScreenFlinged(float velocityX, float velocityY) {
		return true;
	}
	
	@Override
	public boolean onScreenScrolled(PagerLayout paperLayout, int screen, ITouchEventWell touchEventWell, float distance) {
		return true;
	}

	@Override
	public void onScreenBeginSwitching(PagerLayout paperLayout, int screen, ITouchEventWell touchEventWell) {
	}

	@Override
	public void onScreenSwitched(PagerLayout paperLayout, int screen, ITouchEventWell touchEventWell) {
		// Sending the snap view back to screen 2 after each pager switch puts it where
		// beginGesture and fling expect an idle snap view to be.
		_snapView.snapToScreen(2);
	}

	@Override
	public void onScreenReturnToCurrent(PagerLayout paperLayout, int screen, ITouchEventWell touchEventWell) {
	}

    @Override
    public AVEDocument.NavigationModeType getSwitchPageEventType() {
        return AVEDocument.NavigationModeType.TAB;
    }

    @Override
	public void actionEventDown() {
		// Recorded on each touch down: TOUCH_STATE_SCROLLING if the pager's scroller was still
		// running at that moment, otherwise TOUCH_STATE_REST.
		mTouchState = _pagerLayout.getScroller().isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
	}

	@Override
	public boolean actionEventMoveX(MotionEvent motionEvent, int historyPos) {
		return true;
	}

	@Override
	public boolean actionEventMoveY(MotionEvent motionEvent, int historyPos) {
		return true;
	}

	@Override
	public void actionEventUp() {
	}

	@Override
	public boolean beginGesture(ITouchEventWell.GestureType eventType, GestureDirection eventDirection,
                                Constants.Point absoluluteStartPoint) {
		boolean isScroll = isHandledScroll(eventType, eventDirection, null);
		boolean returnValue = false;
		
		if (isScroll) {
			if (eventType == ITouchEventWell.GestureType.ScrollHorizontal
					|| eventType == ITouchEventWell.GestureType.ScrollVertical) {
				// Set before the loop so that this instance's own snap view, which is also in the
				// list, is judged against the pager's current orientation.
				_snapView.setOrientation(_pagerLayout.getOrientation());
				// The gesture is consumed while a snap view across the scroll axis is off its screen 2
				for (SnapView snapView : _snapViews) {
					if ((eventType == ITouchEventWell.GestureType.ScrollVertical && (snapView.getOrientation() == LinearLayout.HORIZONTAL && snapView.getCurrentScreen()!=2))
							|| (eventType == ITouchEventWell.GestureType.ScrollHorizontal && (snapView.getOrientation() == LinearLayout.VERTICAL && snapView.getCurrentScreen()!=2))) {
						returnValue = true;
					}
				}
				
				// The gesture goes to this instance's snap view only when no snap view blocks it,
				// and the snap view's answer is returned; other gesture types and unhandled
				// scrolls return false.
				if (!returnValue)
					returnValue = _snapView.beginGesture(eventType, eventDirection, absoluluteStartPoint);
			}
		}

		return returnValue;
	}


	@Override
	public boolean endGesture(ITouchEventWell.GestureType eventType, GestureDirection eventDirection) {
		// Forwarded even when beginGesture consumed the gesture without passing it on.
		return _snapView.endGesture(eventType, eventDirection);
	}

	@Override
	public boolean fling(MotionEvent motionEventMove, MotionEvent e2, float distanceX, float distanceY) {
		// If any other snap view is off screen 2, this returns false without flinging; this
		// instance's own snap view is skipped whatever its screen. Example: with two snap views
		// and the other on screen 3, the result is false.
		for (SnapView snapView : _snapViews) {
			if (snapView == _snapView || snapView.getCurrentScreen()==2) {
				continue;
			}
			else
				return false;
		}
		// Only the distances are passed on; both motion events are sent as null.
		return _snapView.fling(null, null, distanceX, distanceY);
	}

	@Override
	public void onHorizontalScrollFinished() {
	}

	@Override
	public GestureReturn scrollHorizontal(MotionEvent motionEvent, float ratio) {
		return _snapView.scrollHorizontal(motionEvent, ratio);
	}

	@Override
	public GestureReturn scrollVertical(MotionEvent motionEvent, float ratio) {
		return _snapView.scrollVertical(motionEvent, ratio);
	}

	@Override
	public void onSwitchCanceled(SnapView snapView, int snapScreen) {

	}

	@Override
	public void onSwitchStart(SnapView snapView, int snapScreen) {

	}

	@Override
	public void onScreenSwitched(SnapView snapView, int snapScreen, int newSnapViewScreen) {
		// Example: with the pager on screen 5, snapScreen 3 and newSnapViewScreen 4 ask the pager
		// to begin switching to screen 4, and newSnapViewScreen 2 gives screen 6. Equal screens,
		// or a snapScreen of 2, do nothing.
		int currentPagerLayoutScreen = _pagerLayout.getCurrentScreen();
		if (snapScreen != 2) {
			if (newSnapViewScreen > snapScreen) {
				_pagerLayout.performScreenBeginSwitching(this,
						currentPagerLayoutScreen - 1);
			} else if (newSnapViewScreen < snapScreen) {
				_pagerLayout.performScreenBeginSwitching(this,
						currentPagerLayoutScreen + 1);
			}
		}
	}

	protected void buildUI() {
		Context context = _pagerLayout.getContext();
		_pagerContainer = new FrameLayout(context);

		// Both axes are built, since beginGesture turns the snap view to the pager's orientation.
		_snapView = new SnapView(context, 50, 1.5f, true);
		_snapView.setOnScreenSwitchListener(this);
		// Added right away rather than on attach, so it counts in the shared checks from
		// construction; the contains test below keeps the first attach from adding it twice.
		_snapViews.add(_snapView);
		_snapView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if (!_snapViews.contains(_snapView)) {
					_snapViews.add(_snapView);
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				_snapViews.remove(_snapView);
			}
		});
		FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// The pager fills the container. It must not already have a parent, since addView throws
		// IllegalStateException for a child that already has one.
		_pagerLayout.setLayoutParams(fLayoutParams);

		_pagerContainer.addView(_pagerLayout);
		// Added after the pager, so the FrameLayout draws the snap view above it.
		_pagerContainer.addView(_snapView);
	}


	@Override
	public ViewGroup getNewLayout() {
		return _pagerContainer;
	}

}
