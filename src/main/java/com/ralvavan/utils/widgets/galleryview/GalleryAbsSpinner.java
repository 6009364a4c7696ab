package com.ralvavan.utils.widgets.galleryview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import com.ralvavan.utils.Debug;

import java.util.ArrayList;
import java.util.List;

public class GalleryAbsSpinner extends AbstractGalleryAbsSpinner implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		OnGalleryScrollChangeListener
{

	private static final boolean LOCAL_LOGV = false;
	private static final int MAX_DISTANCE_FROM_CENTER = 1000;
	private static final int SCROLL_TO_FLING_UNCERTAINTY_TIMEOUT = 250;

	private static final String TAG = GalleryAbsSpinner.class.getSimpleName();

	/**
	 * Static, so setCenterItemSelected changes this for every instance.
	 */
	private static boolean centerItemSelected = true;

	public static enum OrderGalleryType
	{
		COVER_FLOW, GALLERY, ZOOMED_ITEM, HORIZONTAL_LIST_VIEW
	};

	private static int mMaxZoom = -120;
	private static float _maxRotationAngle = 60;

	public static OrderGalleryType COVER_FLOW = OrderGalleryType.COVER_FLOW;
	public static OrderGalleryType GALLERY = OrderGalleryType.GALLERY;
	public static OrderGalleryType ZOOMED_ITEM = OrderGalleryType.ZOOMED_ITEM;
	public static OrderGalleryType HORIZONTAL_LIST_VIEW = OrderGalleryType.HORIZONTAL_LIST_VIEW;

	private List<OnGalleryScrollChangeListener> _viewsToDispatchScroll;
	private List<OnItemSelectedChangeListener> _viewsItemChangeListener;

	/**
	 * The alpha of items that are not selected.
	 */
	private float _unselectedAlpha;

	/**
	 * Left most edge of a child seen so far during layout.
	 */
	private int _leftMost;

	/**
	 * Right most edge of a child seen so far during layout.
	 */
	private int _rightMost;

	private int _gravity;

	/**
	 * Helper for detecting touch gestures.
	 */
	private final GestureDetector _gestureDetector;

	private boolean _touchIsDispatched = false;

	/**
	 * The position of the item that received the user's down touch.
	 */
	private int _downTouchPosition;

	/**
	 * The view of the item that received the user's down touch.
	 */
	private View _downTouchView;

	/**
	 * Executes the delta scrolls from a fling or scroll movement.
	 */
	private final FlingRunnable _flingRunnable = new FlingRunnable();

	private boolean _isFirstScroll;

	/**
	 * Animation class applied to the children
	 */
	private Class<?> _classAnimation = null;

	/**
	 * Duration of the animation gesture
	 */
	private int _animationDuration;

	/**
	 * true if the next onLayout should call selectionChanged() if the
	 * selection/child is changed.
	 */
	private boolean _suppressSelectionChanged;

	/**
	 * true if we have received an "invoke" (center or enter key press) event,
	 * so that when that event is released we dispatch an item click.
	 */
	private boolean _receivedInvokeKeyDown;

	private final Runnable _disableSuppressSelectionChangedRunnable = new Runnable()
	{
		public void run()
		{
			_suppressSelectionChanged = false;
			selectionChanged();
		}
	};

	private boolean _shouldStopFling;

	/**
	 * The currently selected item's child.
	 */
	private View _selectedChild;

	/**
	 * Whether to continuously callback on the item selected listener during a
	 * fling.
	 */
	private boolean _shouldCallbackDuringFling = true;

	/**
	 * Whether to callback when an item that is not selected is clicked.
	 */
	private boolean _shouldCallbackOnUnselectedItemClick = true;

	/**
	 * Whether to wait for confirmed up-events.
	 */
	private boolean _waitConfirmation = true;

	/*
	 * Context Menu information needed by the context menu information. This is
	 * set when a context menu is requested.
	 */
	private AbstractGalleryAdapterView.AdapterContextMenuInfo _contextMenuInfo;

	/**
	 * Gap between items.
	 */
	private int _spacing = 0;

	/**
	 * Orders the way the gallery is drawn.
	 */
	private OrderGalleryType _galleryType = OrderGalleryType.GALLERY;

	private float _imageWidth;
	private float _imageHeight;
	private float _reflectionGap;
	private float _imageReflectionRatio;
	private boolean _withReflection;
	private View oldSelectedView;

	private float _velocityDecelerationCoeficiant = 1f;
	private boolean _isTouchEnable = true;
	private boolean _isTouchFirst = true;

	public GalleryAbsSpinner(Context context)
	{
		this(context, null);
	}

	public GalleryAbsSpinner(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public GalleryAbsSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		_viewsToDispatchScroll = new ArrayList<OnGalleryScrollChangeListener>();
		_viewsItemChangeListener = new ArrayList<OnItemSelectedChangeListener>();

		_animationDuration = 1000;
		parseAttributes(context, attrs);

		_gestureDetector = new GestureDetector(getContext(), this);
		_gestureDetector.setIsLongpressEnabled(true);
	}

	private void parseAttributes(Context context, AttributeSet attrs)
	{
	}

	private boolean handleTapUp()
	{
		// Dispatch press to selected item
		if (_downTouchPosition >= 0)
		{
			// Tap.
			scrollToChild(_downTouchPosition - getmFirstPosition());
			// A tap on an unselected item only scrolls it into place, unless clicks on unselected
			// items are allowed.
			if (_shouldCallbackOnUnselectedItemClick || (_downTouchPosition == getmSelectedPosition()))
			{
				performItemClick(_downTouchView, _downTouchPosition, getmAdapter().getItemId(_downTouchPosition));
			}
			return true;
		}
		return false;
	}

	/**
	 * Whether or not to callback on any {@link #getOnItemSelectedListener()}
	 * while the items are being flinged. If false, only the final selected item
	 * will cause the callback. If true, all items between the first and the
	 * final will cause callbacks.
	 * 
	 * @param shouldCallback
	 *            Whether or not to callback on the listener while the items are
	 *            being flinged.
	 */
	public void setCallbackDuringFling(boolean shouldCallback)
	{
		_shouldCallbackDuringFling = shouldCallback;
	}

	/**
	 * Whether or not to callback when an item that is not selected is clicked.
	 * If false, the item will become selected (and re-centered). If true, the
	 * {@link #getOnItemClickListener()} will get the callback.
	 * 
	 * @param shouldCallback
	 *            Whether or not to callback on the listener when a item that is
	 *            not selected is clicked.
	 */
	public void setCallbackOnUnselectedItemClick(boolean shouldCallback)
	{
		_shouldCallbackOnUnselectedItemClick = shouldCallback;
	}

	/**
	 * Sets how long the transition animation should run when a child view
	 * changes position.
	 * 
	 * @param animationDurationMillis
	 *            The duration of the transition, in milliseconds.
	 */
	public void setAnimationDuration(int animationDurationMillis)
	{
		_animationDuration = animationDurationMillis;
	}

	public void setImageWidth(float imageWidth)
	{
		_imageWidth = imageWidth;
	}

	public float getImageWidth()
	{
		return _imageWidth;
	}

