/*
 * Implements a scrollable container that keeps one center view surrounded by side panels, each
 * holding a rotatable arrow image. Dragging the content past a threshold and releasing snaps it
 * onto a side panel or back onto the center. Touch-engine callbacks arrive through beginGesture,
 * scrollHorizontal/scrollVertical, fling and endGesture; these move the scroll offset and finally
 * call snapToScreen. snapToScreen starts a Scroller animation that computeScroll advances each
 * frame, and when the animation ends computeScroll commits the pending screen and calls
 * onSwitched. _switchState ties arrow rotations and listener callbacks together across these
 * steps, so a start is not repeated while a switch is already in progress.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.SafeHandler;

/**
 * Suppressed because the class has no (Context, AttributeSet) constructor, so it cannot be
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class SnapView extends ViewGroup implements ITouchEventWell
{

	/**
	 * onSwitchStart comes when a drag crosses the threshold or a snap begins from DEFAULT state.
	 * onSwitchCanceled comes when a drag falls back under the threshold. onScreenSwitched comes
	 * after a snap ends on a different index.
	 */
	public interface OnScreenSwitchListener
	{
		public void onSwitchStart(SnapView snapView, int nextScreen);

		public void onSwitchCanceled(SnapView snapView, int currentOrTargetScreen);

		public void onScreenSwitched(SnapView snapView, int newScreen, int oldScreen);
	}

	/**
	 * DEFAULT means no switch is pending; SWITCHING means the threshold was crossed or a snap is
	 * running, with the arrow turned; SWITCHED means the view settled on a side screen.
	 * onSwitchStart, onSwitchCanceled and onSwitched move between these states.
	 */
	public enum SwitchState
	{
		DEFAULT, SWITCHING, SWITCHED;
	}

	/**
	 * Armed by beginGesture and endGesture so the first scroll callback of each gesture is
	 * consumed without moving the view.
	 */
	private boolean _firstScroll = false;

	/** Screen currently switching */
	private SwitchState _switchState = SwitchState.DEFAULT;

	public static final int ROTATE_ANIM_DURATION = 300;

	/**
	 * Marks "no pending snap" in mNextScreen and "no fling target" in fling.
	 */
	protected static final int INVALID_SCREEN = -1;

	/**
	 * Velocity of a fling above which it immediately triggers a page change.
	 */
	private static final int SNAP_VELOCITY = 700;

	/**
	 * Animation duration factor for a snap, in milliseconds per snap width.
	 */
	private static final int ANIMATION_SCREEN_SET_DURATION_MILLIS = 100;

	/**
	 * Hold a reference to the current animation.
	 */
	private RotateAnimation _runningInstance = null;
	
	/**
	 * Values for mOrientation; detectScrollGesture picks one from the larger drag component, and
	 * setOrientation sets one directly.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/**
	 * Drives snaps: snapToScreen starts it and computeScroll polls it; init gives it an
	 * accelerate-decelerate interpolator.
	 */
	protected Scroller mScroller;

	/**
	 * Set in actionEventDown from whether the Scroller is finished after any abort.
	 */
	protected int mTouchState = TOUCH_STATE_REST;
	protected static final int TOUCH_STATE_REST = 0;
	protected static final int TOUCH_STATE_SCROLLING = 1;

	protected float mLastMotionX;
	protected float mLastMotionY;
	protected int mTouchSlop;

	/**
	 * Index 0..4 of the screen the view rests on; only BuildUI and a finished snap in
	 * computeScroll change it.
	 */
	protected int _currentScreen;
	/**
	 * Target of the running snap, or INVALID_SCREEN when none; computeScroll commits it to
	 * _currentScreen once the Scroller finishes.
	 */
	protected int mNextScreen = INVALID_SCREEN;

	protected int mOrientation;

	/**
	 * Whether the last horizontal snap aligned the target's left edge with the viewport; it is
	 * reused when snapping to the same screen.
	 */
	protected boolean mSnapLeft = true;
	protected boolean mSnapTop = true;

	/**
	 * Thickness of each side panel along its scroll axis, and the travel that maps to
	 * ANIMATION_SCREEN_SET_DURATION_MILLIS of snap time.
	 */
	protected int _snapWidth;

	/**
	 * Fraction of _snapWidth the scroll offset must reach to start a switch; for example, 200 px
	 * and 0.5 give 100 px.
	 */
	protected float _snapPercent;

	/** Left view + top view */
	protected FrameLayout _leftView;
	protected FrameLayout _topView;

	/** Right View + bottom view */
	protected FrameLayout _rightView;
	protected FrameLayout _bottomView;

	/** Center view - default: empty transparent FrameLayout */
	protected View _centerView;

	/** Represent current view (snap position) */
	protected View _currentView;

	/** If true, can't scroll further */
	protected boolean _blockScroll = false;

	/** Whether both the horizontal and the vertical snap views are built. */
	protected boolean _hasTwoDimensions = false;

	boolean detectGesture = true;
	boolean gestureStart = false;
	/**
	 * actionEventDown resets gestureDirection to None, and beginGesture restores it only for a
	 * gesture along the current orientation.
	 */
	GestureDirection gestureDirection = GestureDirection.None;
	GestureType gestureType = GestureType.ScrollHorizontal;

	/**
	 * Scroll offset recorded when a gesture begins; the move methods return to it when a drag on
	 * the center reverses past it.
	 */
	int startScrollX = 0;
	int startScrollY = 0;

	/**
	 * Indices are ordered so horizontal neighbours differ by 2 (LEFT, CENTER, RIGHT) and vertical
	 * ones by 1 (TOP, CENTER, BOTTOM); navigateScreen relies on this order.
	 */
	public static final int SCREEN_LEFT = 0;
	public static final int SCREEN_TOP = 1;
	public static final int SCREEN_CENTER = 2;
	public static final int SCREEN_BOTTOM = 3;
	public static final int SCREEN_RIGHT = 4;
	/**
	 * Arrow image per screen index; the CENTER slot stays null, so rotation calls for it do
	 * nothing.
	 */
	protected ImageView[] _imgViews = new ImageView[SCREEN_RIGHT + 1];

	/**
	 * Child view per screen index; slots for panels that BuildUI did not build stay null.
	 */
	protected View[] _views = new View[SCREEN_RIGHT + 1];

	private OnScreenSwitchListener mOnScreenSwitchListener;

	/**
	 * Used by onSwitched to post the listener callback and its retries.
	 */
	Handler _handler = SafeHandler.getInstance().createHandler();

	/**
	 * Without a View, the center becomes an empty transparent FrameLayout; without
	 * hasTwoDimensions, only the left and right panels are built.
	 */
	public SnapView(Context context, int scrennWidth, float snapPercent)
	{
		this(context, null, scrennWidth, snapPercent, false);
	}

	public SnapView(Context context, int scrennWidth, float snapPercent, boolean hasTwoDimensions)
	{
		this(context, null, scrennWidth, snapPercent, hasTwoDimensions);
	}

	public SnapView(Context context, View v, int scrennWidth, float snapPercent)
	{
		this(context, v, scrennWidth, snapPercent, false);
	}

	/**
	 * @param hasTwoDimensions
	 *            whether both the horizontal and the vertical snap views are built.
	 */
	public SnapView(Context context, View v, int scrennWidth, float snapPercent, boolean hasTwoDimensions)
	{
		super(context);
		_snapWidth = scrennWidth;
		_snapPercent = snapPercent;
		_centerView = v;
		_hasTwoDimensions = hasTwoDimensions;
		// Fields are assigned before this call because BuildUI reads _snapWidth, _centerView and
		// _hasTwoDimensions.
		init();
	}

	/**
	 * Builds four arrow images that share one decoded bitmap, each drawn with a matrix rotation
	 * about the bitmap center. It then adds side panels for the enabled axes, adds the center
	 * view, and leaves the view resting on SCREEN_CENTER.
	 */
	private void BuildUI()
	{
		Context context = getContext();

		Bitmap bitmapArrowLeft = BitmapFactory.decodeResource(getResources(), R.drawable.afdpreaderengine_right_arrow);
		// Pivot for the matrix rotations below; the rotated images use the MATRIX scale type so
		// the matrix is actually applied.
		float rotatePivotPointX = bitmapArrowLeft.getWidth() / 2.0f;
		float rotatePivotPointY = bitmapArrowLeft.getHeight() / 2.0f;

		ImageView imageLeft = new ImageView(context);
		// imageLeft keeps the bitmap unrotated.
		imageLeft.setImageBitmap(bitmapArrowLeft);

		ImageView imageBottom = new ImageView(context);
		imageBottom.setImageBitmap(bitmapArrowLeft);

		Matrix mIdentity = new Matrix();
		// Draw the image rotated -90 degrees about its center.
		mIdentity.postRotate(-90, rotatePivotPointX, rotatePivotPointY);
		imageBottom.setScaleType(ImageView.ScaleType.MATRIX);
		imageBottom.setImageMatrix(mIdentity);

		ImageView imageRight = new ImageView(context);
		imageRight.setImageBitmap(bitmapArrowLeft);

		Matrix mIdentity1 = new Matrix();
		// Draw the image rotated 180 degrees about its center.
		mIdentity1.postRotate(180, rotatePivotPointX, rotatePivotPointY);
		imageRight.setScaleType(ImageView.ScaleType.MATRIX);
		imageRight.setImageMatrix(mIdentity1);

		ImageView imageTop = new ImageView(context);
		imageTop.setImageBitmap(bitmapArrowLeft);

		Matrix mIdentity2 = new Matrix();
		// Draw the image rotated 90 degrees about its center.
		mIdentity2.postRotate(90, rotatePivotPointX, rotatePivotPointY);
		imageTop.setScaleType(ImageView.ScaleType.MATRIX);
		imageTop.setImageMatrix(mIdentity2);

		_imgViews[SCREEN_LEFT] = imageLeft;
		_imgViews[SCREEN_RIGHT] = imageRight;
		_imgViews[SCREEN_TOP] = imageTop;
		_imgViews[SCREEN_BOTTOM] = imageBottom;

		// Top and bottom
		if (mOrientation == VERTICAL || _hasTwoDimensions)
		{
			// Top
			_topView = new FrameLayout(context);
			_topView.setBackgroundColor(Color.TRANSPARENT);
			_topView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, _snapWidth));
			// Each arrow sits at the panel edge that touches the center view.
			_topView.addView(imageTop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			addView(_topView);
			_views[SCREEN_TOP] = _topView;

			// Bottom
			_bottomView = new FrameLayout(context);
			_bottomView.setBackgroundColor(Color.TRANSPARENT);
			_bottomView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, _snapWidth));
			_bottomView.addView(imageBottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
			addView(_bottomView);
			_views[SCREEN_BOTTOM] = _bottomView;
		}

		if (mOrientation == HORIZONTAL || _hasTwoDimensions)
		{
			// Left
			_leftView = new FrameLayout(context);
			_leftView.setBackgroundColor(Color.TRANSPARENT);
			_leftView.setLayoutParams(new LayoutParams(_snapWidth, LayoutParams.MATCH_PARENT));
			_leftView.addView(imageLeft, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
			addView(_leftView);
			_views[SCREEN_LEFT] = _leftView;

			// Right
			_rightView = new FrameLayout(context);
			_rightView.setBackgroundColor(Color.TRANSPARENT);
			_rightView.setLayoutParams(new LayoutParams(_snapWidth, LayoutParams.MATCH_PARENT));
			_rightView.addView(imageRight, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
			addView(_rightView);
			_views[SCREEN_RIGHT] = _rightView;
		}

		// Center
		if (_centerView == null)
		{
			_centerView = new FrameLayout(context);
			_centerView.setBackgroundColor(Color.TRANSPARENT);
			_centerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		// The center is added last, so it is drawn after the side panels.
		addView(_centerView);
		_views[SCREEN_CENTER] = _centerView;
		_currentView = _centerView;
		_currentScreen = SCREEN_CENTER;
	}

	/**
	 * Turns the arrow for screen i back to 0 degrees, from -180 for LEFT and TOP or from 180
	 * otherwise, undoing startRotateAnim; a duration of 0 resets it at once.
	 */
	private void cancelRotateAnim(int i, int duration)
	{
		ImageView im = _imgViews[i];
		if (im != null)
		{
			int rotate = -180;
			if (i >= 2)
				rotate = 180;
			RotateAnimation rotateAnimation = new RotateAnimation(rotate, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setDuration(duration);
			// Cleared so the callback posted by onSwitched stops waiting on a start rotation.
			_runningInstance = null;
			im.startAnimation(rotateAnimation);
		}
	}

	private void init()
	{
		// `Interpolator` defines the rate of change of an animation
		AccelerateDecelerateInterpolator sInterpolator = new AccelerateDecelerateInterpolator();

		mScroller = new Scroller(getContext(), sInterpolator);

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();

		// Set before BuildUI, so only the horizontal panels are built unless _hasTwoDimensions is
		// true.
		mOrientation = HORIZONTAL;

		BuildUI();
	}

	/**
	 * Returns the neighbour index in the given direction (+1 or -1) along the current orientation,
	 * or the current index when there is no neighbour.
	 */
	private int navigateScreen(int direction)
	{
		int otherView = _currentScreen;

		// Horizontal steps work from LEFT, CENTER or RIGHT; from TOP or BOTTOM the current index
		// is returned.
		if ((mOrientation == HORIZONTAL) && !(_currentScreen == SCREEN_TOP) && !(_currentScreen == SCREEN_BOTTOM))
		{
			int currScreen = _currentScreen + 2 * direction;

			// For example, CENTER (2) with +1 gives RIGHT (4); RIGHT with +1 gives 6, which is out
			// of range, so RIGHT is returned.
			return ((currScreen >= 0) && (currScreen <= 4) ? currScreen : otherView);
		}
		else if ((mOrientation == VERTICAL) && !(_currentScreen == SCREEN_LEFT) && !(_currentScreen == SCREEN_RIGHT))
		{
			int currScreen = _currentScreen + 1 * direction;

			// The vertical range is 1..3: CENTER with -1 gives TOP (1), while TOP with -1 gives 0
			// and stays TOP.
			return ((currScreen >= 1) && (currScreen <= 3) ? currScreen : otherView);
		}

		return otherView;
	}

	/**
	 * Turns the arrow for screen i by -180 degrees for LEFT and TOP or +180 otherwise, about its
	 * center, keeping the end pose. The animation is recorded so onSwitched can wait for it.
	 */
	private void startRotateAnim(int i, int duration)
	{
		ImageView im = _imgViews[i];
		if (im != null)
		{
			int rotate = -1;
			if (i >= 2)
				rotate = 1;
			RotateAnimation rotateAnimation = new RotateAnimation(0, rotate * 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setDuration(duration);
			_runningInstance = rotateAnimation;
			im.startAnimation(rotateAnimation);
		}
	}

	/************* ITouchEventWell implementation **************/

	@Override
	public boolean isContainsGesture(Constants.Point point)
	{
		// Always false
		return false;
	}

	/**
	 * Moves the view only while horizontal and the current gesture is horizontal. The first call
	 * after beginGesture is consumed without moving; later calls pass the truncated distance to
	 * actionEventMoveX.
	 */
	@Override
	public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent e, float distanceX)
	{
		boolean handled = false;
		if (mOrientation == HORIZONTAL && (gestureType == ITouchEventWell.GestureType.ScrollHorizontal))
		{
			if (_firstScroll)
			{
				_firstScroll = false;
				return ITouchEventWell.GestureReturn.Handled;
			}

			actionEventMoveX(e, (int) distanceX);
			handled = true;
		}

		if (handled)
		{
			return ITouchEventWell.GestureReturn.Handled;
		}
		else
			return ITouchEventWell.GestureReturn.NotHandled;
	}

	/**
	 * Vertical counterpart of scrollHorizontal, feeding actionEventMoveY.
	 */
	@Override
	public ITouchEventWell.GestureReturn scrollVertical(MotionEvent e, float distanceY)
	{
		boolean handled = false;
		if (mOrientation == VERTICAL && (gestureType == ITouchEventWell.GestureType.ScrollVertical))
		{
			if (_firstScroll)
			{
				_firstScroll = false;
				return ITouchEventWell.GestureReturn.Handled;
			}

			actionEventMoveY(e, (int) distanceY);
			handled = true;
		}
		if (handled)
		{
			return ITouchEventWell.GestureReturn.Handled;
		}
		else
			return ITouchEventWell.GestureReturn.NotHandled;
	}

	@Override
	public ITouchEventWell.GestureReturn scale(float span, float targetSpan, float factor)
	{
		return ITouchEventWell.GestureReturn.NotHandled;
	}

	/**
	 * A fling faster than SNAP_VELOCITY along the current axis snaps to a neighbour: positive
	 * velocity goes to previousScreen, negative to nextScreen. At an edge these return the current
	 * screen, which snapToScreen then re-aligns.
	 */
	@Override
	public boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		int direction = INVALID_SCREEN;
		if (mOrientation == HORIZONTAL)
		{
			if (velocityX > SNAP_VELOCITY)
				direction = previousScreen();
			else if (velocityX < -SNAP_VELOCITY)
				direction = nextScreen();
		}
		else
		{
			if (velocityY > SNAP_VELOCITY)
				direction = previousScreen();
			else if (velocityY < -SNAP_VELOCITY)
				direction = nextScreen();
		}

		// direction holds a screen index here, not a sign.
		if (direction != INVALID_SCREEN)
		{
			snapToScreen(direction);
			return true;
		}
		return false;
	}

	@Override
	public boolean isHandledScroll(GestureType type, GestureDirection direction)
	{
		return true;
	}

	/**
	 * Always resets drag state through actionEventDown and arms _firstScroll. Accepts a gesture
	 * along the current orientation and records its direction. Away from the center it also
	 * accepts a cross-axis gesture, without a direction, so that gesture is claimed but moves
	 * nothing.
	 */
	@Override
	public boolean beginGesture(GestureType gestureType, GestureDirection gestereDirection, Constants.Point startPosition)
	{
		this.gestureType = gestureType;
		actionEventDown();

		boolean result = false;

		if (mOrientation == HORIZONTAL)
		{
			if (gestureType == GestureType.ScrollHorizontal)
			{
				this.gestureDirection = gestereDirection;
				result = true;
			}
			else if (gestureType == GestureType.ScrollVertical && _currentScreen != SCREEN_CENTER)
			{
				result = true;
			}
		}
		else
		{
			if (gestureType == GestureType.ScrollVertical)
			{
				this.gestureDirection = gestereDirection;
				result = true;
			}
			else if (gestureType == GestureType.ScrollHorizontal && _currentScreen != SCREEN_CENTER)
			{
				result = true;
			}
		}

		_firstScroll = true;

		return result;
	}

	/**
	 * Releases only a gesture along the current orientation, letting actionEventUp pick the snap
	 * target; _firstScroll is re-armed either way.
	 */
	@Override
	public boolean endGesture(GestureType gestureType, GestureDirection gestereDirection)
	{
		boolean handled = false;
		if ((mOrientation == HORIZONTAL && (gestureType == ITouchEventWell.GestureType.ScrollHorizontal)) || (mOrientation == VERTICAL && gestureType == ITouchEventWell.GestureType.ScrollVertical))
		{
			actionEventUp();
			handled = true;
		}
		_firstScroll = true;
		return handled;
	}

	/**
	 * Stops a running snap so the drag starts from the current offset. mNextScreen stays set, so
	 * computeScroll still commits it on its next pass.
	 */
	protected void actionEventDown()
	{
		if (!mScroller.isFinished())
		{
			mScroller.abortAnimation();
		}

		// abortAnimation leaves the Scroller finished, so this yields TOUCH_STATE_REST.
		mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
		gestureDirection = GestureDirection.None;
		detectGesture = true;

		startScrollX = getScrollX();
		startScrollY = getScrollY();

		gestureStart = true;
	}

	/**
	 * Applies one horizontal drag step. The step is clamped or damped by panel bounds, undone if a
	 * center drag reverses past its start, and the offset before the step is then checked against
	 * the switch threshold.
	 */
	protected void actionEventMoveX(MotionEvent event, int distanceX)
	{
		if (mOrientation == HORIZONTAL && gestureDirection != GestureDirection.None)
		{
			int scrollX = getScrollX();

			int delta = distanceX;

			// A negative delta lowers scrollX, moving toward the left panel.
			if (delta < 0)
			{
				// On RIGHT or when blocked, the step is limited by the smaller of two distances:
				// the room left before the left panel's edge, and the distance until the current
				// view's left edge meets the viewport's right edge. On RIGHT with width 1000,
				// _snapWidth 200 and scrollX 200, these are 400 and 200, so delta is at least
				// -200.
				if (_currentScreen == SCREEN_RIGHT || _blockScroll)
				{
					if (scrollX > _leftView.getLeft())
					{
						int availableToScroll = scrollX - _leftView.getLeft();
						int newScrollX = Math.min((getWidth() + scrollX) - _currentView.getLeft(), availableToScroll);
						delta = Math.max(-newScrollX, delta);
					}
					else
					{
						delta = 0;
					}
				}
				else if (scrollX < 0)
				{
					// Already inside the left panel, the step is halved as resistance; for
					// example, -30 becomes -15.
					delta = delta / 2;
				}
			}
			else if (delta > 0)
			{
				// Room to the right is the smaller of the current view's right edge and the gap
				// until the right panel's right edge meets the viewport's edge. On CENTER with
				// width 1000, _snapWidth 200 and scrollX 190, it is min(810, 10) = 10.
				int rightBound = Math.min(_currentView.getRight() - scrollX, _rightView.getRight() - scrollX - getWidth());

				// On LEFT or when blocked, the step stops at that bound.
				if (_currentScreen == SCREEN_LEFT || _blockScroll)
				{
					if (rightBound > 0)
					{
						delta = Math.min(rightBound, delta);
					}
					else
					{
						delta = 0;
					}
				}
				else if (delta > rightBound)
				{
					// Past the bound the step is halved instead of clamped; 30 becomes 15 in the
					// example above.
					delta = delta / 2;
				}
			}
			else
			{
				delta = 0;
			}

			boolean cancelCollision = false;

			// Offset from the gesture start after this step; its sign, compared with
			// gestureDirection, shows whether the drag crossed back over the start.
			int currentX = startScrollX - (scrollX + delta);
			cancelCollision = gestureDirection == GestureDirection.Right ? currentX <= 0 : currentX >= 0;

			// On CENTER, a drag that would pass the start in the opposite direction returns to the
			// start offset and drops this step.
			if (cancelCollision && _currentScreen == SCREEN_CENTER)
			{
				delta = 0;
				scrollTo(startScrollX, startScrollY);
			}

			scrollBy(delta, 0);

			// Detecting Gesture
			int selectedImage = -1;
			// The side and the threshold test use scrollX read before this step: a negative offset
			// selects LEFT's arrow, otherwise RIGHT's.
			if (scrollX < 0)
			{
				selectedImage = SCREEN_LEFT;
			}
			else
			{
				selectedImage = SCREEN_RIGHT;
			}

			// Reaching _snapWidth * _snapPercent starts a switch and falling below it cancels one;
			// _switchState makes repeated calls harmless.
			if (Math.abs(scrollX) >= (_snapWidth * _snapPercent))
				onSwitchStart(selectedImage);
			else
				onSwitchCanceled(selectedImage);
		}
	}

	/**
	 * Vertical counterpart of actionEventMoveX, using the top and bottom panels, heights and
	 * getScrollY; it runs whenever the orientation is VERTICAL.
	 */
	protected void actionEventMoveY(MotionEvent event, int distanceY)
	{
		if (mOrientation == VERTICAL)
		{
			int scrollY = getScrollY();

			int delta = distanceY;

			if (delta < 0)
			{
				if (_currentScreen == SCREEN_BOTTOM || _blockScroll)
				{
					if (scrollY > _topView.getTop())
					{
						int availableToScroll = scrollY - _topView.getTop();
						int newScrollY = Math.min((getHeight() + scrollY) - _currentView.getTop(), availableToScroll);
						delta = Math.max(-newScrollY, delta);
					}
					else
					{
						delta = 0;
					}
				}
				else if (scrollY < 0)
				{
					delta = delta / 2;
				}
			}
			else if (delta > 0)
			{
				int bottomBound = Math.min(_currentView.getBottom() - scrollY, _bottomView.getBottom() - scrollY - getHeight());

				if (_currentScreen == SCREEN_TOP || _blockScroll)
				{
					if (bottomBound > 0)
					{
						delta = Math.min(bottomBound, delta);
					}
					else
					{
						delta = 0;
					}
				}
				else if (delta > bottomBound)
				{
					delta = delta / 2;
				}
			}
			else
			{
				delta = 0;
			}

			boolean cancelCollision = false;

			int currentY = startScrollY - (scrollY + delta);
			// Bottom plays the role that Right plays in actionEventMoveX.
			cancelCollision = gestureDirection == GestureDirection.Bottom ? currentY <= 0 : currentY >= 0;

			if (cancelCollision && _currentScreen == SCREEN_CENTER)
			{
				delta = 0;
				scrollTo(startScrollX, startScrollY);
			}

			scrollBy(0, delta);

			// Detecting Gesture
			int selectedImage = -1;
			if (scrollY < 0)
			{
				selectedImage = SCREEN_TOP;
			}
			else
			{
				selectedImage = SCREEN_BOTTOM;
			}

			if (Math.abs(scrollY) >= (_snapWidth * _snapPercent))
				onSwitchStart(selectedImage);
			else
				onSwitchCanceled(selectedImage);
		}
	}

	/**
	 * Chooses the snap target on release. With a 100 px threshold, scrollX 150 on CENTER snaps to
	 * nextScreen (RIGHT), -150 snaps to LEFT, and 60 returns to CENTER.
	 */
	protected void actionEventUp()
	{
		int scrollPosition = 0;

		if (mOrientation == HORIZONTAL)
		{
			scrollPosition = getScrollX();
		}
		else
		{
			scrollPosition = getScrollY();
		}

		if (Math.abs(scrollPosition) >= (_snapWidth * _snapPercent))
		{
			snapToScreen(scrollPosition > 0 ? nextScreen() : previousScreen());
		}
		else
		{
			snapToScreen(SCREEN_CENTER);
		}

	}
	
	/**
	 * On CENTER, the larger drag component picks the orientation, with ties going to VERTICAL;
	 * elsewhere the orientation is kept. The sign along that axis then sets the direction:
	 * negative x gives Right and negative y gives Bottom.
	 */
	protected void detectScrollGesture(int diffPositionX, int diffPositionY)
	{
		if (_currentScreen == SCREEN_CENTER)
		{
			if (Math.abs(diffPositionX) > Math.abs(diffPositionY))
			{
				mOrientation = HORIZONTAL;
			}
			else
			{
				mOrientation = VERTICAL;
			}
		}

		if (mOrientation == HORIZONTAL)
		{
			gestureDirection = diffPositionX < 0 ? GestureDirection.Right : GestureDirection.Left;
		}
		else
		{
			gestureDirection = diffPositionY < 0 ? GestureDirection.Bottom : GestureDirection.Top;
		}
	}

	/**
	 * The framework calls this while drawing. While the Scroller runs, it applies the interpolated
	 * offset and requests another frame. Once it finishes, a pending mNextScreen is committed and
	 * reset, and onSwitched fires with the old index.
	 */
	@Override
	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
		else if (mNextScreen != INVALID_SCREEN)
		{
			int oldScreen = _currentScreen;
			_currentScreen = mNextScreen;
			_currentView = getView(_currentScreen);
			onSwitched(_currentScreen, oldScreen);
			mNextScreen = INVALID_SCREEN;
		}

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	/**
	 * Places the center at the origin and each side panel just outside it, with left and top at
	 * negative coordinates, so panels are reached only by scrolling; with width 1000 and
	 * _snapWidth 200, left spans -200..0 and right spans 1000..1200.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		_centerView.layout(0, 0, _centerView.getMeasuredWidth(), _centerView.getMeasuredHeight());

		// Top and bottom
		if (mOrientation == VERTICAL || _hasTwoDimensions)
		{
			_topView.layout(0, -_topView.getMeasuredHeight(), _topView.getMeasuredWidth(), 0);
			_bottomView.layout(0, _centerView.getBottom(), _bottomView.getMeasuredWidth(), _centerView.getBottom() + _bottomView.getMeasuredHeight());
		}

		// Right and left
		if (mOrientation == HORIZONTAL || _hasTwoDimensions)
		{
			_leftView.layout(-_leftView.getMeasuredWidth(), 0, 0, _leftView.getMeasuredHeight());
			_rightView.layout(_centerView.getRight(), 0, _centerView.getRight() + _rightView.getMeasuredWidth(), _rightView.getMeasuredHeight());
		}
	}

	/**
	 * Side panels are measured at exactly the size in their BuildUI LayoutParams along their axis
	 * and with the parent's spec across it; the center gets the parent's specs.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mOrientation == VERTICAL || _hasTwoDimensions)
		{
			LayoutParams topParams = _topView.getLayoutParams();
			LayoutParams bottomParams = _bottomView.getLayoutParams();

			int topHeightSpec = MeasureSpec.makeMeasureSpec(topParams.height, MeasureSpec.EXACTLY);
			_topView.measure(widthMeasureSpec, topHeightSpec);

			int bottomHeightSpec = MeasureSpec.makeMeasureSpec(bottomParams.height, MeasureSpec.EXACTLY);
			_bottomView.measure(widthMeasureSpec, bottomHeightSpec);
		}

		if (mOrientation == HORIZONTAL || _hasTwoDimensions)
		{
			LayoutParams leftParams = _leftView.getLayoutParams();
			LayoutParams rightParams = _rightView.getLayoutParams();

			int leftWidthSpec = MeasureSpec.makeMeasureSpec(leftParams.width, MeasureSpec.EXACTLY);
			_leftView.measure(leftWidthSpec, heightMeasureSpec);

			int rightWidthSpec = MeasureSpec.makeMeasureSpec(rightParams.width, MeasureSpec.EXACTLY);
			_rightView.measure(rightWidthSpec, heightMeasureSpec);
		}

		_centerView.measure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Acts only while SWITCHING: reverses the arrow, tells the listener, and returns to DEFAULT.
	 */
	protected void onSwitchCanceled(int goToScreen)
	{
		if (_switchState == SwitchState.SWITCHING)
		{
			cancelRotateAnim(goToScreen, ROTATE_ANIM_DURATION);

			if (mOnScreenSwitchListener != null)
			{
				mOnScreenSwitchListener.onSwitchCanceled(this, goToScreen);
			}

			_switchState = SwitchState.DEFAULT;
		}

	}

	/**
	 * From DEFAULT, rotates the arrow, notifies the listener and enters SWITCHING; from SWITCHED,
	 * enters SWITCHING silently; from SWITCHING, does nothing.
	 */
	protected void onSwitchStart(int goToScreen)
	{
		if (_switchState == SwitchState.DEFAULT)
		{
			startRotateAnim(goToScreen, ROTATE_ANIM_DURATION);

			if (mOnScreenSwitchListener != null)
			{
				mOnScreenSwitchListener.onSwitchStart(this, goToScreen);
			}
		}
		else if (_switchState != SwitchState.SWITCHED)
		{
			return;
		}

		_switchState = SwitchState.SWITCHING;
	}

	/**
	 * Settling on CENTER resets the previous arrow at once and returns to DEFAULT; settling
	 * elsewhere records SWITCHED.
	 */
	protected void onSwitched(int screen, final int previousScreen)
	{
		SwitchState newState = SwitchState.DEFAULT;

		if (screen == SCREEN_CENTER)
		{
			cancelRotateAnim(previousScreen, 0);
		}
		else
		{
			newState = SwitchState.SWITCHED;
		}

		_switchState = newState;

		// The listener is told only when the index changed. The callback is posted, and while the
		// start rotation has not ended it re-posts itself every 50 ms.
		if (mOnScreenSwitchListener != null && screen != previousScreen)
		{
			_handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					if (_runningInstance != null && !_runningInstance.hasEnded())
					{
						// wait and retry
						_handler.postDelayed(this, 50);
					}
					else
					{
						// Reports _currentScreen as it stands when the callback runs, not the
						// screen argument.
						mOnScreenSwitchListener.onScreenSwitched(SnapView.this, _currentScreen, previousScreen);
					}
				}
			});
		}
	}

	/**
	 * While set, both move methods clamp drags at the panel bounds, as on an end screen, instead
	 * of halving them.
	 */
	public void blockScroll()
	{
		_blockScroll = true;
	}

	public int getCurrentScreen()
	{
		return _currentScreen;
	}

	public int getOrientation()
	{
		return mOrientation;
	}

	/**
	 * Returns null for a panel whose axis was not built; screen must be 0..4.
	 */
	public View getView(int screen)
	{
		return _views[screen];
	}

	/**
	 * Returns the index of the next screen.
	 */
	public int nextScreen()
	{
		return navigateScreen(1);
	}

	/**
	 * Returns the index of the previous screen.
	 */
	public int previousScreen()
	{
		return navigateScreen(-1);
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener)
	{
		mOnScreenSwitchListener = onScreenSwitchListener;
	}

	/**
	 * The top and bottom panels exist only if the view was built with hasTwoDimensions, and
	 * onMeasure and onLayout read them when the orientation is VERTICAL.
	 */
	public void setOrientation(int orientation)
	{
		mOrientation = orientation;
		requestLayout();
	}

	/**
	 * Replaces the center child; _currentView is refreshed so it follows the new view when the
	 * center is current.
	 */
	public void setView(View v)
	{
		removeView(_centerView);
		_centerView = v;
		addView(_centerView);
		_views[SCREEN_CENTER] = _centerView;
		_currentView = getView(_currentScreen);
	}

	/**
	 * Starts an animated scroll that aligns the target screen with the viewport and records it in
	 * mNextScreen for computeScroll to commit.
	 */
	public void snapToScreen(int whichScreen)
	{
		// A call made while a snap is running is ignored.
		if (!mScroller.isFinished())
			return;

		mNextScreen = whichScreen;

		View focusedChild = getView(mNextScreen);

		// get currentScrollX
		final int startWidth = getScrollX();
		final int startHeight = getScrollY();

		int delta = 0;

		int duration = 0;

		if (mOrientation == HORIZONTAL)
		{
			// The target is aligned by its left edge when its index is lower, or when it is the
			// same index and the last snap was left-aligned.
			mSnapLeft = _currentScreen > mNextScreen || (_currentScreen == mNextScreen && mSnapLeft);

			if (mSnapLeft)
			{
				delta = focusedChild.getLeft() - startWidth;
				mSnapLeft = true;
			}
			else
			{
				// Aligns the target's right edge with the viewport: with width 1000, scrollX 150
				// and RIGHT at 1000..1200, delta is 1200 - 1000 - 150 = 50.
				delta = (focusedChild.getLeft() + focusedChild.getWidth()) - getWidth() - startWidth;
				mSnapLeft = false;
			}

			// Gives 100 ms per _snapWidth of travel: 50 px over 200 gives 25 ms, and truncation
			// makes tiny moves 0 ms.
			duration = (int) ((1.0f * (Math.abs(delta) / (float) _snapWidth)) * ANIMATION_SCREEN_SET_DURATION_MILLIS);
		}
		else
		{
			mSnapTop = _currentScreen > mNextScreen || (_currentScreen == mNextScreen && mSnapTop);

			if (mSnapTop)
			{
				delta = focusedChild.getTop() - startHeight;
				mSnapTop = true;
			}
			else
			{
				delta = (focusedChild.getTop() + focusedChild.getHeight()) - getHeight() - startHeight;
				mSnapTop = false;
			}

			duration = (int) ((1.0f * (Math.abs(delta) / (float) _snapWidth)) * ANIMATION_SCREEN_SET_DURATION_MILLIS);
		}

		if (mOrientation == HORIZONTAL)
			mScroller.startScroll(startWidth, startHeight, delta, 0, duration);
		else
			mScroller.startScroll(startWidth, startHeight, 0, delta, duration);

		// Called for every target; for CENTER no arrow exists, so only the state and the listener
		// are affected.
		onSwitchStart(mNextScreen);

		// Triggers drawing, which calls computeScroll to advance the animation.
		invalidate();
	}

	public void unblockScroll()
	{
		_blockScroll = false;
	}

}
