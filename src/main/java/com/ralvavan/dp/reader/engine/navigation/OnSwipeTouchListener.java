/*
 * Turns a view's touch events into gestures: onTouch feeds each event to a GestureDetector. Its
 * inner listener forwards every detector callback to the matching public method and converts
 * flings into one of four swipe callbacks. Every public callback here does nothing and returns
 * false, so a subclass overrides the ones it needs. Their return values feed the detector's
 * result, which onTouch returns.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener
{
	private final GestureDetector _gestureDetector;

	public OnSwipeTouchListener(Context ctx)
	{
		// One object serves as both the gesture listener and the double-tap listener, so
		// double-tap callbacks are forwarded too.
		GestureListener gl = new GestureListener();
		_gestureDetector = new GestureDetector(ctx, gl);
		_gestureDetector.setOnDoubleTapListener(gl);
	}

	public void onLongPress(MotionEvent e)
	{
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	public void onShowPress(MotionEvent e)
	{
	}

	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	public boolean onSwipeLeft()
	{
		return false;
	}

	public boolean onSwipeTop()
	{
		return false;
	}

	public boolean onSwipeRight()
	{
		return false;
	}

	public boolean onSwipeBottom()
	{
		return false;
	}

	public boolean onDoubleTap(MotionEvent e)
	{
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return false;
	}

	private final class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
	{
		/**
		 * Distance is in pixels and velocity in pixels per second, and both must be strictly
		 * exceeded, so a fling of exactly 100 is ignored.
		 */
		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		public boolean onDown(MotionEvent e)
		{
			return OnSwipeTouchListener.this.onDown(e);
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			/*
			e1 is the initial down motion event, e2 the current move event.
			velocityX and velocityY are the velocities in pixels per second along the X and Y axes.
			*/
			boolean result = false;

			try
			{
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The larger displacement picks the axis, and a tie goes to the vertical branch.
				// Example: diffX = -150, diffY = 40, velocityX = -800 passes both horizontal
				// limits and, being negative, calls onSwipeLeft.
				if (Math.abs(diffX) > Math.abs(diffY))
				{
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
					{
						// In view coordinates positive X points right and positive Y points down,
						// hence right and bottom.
						if (diffX > 0)
						{
							result = OnSwipeTouchListener.this.onSwipeRight();
						}
						else
						{
							result = OnSwipeTouchListener.this.onSwipeLeft();
						}
					}
				}
				else
				{
					if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
					{
						if (diffY > 0)
						{
							result = OnSwipeTouchListener.this.onSwipeBottom();
						}
						else
						{
							result = OnSwipeTouchListener.this.onSwipeTop();
						}
					}
				}
			}
			catch (Exception exception)
			{
				// Any exception is printed and the fling reports not handled.
				exception.printStackTrace();
			}

			return result;
		}

		public void onLongPress(MotionEvent e)
		{
			OnSwipeTouchListener.this.onLongPress(e);
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return OnSwipeTouchListener.this.onScroll(e1, e2, distanceX, distanceY);
		}

		public void onShowPress(MotionEvent e)
		{
			OnSwipeTouchListener.this.onShowPress(e);
		}

		public boolean onSingleTapUp(MotionEvent e)
		{
			return OnSwipeTouchListener.this.onSingleTapUp(e);
		}

		public boolean onDoubleTap(MotionEvent e)
		{
			return OnSwipeTouchListener.this.onDoubleTap(e);
		}

		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return OnSwipeTouchListener.this.onDoubleTapEvent(e);
		}

		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			return OnSwipeTouchListener.this.onSingleTapConfirmed(e);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return _gestureDetector.onTouchEvent(event);
	}
}