	public void setImageHeight(float imageHeight)
	{
		_imageHeight = imageHeight;
	}

	public float getImageHeight()
	{
		return _imageHeight;
	}

	public void setImageReflectionRatio(float imageReflectionRatio)
	{
		_imageReflectionRatio = imageReflectionRatio;
	}

	public float getImageReflectionRatio()
	{
		return _imageReflectionRatio;
	}

	public void setWithReflection(boolean withReflection)
	{
		_withReflection = withReflection;
	}

	public boolean isWithReflection()
	{
		return _withReflection;
	}

	public float getVelocityDecelerationCoeficiant()
	{
		return _velocityDecelerationCoeficiant;
	}

	public void setVelocityDecelerationCoeficiant(float velocityDecelerationCoeficiant)
	{
		_velocityDecelerationCoeficiant = velocityDecelerationCoeficiant;
	}

	public final void setSpacing(int spacing)
	{
		_spacing = spacing;
	}

	public void setGalleryType(OrderGalleryType galleryType)
	{
		_galleryType = galleryType;
	}

	public OrderGalleryType getGalleryType()
	{
		return _galleryType;
	}

	public void setGravity(int gravity)
	{
		if (_gravity != gravity)
		{
			_gravity = gravity;
			requestLayout();
		}
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		// Any non-null adapter passes this check; null fails it and is rejected.
		if (!(adapter instanceof SpinnerAdapter))
		{
			throw new IllegalArgumentException("The adapter should derive from " + SpinnerAdapter.class.getName());
		}
		super.setAdapter(adapter);
		requestLayout();
	}

	/**
	 * Sets the currently selected item
	 * 
	 * @param position
	 *            Index (starting at 0) of the data item to be selected.
	 */
	@Override
	public void setSelection(int position)
	{
		// The new position takes effect in the next layout.
		setNextSelectedPositionInt(position);
		requestLayout();
		invalidate();
	}

	@Override
	void setSelectedPositionInt(int position)
	{
		super.setSelectedPositionInt(position);
		updateSelectedItemMetadata();
	}

	private void updateSelectedItemMetadata()
	{
		View oldSelectedChild = _selectedChild;
		View child = getChildAt(getmSelectedPosition() - getmFirstPosition());
		_selectedChild = child;
		// With no child at the selected position, _selectedChild becomes null and the previous
		// child keeps its selected state.
		if (child == null)
		{
			return;
		}

		child.setSelected(true);
		child.setFocusable(true);

		if (hasFocus())
		{
			child.requestFocus();
		}

		// The previously selected child loses its selected and focusable state
		if (oldSelectedChild != null && oldSelectedChild != child)
		{
			oldSelectedChild.setSelected(false);
			oldSelectedChild.setFocusable(false);
		}
	}

	@Override
	void selectionChanged()
	{
		// While suppressed, the callback is delivered later by onFinishedMovement or the delayed
		// runnable.
		if (!_suppressSelectionChanged)
		{
			super.selectionChanged();
		}
	}

	private int calculateTop(View child, boolean duringLayout)
	{
		// During layout only measured sizes exist; afterwards the laid-out sizes are used.
		int myHeight = duringLayout ? getMeasuredHeight() : getHeight();
		int childHeight = duringLayout ? child.getMeasuredHeight() : child.getHeight();

		int childTop = 0;

		// Any gravity other than these four places the child at 0.
		switch (_gravity)
		{
			case Gravity.TOP:
				childTop = getSpinnerPadding().top;
				break;
			case Gravity.CENTER_VERTICAL:
			case Gravity.CENTER:
				// Height 400, padding 10 and 10, child 100: space left is 280, so top is 10 + 140
				// = 150.
				int availableSpace = myHeight - getSpinnerPadding().bottom - getSpinnerPadding().top - childHeight;
				childTop = getSpinnerPadding().top + (availableSpace / 2);
				break;
			case Gravity.BOTTOM:
				childTop = myHeight - getSpinnerPadding().bottom - childHeight;
				break;
		}
		return childTop;
	}

	void layout(int delta, boolean animate)
	{
		// Handles a deferred scroll requested by setSelection(int, int, true). The layout right
		// after that call runs normally and raises _blockTime to 1. The next call lays nothing
		// out: it starts a zero-duration scroll by _distance and clears both fields. While
		// _blockTime is still 0, layout proceeds as usual.
		if (blockLayoutCall && _blockTime != 0)
		{
			if (_blockTime > 0)
			{
				if (blockLayoutCall && _blockTime > 0)
				{
					if (Debug.LOGENABLED)
						Log.v("Layout222222", "Layout" + _distance);
					blockLayoutCall = false;
					_blockTime = 0;
					_flingRunnable.startUsingDistance(_distance, 0);
					_distance = 0;
				}
			}
			return;
		}
		if (Debug.LOGENABLED)
			Log.v("Layout", "Layout");
		int childrenLeft = getSpinnerPadding().left;
		int childrenWidth = getRight() - getLeft() - getSpinnerPadding().left - getSpinnerPadding().right;

		int childCount = getChildCount();
		View child;

		if (ismDataChanged())
		{
			handleDataChanged();
		}

		// Positive when items were removed, e.g. 10 old and 7 new gives 3.
		int diffChanged = getmOldItemCount() - getCount();

		// Handle an empty gallery by removing all views.
		if (getmItemCount() == 0)
		{
			resetList();
			return;
		}

		// Update to the new selected position.
		if (getmNextSelectedPosition() >= 0)
		{
			setSelectedPositionInt(getmNextSelectedPosition());
		}

		// All views go in recycler while we are in layout
		recycleAllViews();

		// Clear out old views
		detachAllViewsFromParent();

		/*
		 * These will be used to give initial positions to views entering the
		 * gallery as we scroll
		 */
		_rightMost = 0;
		_leftMost = 0;
		// The selected view is the only child at this point, so it is also the first.
		setmFirstPosition(getmSelectedPosition());

		// Make selected view and center it

		boolean forceMoveScroll = false;
		boolean LastPosition = false;

		View sel = null;
		if (_galleryType.equals(HORIZONTAL_LIST_VIEW) && ismDataChanged())
		{
			int firstPosition;
			// -1 to compute the last position +1 to compute the first position
			if (getmSelectedPosition() + childCount - 1 >= getCount() && (getmSelectedPosition() - (childCount - 1) >= 0))
			{
				firstPosition = getCount() - diffChanged;
				child = getRecycler().get(getCount());
			}
			else
			{
				firstPosition = getmSelectedPosition();
				child = getRecycler().get(getmSelectedPosition());
			}
			if (child != null)
			{
				// When the anchor view still overlaps the gallery, it is placed at its old left
				// edge and no offset is applied.
				forceMoveScroll = isInLayout(child);

				setmFirstPosition(firstPosition);
				sel = makeAndAddView(firstPosition, 0, child.getLeft(), true);

			}
			else
				sel = makeAndAddView(getmSelectedPosition(), 0, 0, true);

		}
		else
			sel = makeAndAddView(getmSelectedPosition(), 0, 0, true);

		int selectedOffset = 0;
		if (!forceMoveScroll)
		{
			if (!_galleryType.equals(HORIZONTAL_LIST_VIEW))
			{
				// Center the selected view
				selectedOffset = childrenLeft + (childrenWidth / 2) - (sel.getWidth() / 2);
			}
			// Just compute at the last of scroll for the hybrid gallery
			else if ((getmSelectedPosition() == 1 && getmAdapter().getCount() < 3) || (getmSelectedPosition() > (getmAdapter().getCount() / 2)))
			{
				LastPosition = true;
				selectedOffset = getRight() - sel.getWidth();
			}
		}

		sel.offsetLeftAndRight(selectedOffset);

		fillToGalleryRight();
		fillToGalleryLeft();

		if (!LastPosition && isAutoScrollActivate)
		{
			// Move the first position back while the last child leaves space on the right
			View child1 = getChildAt(getChildCount() - 1);
			// Steps the first position back one item at a time and rebuilds, until the last child
			// reaches the right edge or position 0 is first. Each step is reported to the
			// listeners.
			while (child1 != null && (child1.getRight() + _spacing) < getRight() && getmFirstPosition() != 0)
			{
				recycleAllViews();
				detachAllViewsFromParent();
				setmFirstPosition(getmFirstPosition() - 1);
				makeAndAddView(getmFirstPosition(), 0, 0, true).offsetLeftAndRight(0);
				fillToGalleryRight();
				fillToGalleryLeft();
				for (OnItemSelectedChangeListener listener : _viewsItemChangeListener)
				{
					listener.onItemSelectedChangeInLayout(getmFirstPosition());
				}
				child1 = getChildAt(getChildCount() - 1);
			}
		}
		// Views left in the recycler were not reused by this layout and are dropped.
		getRecycler().clear();
		invalidate();
		checkSelectionChanged();

		setmDataChanged(false);
		setmNeedSync(false);
		setNextSelectedPositionInt(getmSelectedPosition());

		updateSelectedItemMetadata();

		// A right-pinned layout selects the first visible item instead.
		if (LastPosition)
			setmSelectedPosition(getmFirstPosition());

		// Counts layouts done while a deferred scroll is pending; the next layout() call consumes
		// it.
		if (blockLayoutCall)
		{
			_blockTime++;
		}

	}

	private boolean isInLayout(View view)
	{
		// True when the view's horizontal span overlaps getLeft()..getRight(), or covers it
		// entirely.
		return view.getLeft() >= getLeft() && view.getLeft() <= getRight() || view.getRight() <= getRight() && view.getRight() >= getLeft()
				|| view.getRight() >= getRight() && view.getLeft() <= getLeft();
	}

	private void offsetChildrenLeftAndRight(int offset)
	{
		View child;
		float childCount = getChildCount();
		int i = (int) (childCount - 1);
		float centerGalleryValue = getCenterOfGallery();
		float viewCenterValue;
		float viewLenght;
		float magnetProcent;
		while (i >= 0)
		{

			child = getChildAt(i);
			child.offsetLeftAndRight(offset);
			viewCenterValue = getCenterOfView(child);
			viewLenght = child.getWidth();

			if (viewCenterValue == centerGalleryValue)
			{
				transformImageBitmap(child, 0, false, 0);
			}
			else
			{
				// For centered types this is the offset from center in item widths. Gallery center
				// 240, view center 140 and width 200 give 0.5. For a horizontal list it is a raw
				// pixel distance.
				magnetProcent = !_galleryType.equals(HORIZONTAL_LIST_VIEW) ? (getCenterOfGallery() - viewCenterValue) / viewLenght : viewCenterValue
						- getCenterOfGallery();
				transformImageBitmap(child, 0, false, magnetProcent);
			}
			i--;
		}
	}

	/**
	 * Tell the listener that the data set has changed, so that it can update
	 * the content depending on the new position of items.
	 */
	private void onFinishedMovement()
	{
		if (_suppressSelectionChanged)
		{
			_suppressSelectionChanged = false;

			// We haven't been callbacking during the fling, so do it now
			super.selectionChanged();
		}
		invalidate();
	}

	/**
	 * Brings an item with magnets
	 */
	private void scrollIntoSlots()
	{
		int scrollMagneticAmount = 0;
		if (getChildCount() == 0 || _selectedChild == null)
			return;

		// With center selection off, nothing is moved and the movement counts as finished.
		if (isCenterItemSelected())
		{
			int selectedCenter = getCenterOfView(_selectedChild);
			int targetCenter = getCenterOfGallery();

			scrollMagneticAmount = targetCenter - selectedCenter;
		}

		if (scrollMagneticAmount == 0)
		{
			onFinishedMovement();
		}
		else
		{
			startScroll(scrollMagneticAmount);
		}

		// Listeners are told the item is validated on every call, whether or not a scroll starts.
		for (OnItemSelectedChangeListener listener : _viewsItemChangeListener)
		{
			listener.onItemValidated(getSelectedItemPosition());
		}
	}

	private boolean scrollToChild(int childPosition)
	{
		View child = getChildAt(childPosition);

		// Other gallery types center the child. Returns false when the child index is not laid
		// out.
		if (child != null && _galleryType.compareTo(OrderGalleryType.HORIZONTAL_LIST_VIEW) != 0)
		{
			int distance = getCenterOfGallery() - getCenterOfView(child);
			startScroll(distance);
			return true;
		}

		// In a horizontal list, a partly hidden child is scrolled by the smaller distance that
		// brings its nearer edge into view. With the view at 0..480 and the child at 400..600, it
		// scrolls by 480 - 600 = -120.
		if (child != null && _galleryType.compareTo(OrderGalleryType.HORIZONTAL_LIST_VIEW) == 0)
		{
			// Already fully visible
			if (getLeft() <= child.getLeft() && getRight() >= child.getRight())
				return false;

			int distance = Math.abs(getLeft() - child.getLeft()) > Math.abs(getRight() - child.getRight()) ? getRight() - child.getRight() : getLeft()
					- child.getLeft();
			startScroll(distance);
			return true;
		}
		return false;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		/*
		 * The gallery shows focus by focusing the selected item. So, give focus
		 * to our selected item instead. We steal keys from our children on our
		 * behalf, so our children should never take focus.
		 */
		if (gainFocus && _selectedChild != null)
		{
			_selectedChild.requestFocus(direction);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t)
	{
		t.clear();
		// Only the selected child is drawn fully opaque.
		t.setAlpha(child == _selectedChild ? 1.0f : _unselectedAlpha);
		return true;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		/*
		 * Gallery expects Gallery.LayoutParams.
		 */
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp)
	{
		return new LayoutParams(lp);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams lp)
	{
		return lp instanceof LayoutParams;
	}

	/**
	 * Limits a scroll so that the first or last item does not move past the
	 * gallery center (or the gallery's right edge for the last item of a
	 * horizontal list).
	 * 
	 * @return the allowed scroll amount, 0 if the limit is already reached.
	 */
	int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX)
	{
		int extremeItemPosition = motionToLeft ? getmItemCount() - 1 : 0;
		View extremeChild = getChildAt(extremeItemPosition - getmFirstPosition());

		// The extreme item is not on screen, so no limit applies yet.
		if (extremeChild == null)
		{
			return deltaX;
		}

		int extremeChildCenter = -1;
		int galleryCenter = -1;

		// In a horizontal list, the last item stops when its right edge reaches the gallery's
		// right edge, not the center.
		if (extremeItemPosition > 0 && _galleryType.equals(HORIZONTAL_LIST_VIEW) && extremeItemPosition == getmItemCount() - 1)
		{
			extremeChildCenter = extremeChild.getRight();
			// the center for the last position of the hybride gallery
			galleryCenter = getRight();
		}
		else
		{
			extremeChildCenter = getCenterOfView(extremeChild);
			galleryCenter = getCenterOfGallery();
		}

		if (motionToLeft)
		{
			if (extremeChildCenter <= galleryCenter)
			{
				return 0;
			}
		}
		else
		{
			if (extremeChildCenter >= galleryCenter)
			{
				return 0;
			}
		}
		int centerDifference = galleryCenter - extremeChildCenter;
		// Clamps toward the limit. Example: moving left with center 240, extreme center 300 and
		// deltaX -100 gives centerDifference -60, and max(-60, -100) returns -60.
		return motionToLeft ? Math.max(centerDifference, deltaX) : Math.min(centerDifference, deltaX);
	}

	/**
	 * Removes items that are of out screen.
	 * 
	 * @param motionToLeft
	 *            is scrolling. If true check out screen items on the left side
	 *            else on the right side.
	 */
	private void detachOffScreenChildren(boolean motionToLeft)
	{
		int numChildren = getChildCount();
		int firstPosition = getmFirstPosition();
		int start = 0;
		int count = 0;

		if (motionToLeft)
		{
			final int galleryLeft = getPaddingLeft();
			for (int i = 0; i < numChildren; i++)
			{
				final View child = getChildAt(i);
				if (child.getRight() >= galleryLeft)
				{
					break;
				}
				else
				{
					count++;
					getRecycler().put(firstPosition + i, child);
				}
			}
		}
		else
		{
			final int galleryRight = getWidth() - getPaddingRight();
			for (int i = numChildren - 1; i >= 0; i--)
			{
				final View child = getChildAt(i);
				if (child.getLeft() <= galleryRight)
				{
					break;
				}
				else
				{
					start = i;
					count++;
					getRecycler().put(firstPosition + i, child);
				}
			}
		}

		// Detached children form one run: leading children when moving left, trailing ones (from
		// start on) when moving right.
		detachViewsFromParent(start, count);

		if (motionToLeft)
		{
			// Leading children were removed, so the first visible position moves forward by their
			// count.
			setmFirstPosition(getmFirstPosition() + count);
		}
	}

	/**
	 * Tracks a motion scroll. In reality, this is used to do just about any
	 * movement to items (touch scroll, arrow-key scroll, set an item as
	 * selected).
	 * 
	 * @param deltaX
	 *            Change in X from the previous event.
	 */

	synchronized void trackMotionScroll(int deltaX)
	{
		if (getChildCount() == 0)
		{
			return;
		}
		boolean toLeft = deltaX < 0;

		int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);
		// Hitting the limit ends any fling without snapping and reports the end of movement.
		if (limitedDeltaX != deltaX)
		{
			// The above call returned a limited amount, so stop any scrolls/flings
			_flingRunnable.endFling(false);
			onFinishedMovement();
		}

		offsetChildrenLeftAndRight(limitedDeltaX);

		detachOffScreenChildren(toLeft);

		if (toLeft)
		{
			fillToGalleryRight();
		}
		else
		{
			fillToGalleryLeft();
		}
		// Views detached in this pass but not refilled are dropped here.
		getRecycler().clear();

		// Selection follows whatever child now covers the center.
		setSelectionToCenterChild();

		invalidate();
	}

	/**
	 * Scrolls by the given amount of pixels, in ten steps when the amount is
	 * large.
	 */
	public synchronized void scrollByPixel(float pixels)
	{
		// Only scrolls above 50 px are split into steps, so each step can detach and refill
		// children on its own.
		if (Math.abs(pixels) > 50.0F)
		{
			for (int i = 0; i < 10; i++)
			{
				trackMotionScroll((int) (pixels / 10.0F));
			}
			// The cast binds before %, so this takes the integer remainder. For 123.0: ten steps
			// of 12 give 120, and 123 % 10 adds the last 3. Sign is kept: -123 gives -120 and then
			// -3.
			trackMotionScroll((int) pixels % 10);
		}
		else
		{
			trackMotionScroll((int) pixels);
		}
	}

	private int getCenterOfView(View view)
	{
		// In a horizontal list the "center" is the left edge, and the gallery center below is 0.
		// Centering logic therefore aligns items to the left.
		return !_galleryType.equals(HORIZONTAL_LIST_VIEW) ? view.getLeft() + view.getWidth() / 2 : view.getLeft();
	}

	private int getCenterOfGallery()
	{
		return !_galleryType.equals(HORIZONTAL_LIST_VIEW) ? (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft() : 0;
	}

	/**
	 * Finds the child closest to the center using the selected child as a
	 * starting point
	 */
	private void setSelectionToCenterChild()
	{
		View selView = _selectedChild;
		if (_selectedChild == null)
		{
			return;
		}

		// Returns early when the selected child still covers the center.
		int galleryCenter = getCenterOfGallery();

		// Check to see if we get lucky
		if (selView.getLeft() <= galleryCenter && selView.getRight() >= galleryCenter)
		{
			return;
		}

		int distance = Integer.MAX_VALUE;
		int closestChildIndex = 0;
		// Scans from the right; the first child covering the center wins. On equal edge distances,
		// the higher index is kept.
		for (int i = getChildCount() - 1; i >= 0; i--)
		{

			View child = getChildAt(i);

			if (child.getLeft() <= galleryCenter && child.getRight() >= galleryCenter)
			{
				// This child is in the center
				closestChildIndex = i;
				break;
			}

			int childClosestEdgeDistance = Math.min(Math.abs(child.getLeft() - galleryCenter), Math.abs(child.getRight() - galleryCenter));
			if (childClosestEdgeDistance < distance)
			{
				// This child is closer than the previous children
				distance = childClosestEdgeDistance;
				closestChildIndex = i;
			}
		}

		int newPosition = getmFirstPosition() + closestChildIndex;

		// Listeners are only notified on a real change of position.
		if (newPosition != getmSelectedPosition())
		{
			setSelectedPositionInt(newPosition);
			setNextSelectedPositionInt(newPosition);
			checkSelectionChanged();
		}
	}

	/**
	 * Adds, measures and positions a child at the left or right.
	 * 
	 * @param offset
	 *            Offset from the selected position, 0 for the selected child
	 * @param childLeftOrRight
	 *            Left coordinate of the view (left edge) if positioned from
	 *            left and right coordinate of the view (right edge) if
	 *            positioned from right to left
	 * @param flowRight
	 *            If we are flowing left to right
	 */
	private void setUpChild(View child, int offset, int childLeftOrRight, boolean flowRight)
	{

		// Respect layout params that are already in the view. Otherwise make some
		// up...
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null)
		{
			p = (LayoutParams) generateDefaultLayoutParams();
		}
		// Index -1 appends and 0 prepends, so child order stays in adapter order and
		// getChildAt(position - firstPosition) holds.
		addViewInLayout(child, flowRight ? -1 : 0, p);

		boolean isSelected = offset == 0;
		child.setSelected(isSelected);

		// Set up view states
		int childHeightSpec = ViewGroup.getChildMeasureSpec(getHeightMeasureSpec(), getSpinnerPadding().top + getSpinnerPadding().bottom, p.height);

		int w = ViewGroup.getChildMeasureSpec(getWidthMeasureSpec(), getSpinnerPadding().left + getSpinnerPadding().right, p.width);

		child.measure(w, childHeightSpec);

		// Get measured width
		int gWidth = child.getMeasuredWidth();

		int gLeft;
		int gRight;

		// Position vertically based on gravity setting
		int gTop = calculateTop(child, true);

		int gBottom = gTop + child.getMeasuredHeight();

		if (flowRight)
		{
			gLeft = childLeftOrRight;
			gRight = childLeftOrRight + gWidth;
		}
		else
		{
			gRight = childLeftOrRight;
			gLeft = childLeftOrRight - gWidth;
		}

		child.layout(gLeft, gTop, gRight, gBottom);
	}

	private void transformImageBitmap(View child, int offset, boolean fromLayout, float magnetPourcentage)
	{
		// Animations apply only to cover flow and zoomed types, or when a custom animation class
		// is set.
		if ((_galleryType.compareTo(OrderGalleryType.GALLERY) != 0 && _galleryType.compareTo(OrderGalleryType.HORIZONTAL_LIST_VIEW) != 0)
				|| _classAnimation != null)
		{
			AbsGalleryAnimation animation = (AbsGalleryAnimation) child.getAnimation();
			if (fromLayout)
			{
				// during layout
				if (offset < 0)
				{
					if (animation != null)
						animation.setDistanceFromCenter(magnetPourcentage);
					else
						animation = createAnimation(child, magnetPourcentage);
				}
				else if (offset > 0)
				{
					if (animation != null)
						animation.setDistanceFromCenter(magnetPourcentage);
					else
						animation = createAnimation(child, magnetPourcentage);
				}
				else
				{
					if (animation != null)
						animation.setDistanceFromCenter(0f);
					else
						animation = createAnimation(child, 0f);
				}
			}
			else
			{
				// after layout during fling or scroll
				if (offset == 0)
				{
					if (animation != null)
						animation.setDistanceFromCenter(magnetPourcentage);
					else
						animation = createAnimation(child, magnetPourcentage);
				}
			}

			// A new animation is attached only to a child without one. Zero duration with
			// fill-after makes it hold its transform at once.
			if (animation != null && child.getAnimation() == null)
			{
				animation.setDuration(0);
				animation.setFillAfter(true);
				animation.setInterpolator(new AccelerateInterpolator());
				child.setAnimation(animation);
			}
		}
	}

	private AbsGalleryAnimation createAnimation(View child, float offset)
	{
		AbsGalleryAnimation animation = null;
		float centerY = child.getLayoutParams().height;
		float centerX = child.getLayoutParams().width;
		switch (_galleryType)
		{

			case COVER_FLOW:
				animation = new RotateGalleryAnimation(offset, centerX / 2F, centerY / 2F);
				break;
			case ZOOMED_ITEM:
				animation = new ZoomGalleryAnimation(offset, centerX / 2F, centerY / 2F);
				break;
			default:
				if (_classAnimation != null)
				{
					try
					{
						// The custom class needs a public constructor taking a View. On failure
						// the error is printed and null is returned.
						animation = (AbsGalleryAnimation) _classAnimation.getConstructor(View.class).newInstance(child);
						animation.setDistanceFromCenter(offset);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
		}
		return animation;
	}

	private boolean dispatchLongPress(View view, int position, long id)
	{
		boolean handled = false;

		if (getmOnItemLongClickListener() != null)
		{
			// The listener gets the down-touch view and position, while the context menu info uses
			// the arguments.
			handled = getmOnItemLongClickListener().onItemLongClick(this, _downTouchView, _downTouchPosition, id);
		}

		if (!handled)
		{
			_contextMenuInfo = new AbstractGalleryAdapterView.AdapterContextMenuInfo(view, position, id);
			handled = super.showContextMenuForChild(GalleryAbsSpinner.this);
		}

		return handled;
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo()
	{
		return _contextMenuInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Exactly one of onSingleTapUp and onSingleTapConfirmed handles a tap, chosen by
		// _waitConfirmation.
		boolean onSingleTapUp = !_waitConfirmation;
		if (onSingleTapUp)
		{
			onSingleTapUp = handleTapUp();
		}
		return onSingleTapUp;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public void onLongPress(MotionEvent e)
	{

		if (_downTouchPosition < 0)
		{
			return;
		}

		long id = getItemIdAtPosition(_downTouchPosition);
		dispatchLongPress(_downTouchView, _downTouchPosition, id);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if (getParent() != null)
		{
			getParent().requestDisallowInterceptTouchEvent(true);

		}

		if (_shouldCallbackDuringFling)
		{
			if (_suppressSelectionChanged)
			{
				_suppressSelectionChanged = false;
			}
		}
		else if (_isFirstScroll)
		{
			// We want to suppress selection changes

			// This will get reset once we scroll into slots
			if (!_suppressSelectionChanged)
				_suppressSelectionChanged = true;
			// Selection callbacks stay off for 250 ms (the same value as
			// SCROLL_TO_FLING_UNCERTAINTY_TIMEOUT). If no fling follows, the runnable turns them
			// back on and reports the selection.
			postDelayed(_disableSuppressSelectionChangedRunnable, 250);
		}

		// GestureDetector gives the previous X minus the current X; negating it moves items with
		// the finger.
		trackMotionScroll(-1 * ((int) distanceX));
		_isFirstScroll = false;
		return true;
	}

	boolean moveNext()
	{
		if (getmItemCount() > 0 && getmSelectedPosition() < getmItemCount() - 1)
		{
			scrollToChild(getmSelectedPosition() - getmFirstPosition() + 1);
			return true;
		}
		else
		{
			return false;
		}
	}

	boolean movePrevious()
	{
		if (getmItemCount() > 0 && getmSelectedPosition() > 0)
		{
			scrollToChild(getmSelectedPosition() - getmFirstPosition() - 1);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (Debug.LOGENABLED)
			Log.v("onKeyDown", "onKeyDown");
		switch (keyCode)
		{
			// Left and right are consumed even when there is no item to move to.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (movePrevious())
				{
					playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (moveNext())
				{
					playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_CENTER:
				_receivedInvokeKeyDown = true;
				// fall through
			case KeyEvent.KEYCODE_ENTER:
				_receivedInvokeKeyDown = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{

		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
		{

			if (_receivedInvokeKeyDown)
			{
				if (getmItemCount() > 0)
				{

					// Shows the pressed state briefly, for the platform's pressed duration, then
					// clicks the selected item.
					dispatchPress(_selectedChild);
					postDelayed(new Runnable()
					{
						public void run()
						{
							dispatchUnpress();
						}
					}, ViewConfiguration.getPressedStateDuration());

					int selectedIndex = getmSelectedPosition() - getmFirstPosition();
					performItemClick(getChildAt(selectedIndex), getmSelectedPosition(), getmAdapter().getItemId(getmSelectedPosition()));
				}
			}

			// Clear the flag
			_receivedInvokeKeyDown = false;

			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	void onCancel()
	{
		onUp();
	}

	public boolean onDown(MotionEvent e)
	{

		// Kill any existing fling/scroll
		_flingRunnable.stop(false);

		// Get the item's view that was touched
		int pos = pointToPosition((int) e.getX(), (int) e.getY());
		// Holds -1 when no item is under the finger; tap and long press then do nothing.
		_downTouchPosition = pos;

		if (pos >= 0)
		{
			_downTouchView = getChildAt(_downTouchPosition - getmFirstPosition());
			_downTouchView.setPressed(true);
		}

		_isFirstScroll = true;

		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{

		// A fling cancels that delayed reset, so suppression lasts until movement finishes.
		if (!_shouldCallbackDuringFling)
		{
			// We want to suppress selection changes

			// Remove any future code to set mSuppressSelectionChanged = false
			removeCallbacks(_disableSuppressSelectionChangedRunnable);

			// This will get reset once we scroll into slots
			if (!_suppressSelectionChanged)
				_suppressSelectionChanged = true;
		}

		// Fling the gallery!
		_flingRunnable.startUsingVelocity((int) (-velocityX * _velocityDecelerationCoeficiant));

		return true;
	}

	/**
	 * Responsible for fling behavior. use {@link #startUsingVelocity(int)} to
	 * initiate a fling. Each frame of the fling is handled in {@link #run()}. A
	 * FlingRunnable will keep re-posting itself until the fling is done.
	 */
	private class FlingRunnable implements Runnable
	{
		/**
		 * Tracks the decay of a fling scroll
		 */
		private final Scroller mScroller;

		/**
		 * X value reported by mScroller on the previous fling
		 */
		private int mLastFlingX;

		public FlingRunnable()
		{
			mScroller = new Scroller(getContext());
		}

		private void startCommon()
		{
			// Remove any pending flings
			removeCallbacks(this);
		}

		public void startUsingVelocity(int initialVelocity)
		{
			if (initialVelocity == 0)
				return;

			startCommon();

			// A negative velocity starts at Integer.MAX_VALUE so X can decrease inside the
			// scroller's 0..MAX_VALUE bounds. A positive one starts at 0.
			int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
			mLastFlingX = initialX;
			mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
			post(this);
		}

		public void startUsingDistance(int distance)
		{
			if (distance == 0)
				return;

			startCommon();

			mLastFlingX = 0;
			// Scrolls X from 0 to -distance, so run() computes delta = last - x and gets a
			// positive delta for a positive distance. Duration grows with the distance: 1000 ms
			// base plus 150 px gives 1000 + 300 = 1300 ms.
			mScroller.startScroll(0, 0, -distance, 0, _animationDuration + Math.abs(distance) * 2);
			post(this);
		}

		public synchronized void startUsingDistance(int distance, int animationDuration)
		{
			if (distance == 0)
				return;

			startCommon();

			mLastFlingX = 0;
			mScroller.startScroll(0, 0, -distance, 0, animationDuration);
			post(this);
		}

		public void stop(boolean scrollIntoSlots)
		{
			// Drops the pending frame before ending, so no further delta is applied.
			removeCallbacks(this);
			endFling(scrollIntoSlots);
		}

		private void endFling(boolean scrollIntoSlots)
		{
			/*
			 * Force the scroller's status to finished (without setting its
			 * position to the end)
			 */
			mScroller.forceFinished(true);

			if (scrollIntoSlots)
			{
				scrollIntoSlots();
			}
		}

		public void run()
		{

			// With no items, the fling ends at once and snaps.
			if (getmItemCount() == 0)
			{
				endFling(true);
				return;
			}

			// Cleared before each frame. The fill methods set it when no child is left, which ends
			// the fling below.
			_shouldStopFling = false;

			final Scroller scroller = mScroller;

			boolean more = scroller.computeScrollOffset();
			final int x = scroller.getCurrX();

			/*
			 * Flip sign to convert finger direction to list items direction (e.g. finger moving down means list
			 * is moving towards the top)
			 */
			int delta = mLastFlingX - x;

			if (delta > 0)
			{
				// The edge item on the side being moved is recorded as the touched position. Delta
				// is capped to the content width minus 1, e.g. 479 for a 480 px view without
				// padding.
				_downTouchPosition = getmFirstPosition();

				// Don't fling more than 1 screen
				delta = Math.min(getWidth() - getPaddingLeft() - getPaddingRight() - 1, delta);
			}
			else
			{
				int offsetToLast = getChildCount() - 1;
				_downTouchPosition = getmFirstPosition() + offsetToLast;

				// Don't fling more than 1 screen
				delta = Math.max(-(getWidth() - getPaddingRight() - getPaddingLeft() - 1), delta);
			}

			trackMotionScroll(delta);

			// The fling keeps re-posting itself until the scroller ends or a fill found no
			// children. It then snaps into slots.
			if (more && !_shouldStopFling)
			{
				mLastFlingX = x;
				post(this);
			}
			else
			{
				endFling(true);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public boolean showContextMenu()
	{
		// A context menu opens only while the gallery is pressed and has a selection.
		if (isPressed() && getmSelectedPosition() >= 0)
		{
			int index = getmSelectedPosition() - getmFirstPosition();
			View v = getChildAt(index);
			return dispatchLongPress(v, getmSelectedPosition(), getmSelectedRowId());
		}

		return false;
	}

	@Override
	public boolean showContextMenuForChild(View originalView)
	{
		final int longPressPosition = getPositionForView(originalView);
		// Views that are not children of this gallery get no menu.
		if (longPressPosition < 0)
		{
			return false;
		}

		final long longPressId = getmAdapter().getItemId(longPressPosition);
		return dispatchLongPress(originalView, longPressPosition, longPressId);
	}

	/**
	 * Fills the gallery based on its last left positioned view.
	 */
	private void fillToGalleryLeft()
	{

		int itemSpacing = _spacing;
		int galleryLeft = getPaddingLeft();

		View prevIterationView = getChildAt(0);
		View curView;

		int curPosition;
		int curLeftEdge;

		// With no children left, filling starts from item 0 at the right edge, and the running
		// fling is told to stop.
		if (prevIterationView == null)
		{
			curPosition = 0;
			curLeftEdge = getRight() - getLeft() - getPaddingRight();
			_shouldStopFling = true;
		}
		else
		{
			curPosition = getmFirstPosition() - 1;
			curLeftEdge = prevIterationView.getLeft() - itemSpacing;
		}

		while (curLeftEdge > galleryLeft && curPosition >= 0)
		{
			curView = makeAndAddView(curPosition, curPosition - getmSelectedPosition(), curLeftEdge, false);

			// Remember some state
			setmFirstPosition(curPosition);

			// Set state for next iteration
			curLeftEdge = curView.getLeft() - itemSpacing;
			curPosition--;
		}
	}

	/**
	 * Fills the gallery based on its last right positioned view.
	 */
	private void fillToGalleryRight()
	{
		int itemSpacing = _spacing;
		int galleryRight = getRight() - getLeft() - getPaddingRight();

		// Set state for initial iteration
		View prevIterationView = getChildAt(getChildCount() - 1);
		View curView;

		int curPosition;
		int curRightEdge;

		int count = getmItemCount();
		int curAdapterPosition;

		// With no children left, the last item is placed from the left padding and becomes the
		// first position; the fling is told to stop.
		if (prevIterationView == null)
		{
			curPosition = getmItemCount() - 1;
			setmFirstPosition(curPosition);
			curAdapterPosition = curPosition;
			curRightEdge = getPaddingLeft();
			_shouldStopFling = true;
		}
		else
		{

			curPosition = getChildCount() + getmFirstPosition();
			curAdapterPosition = curPosition;
			curRightEdge = prevIterationView.getRight() + itemSpacing;
		}

		// Adds items to the right until the edge is passed or the adapter runs out.
		while (curRightEdge < galleryRight && curAdapterPosition < count)
		{
			curView = makeAndAddView(curPosition, curPosition - getmSelectedPosition(), curRightEdge, true);

			// Set state for next iteration
			curRightEdge = curView.getRight() + itemSpacing;

			curAdapterPosition++;
			curPosition++;

		}
	}

	/**
	 * Obtains a view for the position, from the recycler when the data has not
	 * changed or else from the adapter, then adds and positions it.
	 * 
	 * @param position
	 *            The position to obtain a View for.
	 * @param offset
	 *            Offset from the selected position.
	 * @param childLeftOrRight
	 *            Left or right edge of the view.
	 * @param flowRight
	 *            If we are flowing left to right
	 * @return The added view.
	 */

	private View makeAndAddView(int position, int offset, int childLeftOrRight, boolean flowRight)
	{
		View child;
		// Recycled views are reused only when the data has not changed; otherwise the adapter
		// builds a new view.
		if (!ismDataChanged())
		{
			child = getRecycler().get(position);
			if (child != null)
			{
				// Extents are tracked from the recycled view's old place before setUpChild moves
				// it.
				int childRight = child.getLeft();

				_rightMost = Math.max(_rightMost, childRight + child.getMeasuredWidth());
				_leftMost = Math.min(_leftMost, childRight);

				setUpChild(child, offset, childLeftOrRight, flowRight);
				transformImageBitmap(child, offset, true,
						!_galleryType.equals(HORIZONTAL_LIST_VIEW) ? (float) (getCenterOfGallery() - getCenterOfView(child)) / child.getWidth()
								: child.getLeft());

				return child;
			}
		}

		child = getmAdapter().getView(position, null, this);

		setUpChild(child, offset, childLeftOrRight, flowRight);

		transformImageBitmap(child, offset, true,
				!_galleryType.equals(HORIZONTAL_LIST_VIEW) ? (float) (getCenterOfGallery() - getCenterOfView(child)) / child.getWidth()
						: child.getLeft());

		return child;
	}

	/**
	 * Callback to be executed when the selection changes.
	 */

	public interface OnItemSelectedChangeListener
	{
		public void onItemSelectedChange(int position);

		public void onItemSelectedChangeInLayout(int position);

		public void onItemValidated(int position);
	}

	/**
	 * Scrollbars are measured in items: extent 1, offset the selected index, range the item count.
	 */
	@Override
	protected int computeHorizontalScrollExtent()
	{
		// Only 1 item is considered to be selected
		return 1;
	}

	@Override
	protected int computeHorizontalScrollOffset()
	{
		// Current scroll position is the same as the selected position
		return getSelectedItemPosition();
	}

	@Override
	protected int computeHorizontalScrollRange()
	{
		// Scroll range is the same as the item count
		return getCount();
	}

	/**
	 * Layout parameters for use with {@link GalleryAbsSpinner}. These
	 * parameters extend {@link android.view.ViewGroup.LayoutParams}.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams
	{
		/**
		 * {@inheritDoc}
		 */
		public LayoutParams(Context c, AttributeSet attrs)
		{
			super(c, attrs);
		}

		/**
		 * {@inheritDoc}
		 */
		public LayoutParams(int w, int h)
		{
			super(w, h);
		}

		/**
		 * {@inheritDoc}
		 */
		public LayoutParams(ViewGroup.LayoutParams source)
		{
			super(source);
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return _waitConfirmation ? handleTapUp() : false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Sends the key straight to this view's onKeyDown and onKeyUp instead of the focused
		// child.
		return event.dispatch(this);
	}

	void onUp()
	{
		// While a fling runs, snapping is left to the end of the fling.
		if (_flingRunnable.mScroller.isFinished())
		{
			scrollIntoSlots();
		}
		dispatchUnpress();
	}

	private void dispatchPress(View childView)
	{
		if (childView != null)
		{
			childView.setPressed(true);
		}

		setPressed(true);
	}

	private void dispatchUnpress()
	{
		for (int i = getChildCount() - 1; i >= 0; i--)
		{
			getChildAt(i).setPressed(false);
		}
		setPressed(false);
	}

	@Override
	public void isTouchFirst(boolean istouchFirst)
	{
		_isTouchFirst = istouchFirst;

	}

	@Override
	public boolean dispatchTouchEventFromGallery(MotionEvent event)
	{
		return _gestureDetector.onTouchEvent(event);
	}

	public int viewsSizeLeft(int scroll)
	{

		return 0;
	}

	public int viewsSizeRight(int scroll)
	{
		getCount();
		return 0;
	}

	@Override
	public void startScrollFromGallery(int distance)
	{
		// Marks the scroll as forwarded, so startScroll runs it locally instead of forwarding it
		// back to linked views.
		startScrollFromGallery = true;

		startScroll(distance);
	}

	@Override
	public void startScrollFromGallery(int distance, int animationDuration)
	{
		startScrollFromGallery = true;

		startScroll(distance, animationDuration);
	}

	public void setWaitForConfirmation(boolean waitForConfimation)
	{
		_waitConfirmation = waitForConfimation;
	}

	public void setDoubleTapListenerEnable(boolean doubleTapListenerEnable)
	{
		_gestureDetector.setOnDoubleTapListener(doubleTapListenerEnable ? this : null);
	}

	private boolean _enableDispatchInterceptTouch;

	public void setEnableDispatchInterceptTouch(boolean enableDispatchInterceptTouch)
	{
		_enableDispatchInterceptTouch = enableDispatchInterceptTouch;
	}

	public boolean isEnableDispatchInterceptTouch()
	{
		return _enableDispatchInterceptTouch;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean b = false;
		if (_isTouchFirst && _isTouchEnable)
		{
			for (OnGalleryScrollChangeListener listener : _viewsToDispatchScroll)
			{
				listener.dispatchTouchEventFromGallery(ev);
			}
			b = _gestureDetector.onTouchEvent(ev);
		}

		// The gesture detector always sees the event, but touches are taken from children only
		// when the flag is on and the detector consumed the event.
		return _enableDispatchInterceptTouch && b;

	}

	public void setTouchEnable(boolean isTouchEnable)
	{
		_isTouchEnable = isTouchEnable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean b = false;

		if (_isTouchFirst && _isTouchEnable)
		{
			int action = ev.getAction();
			// On ACTION_DOWN this gallery takes the lead and tells every linked listener it is not
			// first. Their own touch handling then stays off, and they get the events only through
			// dispatchTouchEventFromGallery.
			if (_isTouchFirst && action == MotionEvent.ACTION_DOWN)
			{
				isTouchFirst(true);
				for (OnGalleryScrollChangeListener listener : _viewsToDispatchScroll)
				{
					listener.isTouchFirst(false);
				}
			}

			for (OnGalleryScrollChangeListener listener : _viewsToDispatchScroll)
			{
				listener.dispatchTouchEventFromGallery(ev);
			}

			b = _gestureDetector.onTouchEvent(ev);

			// On ACTION_UP every linked listener is marked first again, so any of them can lead
			// the next gesture.
			if (_isTouchFirst && action == MotionEvent.ACTION_UP)
			{
				onUp();
				isTouchFirst(true);
				for (OnGalleryScrollChangeListener listener : _viewsToDispatchScroll)
				{
					listener.isTouchFirst(true);
				}
			}
			else if (action == MotionEvent.ACTION_UP)
			{
				onUp();
			}
			else if (action == MotionEvent.ACTION_CANCEL)
			{
				onCancel();
			}
		}

		return b;

	}

	/** {@inheritDoc} */
	@Override
	public void dispatchSetSelected(boolean selected)
	{
		/*
		 * Prevents the gallery from dispatching its selected state to its
		 * children.
		 */
	}

	/** {@inheritDoc} */
	@Override
	protected void dispatchSetPressed(boolean pressed)
	{
		// Show the pressed state on the selected child
		if (_selectedChild != null)
		{
			// Only the selected child shows the pressed state.
			_selectedChild.setPressed(pressed);
		}
	}

	/**
	 * The selected child is the dude in the center. (Coverflow)
	 * 
	 * @return View The child at the selected position.
	 */
	public View getItemSelected()
	{
		return getChildAt(getmSelectedPosition() - getmFirstPosition());
	}

	public void setAnimationClass(Class<?> classAnimation)
	{
		_classAnimation = classAnimation;
	}

	/**
	 * Selects the position, then shifts it by pixelRenderingDepth pixels. _distance stores the
	 * negated depth, so a depth of 30 gives a scroll of -30. Without snapping, the scroll starts
	 * at once with zero duration. With snapping, it waits for the second layout (see layout()).
	 */
	public void setSelection(int position, int pixelRenderingDepth, boolean shouldSnapToSlot)
	{
		int distance = _distance = -1 * pixelRenderingDepth;

		setNextSelectedPositionInt(position);
		requestLayout();
		invalidate();

		blockLayoutCall = shouldSnapToSlot;
		if (!shouldSnapToSlot)
		{
			_flingRunnable.startUsingDistance(distance, 0);
		}
	}

	private int _distance;
	private boolean blockLayoutCall;

	private int _blockTime = 0;

	public boolean addViewToDispatchScroll(OnGalleryScrollChangeListener viewToDispatchScroll)
	{
		return _viewsToDispatchScroll.add(viewToDispatchScroll);
	}

	public boolean addItemSelectedListener(OnItemSelectedChangeListener selectedListener)
	{
		return _viewsItemChangeListener.add(selectedListener);
	}

	public boolean removeViewToDispatchScroll(OnGalleryScrollChangeListener viewToDispatchScroll)
	{
		return _viewsToDispatchScroll.remove(viewToDispatchScroll);
	}

	private boolean isAutoScrollActivate = true;

	public boolean isAutoScrollActivate()
	{
		return isAutoScrollActivate;
	}

	public void setAutoScrollActivate(boolean isAutoScrollActivate)
	{
		this.isAutoScrollActivate = isAutoScrollActivate;
	}

	@Override
	public void setmSelectedPosition(int position)
	{
		super.setmSelectedPosition(position);
		for (OnItemSelectedChangeListener listener : _viewsItemChangeListener)
		{
			listener.onItemSelectedChange(position);
		}
	}

	boolean isScroll = false;

	public void setUnselectedAlpha(float unselectedAlpha)
	{
		_unselectedAlpha = unselectedAlpha;
	}

	public boolean isCenterItemSelected()
	{
		return centerItemSelected;
	}

	public void setCenterItemSelected(boolean _centerItemSelected)
	{
		GalleryAbsSpinner.centerItemSelected = _centerItemSelected;
	}

	public float getReflectionGap()
	{
		return _reflectionGap;
	}

	public void setReflectionGap(float reflectionGap)
	{
		_reflectionGap = reflectionGap;
	}

	public boolean isTouchEnable()
	{
		return _isTouchEnable;
	}

	int doubleTapCaptured = 0;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The in-layout flag keeps requests made during layout() from scheduling another layout.
		super.onLayout(changed, l, t, r, b);
		/*
		 * Remember that we are in layout to prevent more layout request from being generated.
		 */
		setmInLayout(true);

		layout(0, false);

		setmInLayout(false);
	}

	public void startScroll(int scrollDistance)
	{
		// When this gallery starts the scroll and has linked listeners, the distance goes only to
		// those listeners. This gallery runs the fling itself only in the else branch.
		if (_viewsToDispatchScroll.size() > 0 && !startScrollFromGallery && _isTouchFirst)
		{
			for (OnGalleryScrollChangeListener listener : _viewsToDispatchScroll)
			{
				listener.startScrollFromGallery(scrollDistance);
			}
		}
		else
		{
			// Resetting the flag makes it last for one call only, so it is set again for each
			// forwarded scroll.
			startScrollFromGallery = false;
			_flingRunnable.startUsingDistance(scrollDistance);
		}
	}

	public void startScroll(int scrollDistance, int animationDuration)
	{
		if (_viewsToDispatchScroll.size() > 0 && !startScrollFromGallery && _isTouchFirst)
		{
			for (OnGalleryScrollChangeListener listener : _viewsToDispatchScroll)
			{
				listener.startScrollFromGallery(scrollDistance, animationDuration);
			}
		}
		else
		{
			startScrollFromGallery = false;
			_flingRunnable.startUsingDistance(scrollDistance, animationDuration);
		}
	}

	protected boolean startScrollFromGallery = false;

	@Override
	int getChildHeight(View child)
	{
		return child.getMeasuredHeight();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i)
	{
		// Puts the selected child last so it is drawn on top. For 5 children with the selected one
		// at index 2, the order is 0, 1, 3, 4, 2.
		int selectedPos = getmSelectedPosition() - getmFirstPosition();

		// The selected position is not among the children, so the natural order is kept.
		if (selectedPos < 0)
		{
			return i;
		}
		else if (i == childCount - 1)
		{
			return selectedPos;
		}
		else if (i >= selectedPos)
		{
			return i + 1;
		}
		else
		{
			return i;
		}
	}

}
