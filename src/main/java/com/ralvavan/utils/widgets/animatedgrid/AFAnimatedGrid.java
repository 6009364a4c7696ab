package com.ralvavan.utils.widgets.animatedgrid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;

import com.ralvavan.framework.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AFAnimatedGrid extends GridView implements Animation.AnimationListener {
	
	// variables for animated editing
	private boolean _isInEditMode;
	/**
	 * Maps keys to positions. currentViewAtPosition searches it by value and returns the matching
	 * key.
	 */
	private SparseIntArray newPositions = new SparseIntArray();
	private OnGridAnimatedListener _componentListener;
	private OnItemClickListener _onUserItemClickListener;
	private OnItemLongClickListener _onUserItemLongClickListener;
	/**
	 * -1 means no single pending deletion. The two arrays are null when no batch insert or delete
	 * is pending.
	 */
	private int _positionToDelete = -1, _positionsToAdd[] = null, _positionsToDelete[] = null;
	private boolean _isCheckedEditMode = false;
	
	public AFAnimatedGrid(Context context) {
		super(context);
		// Passing null still goes through the override below, which installs the internal click
		// handler. The grid therefore always reacts to clicks even when no user listener is set.
		setOnItemClickListener(null);
		setOnItemLongClickListener(null);
	}

	
	@SuppressLint("NewApi")
	public AFAnimatedGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(null);
		setOnItemLongClickListener(null);
	}
	
	@SuppressLint("NewApi")
	public AFAnimatedGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnItemClickListener(null);
		setOnItemLongClickListener(null);
	}

	public interface OnGridAnimatedListener {

		/**
		 * Call after every animation ends.
		 */
		public void onGridAnimationEnded();
		
		/**
		 * Called when {@link AFAnimatedGrid} clicked an item.
		 * 
		 * @param position The item clicked.
		 */
		public void onItemClicked(int position);
		
		/**
		 * Called when the edit mode state changes.
		 * @param isEnabled
		 */
		public void onEditModeStateChanged(boolean isEnabled);

	}

	@Override
	public boolean isInEditMode() {
		return _isInEditMode;
	}
	
	// ------------------------------
	// ----- PUBLIC METHODS
	// ------------------------------
	
	
	/**
	 * Launch animated edit mode.
	 * 
	 * @param position
	 *            The pressed position, or -1 to leave the items unactivated.
	 */
	public void launchEditMode(int position) {
		if (getAdapter() instanceof AFAnimatedGridAdapter) {

			_isInEditMode = true;

			((AFAnimatedGridAdapter)getAdapter()).setActivated(_isInEditMode);
			if (_componentListener != null) {
				_componentListener.onEditModeStateChanged(_isInEditMode);
			}

			// A position of -1 turns on edit mode without activating the visible children.
			if (position != -1) {
				animateMoveAllItems();
			}
		}
	}

	/**
	 * Tells whether all items of the grid are selected.
	 */
	public boolean isAllItemSelected(){
		if (getAdapter() instanceof AFAnimatedGridAdapter) {
			return ((AFAnimatedGridAdapter)getAdapter()).isAllItemSelected();
		}
		return false;
	}
	
	/**
	 * Selects all items of the grid.
	 */
	public void selectAllItems() {
		if (getAdapter() instanceof AFAnimatedGridAdapter) {

			if (!_isInEditMode) {
				// Entering edit mode with position 0 also activates every visible child. Items are
				// only selected when checked edit mode is on.
				launchEditMode(0);
			}

			if (_isCheckedEditMode) {
				((AFAnimatedGridAdapter)getAdapter()).selectAllItems();
			}


			if (_componentListener != null) {
				_componentListener.onItemClicked(0);
			}
		}
	}
	
	/**
	 * Cancels the edit mode and reverts the pending deletions.
	 */
	public void cancelSelectableMode() {
		if (getAdapter() instanceof AFAnimatedGridAdapter) {

			// Recycled positions are animated back in before the adapter reverts its pending
			// deletions.
			animateAddViewsAtPositions(((AFAnimatedGridAdapter)getAdapter()).getPositionToRecycled());

			stopSelectableMode(false);
			((AFAnimatedGridAdapter)getAdapter()).cancelDelete();

			if (_componentListener != null) {
				_componentListener.onItemClicked(0);
			}
		}
	}
	
	/**
	 * Validates the edit mode and applies the pending deletions.
	 * return List of views to be donated to the ViewRecycler.
	 */
	public List<View> validateSelectableMode() {
	
		List<View> votesRecycled = new ArrayList<View>();
		
		if (getAdapter() instanceof AFAnimatedGridAdapter) {
			if (!_isCheckedEditMode) {
				// Hands back the views stored when single items were deleted, so the caller can
				// give them to its recycler.
				votesRecycled.addAll(_recycledViews);
				_recycledViews.clear();
	
				stopSelectableMode(true);
				((AFAnimatedGridAdapter)getAdapter()).validateDelete();
	
	
			}
			else {
				_isInEditMode = false;
				((AFAnimatedGridAdapter)getAdapter()).setActivated(_isInEditMode);
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).setActivated(false);
				}
	
				// Checked mode deletes every checked element at once with the batch removal
				// animation.
				int[] delete = ((AFAnimatedGridAdapter)getAdapter()).getCheckedElement();
				if (delete.length > 0) {
					animateAllRemoveItems(delete);
					((AFAnimatedGridAdapter)getAdapter()).validateDelete();
					
					if (_componentListener != null) {
						_componentListener.onEditModeStateChanged(_isInEditMode);
					}
				}
				else {
					// No animation runs when nothing is checked, so onAnimationEnd will not fire.
					// The end event is reported here instead.
					stopSelectableMode(true);
					
					if (_componentListener != null) {
						_componentListener.onGridAnimationEnded();
					}
				}
			}
		}
		
		return votesRecycled;
	}
	
	/**
	 * Call the final edit mode to clean items.
	 * @param cancelAnimation
	 */
	public void stopSelectableMode(boolean cancelAnimation) {

		_isInEditMode = false;

		if (getAdapter() instanceof AFAnimatedGridAdapter) {

			((AFAnimatedGridAdapter)getAdapter()).setActivated(_isInEditMode);

			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);

				if (cancelAnimation) {
					child.clearAnimation();
				}

				child.setActivated(false);
			}


			if (_componentListener != null) {
				_componentListener.onEditModeStateChanged(_isInEditMode);
			}
			if (_componentListener != null) {
				_componentListener.onItemClicked(0);
			}
		}
	}

	// ------------------------------
	// ----- GETTERS & SETTERS
	// ------------------------------
	
	/**
	 * Sets a listener that is called on every component event.
	 * @param listener The listener called on every component event.
	 */
	public void setOnGridAnimatedListener(OnGridAnimatedListener listener) {
		_componentListener = listener;
	}
	
	/**
	 * Sets a listener to be called when an item is clicked.
	 * 
	 * @param listener The listener to be called when an item is clicked.
	 */
	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		_onUserItemClickListener = listener;
		// The framework always receives the internal handler. The user's listener is called from
		// inside that handler, and only while in edit mode.
		super.setOnItemClickListener(_onGridItemClickListener);
	}

	/**
	 * Sets a listener to be called when an item is long clicked.
	 *
	 * @param listener The listener to be called when an item is long clicked.
	 */
	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		_onUserItemLongClickListener = listener;
		super.setOnItemLongClickListener(_onGridItemLongClickListener);
	}

	public boolean isCheckedEditMode() {
		return _isCheckedEditMode;
	}

	public void setCheckedEditMode(boolean checked) {
		this._isCheckedEditMode = checked;
	}


	// ------------------------------
	// ----- PRIVATE METHODS
	// ------------------------------
	
	/**
	 * {@link OnItemLongClickListener} called when an touch is long pressed on the grid.
	 */
	private OnItemLongClickListener _onGridItemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// A long press outside edit mode starts it and then replays the press as a click,
			// which deletes or toggles that item. It returns true to consume the event. A long
			// press inside edit mode cancels it and returns false.
			if (!AFAnimatedGrid.this._isInEditMode) {
				launchEditMode(position);
				if (_onUserItemLongClickListener != null) {
					_onUserItemLongClickListener.onItemLongClick(parent, view, position, id);
				}
				_onGridItemClickListener.onItemClick(parent, view, position, id);
				return true;
			} else {
				cancelSelectableMode();
				_onGridItemClickListener.onItemClick(parent, view, position, id);
				return false;
			}
		}
	};

	/**
	 * {@link OnItemClickListener} called when an item is clicked on the grid.
	 */
	private OnItemClickListener _onGridItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (getAdapter() instanceof AFAnimatedGridAdapter) {
				if (AFAnimatedGrid.this._isInEditMode) {

					// In delete mode a click removes the item straight away. The child index is
					// the adapter position minus the first visible position.
					if (position != -1 && (!AFAnimatedGrid.this._isCheckedEditMode)) {

						_positionToDelete = position;

						animateAllItemsRemove(position - getFirstVisiblePosition());
					} else {
						// In checked mode the view is fetched again by child index. The adapter is
						// updated from the old checked state before the view toggles.
						view = getChildAt(position - getFirstVisiblePosition());
						if (view instanceof Checkable) {
							Checkable checkableView = (Checkable) view;
							if (!checkableView.isChecked()) {
								((AFAnimatedGridAdapter) getAdapter()).checkedPosition(position);
							} else {
								((AFAnimatedGridAdapter) getAdapter()).uncheckedPosition(position);
							}
							checkableView.toggle();
						}
					}
					if (_onUserItemClickListener != null) {
						_onUserItemClickListener.onItemClick(parent, view, position, id);
					}
					if (_componentListener != null) {
						_componentListener.onItemClicked(position);
					}
				}
			}
		}
	};

	/**
	 * Highlights every item on the current page.
	 */
	private void animateMoveAllItems() {

		for (int i = 0; i < getChildCount(); i++) {
			View currentView = getChildAt(i);
			currentView.setActivated(true);
		}

	}

	/**
	 * Clears the animation of every child.
	 */
	private void cancelAnimations() {
		for (int i = 0, max = getChildCount(); i < max; i++) {
			View currentView = getChildAt(i);
			currentView.clearAnimation();
		}
	}

	private void startActivated() {
		for (int i = 0, max = getChildCount(); i < max; i++) {
			View currentView = getChildAt(i);
			if (currentView != null) {
				// The tag caches the last activated state, so setActivated only runs on children
				// whose state differs from the edit mode flag.
				if (currentView.getTag(R.id.AFDragableAnimatedGrid) == null || _isInEditMode != (Boolean) currentView.getTag(R.id.AFDragableAnimatedGrid)) {
					currentView.setActivated(_isInEditMode);
					currentView.setTag(R.id.AFDragableAnimatedGrid, _isInEditMode);
				}
			}
		}
	}

	/**
	 * Creates a simple rotation {@link Animation} for invalidating component.
	 *
	 * @return The rotation animation.
	 */
	public Animation createFastRotateAnimation() {
		// The rotation swings between -2 and +2 degrees around the view centre. It reverses every
		// 60 ms and repeats forever until cleared.
		Animation rotateAnimation = new RotateAnimation(-2.f, 2.f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setRepeatMode(Animation.REVERSE);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setDuration(60);
		rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		return rotateAnimation;
	}

	/**
	 * Gives the size of a view.
	 *
	 * @param view
	 * @return
	 */
	public Point getSize(View view) {
		int Width = view.getWidth();
		int Height = view.getHeight();
		return new Point(Width, Height);
	}

	/**
	 * Determines the total number of columns in the grid.
	 *
	 * @return The total number of columns in the grid.
	 */
	public int getColumnCount() {
		return Math.min(getAdapter().getCount(), getColumnMax());
	}

	/**
	 * Gets the maximum number of columns in the grid.
	 *
	 * @return The maximum number of columns in the grid.
	 */
	public int getColumnMax() {

		if (getChildAt(0) != null) {

			// Columns are the grid width divided by the first child's width, using integer
			// division. For example, 1000 / 240 gives 4. With no children it falls back to 1.
			return (getWidth() / getChildAt(0).getWidth());
		}
		return 1;
	}

	/**
	 * Gives the old Point.X and Point.Y coord and put it on the old left & top view coords.
	 *
	 * @param view The view to get the old point coords.
	 */
	public Point getOldOffset(View view) {
		int oldX = view.getLeft() - getLeft();
		int oldY = view.getTop() - getTop();

		Point oldPosition = new Point(oldX, oldY);

		return oldPosition;
	}

	/**
	 * Shifts to the right, top.
	 */
	@SuppressLint("NewApi")
	public Point getPreviousOffset(View view, int position) {

		int verticalSpacing = getVerticalSpacing();
		int horizontalSpacing = getHorizontalSpacing();

		Point oldPosition = getOldOffset(getChildAt(position));

		Point size = getSize(getChildAt(position));

		Point newPosition = new Point(-size.x - horizontalSpacing, 0);

		/*
		 * the x coord is not greater than the left parent coord and the y coord is greater than the top parent coord
		 */
		if (oldPosition.x + newPosition.x < getLeft())
		{

			// previous right position
			newPosition.x = getRight() - newPosition.x;
			newPosition.y = size.y + verticalSpacing;
		}

		return newPosition;
	}

	/**
	 * Shifts to the up or to the right.
	 */
	@SuppressLint("NewApi")
	public Point getPreviousOffset(Rect rect, int nbRect) {

		int verticalSpacing = getVerticalSpacing();
		int horizontalSpacing = getHorizontalSpacing();

		Point newPosition = new Point(-rect.width() - horizontalSpacing, 0);

		/*
		 * the x coord is not greater than the left parent coord and the y coord is greater than the top parent coord
		 */
		if (rect.left + newPosition.x < getLeft()) {
			// previous right position
			newPosition.x = getRight() - newPosition.x;
			newPosition.y = -rect.height() - verticalSpacing;
		}

		if (nbRect > 1) {
			// Recursion applies one cell step per level, starting each step from the rectangle
			// already moved. The offsets add up to nbRect cells backwards.
			Point childPoint = getPreviousOffset(new Rect(rect.left + newPosition.x, rect.top + newPosition.y, rect.left + newPosition.x + rect.width(), rect.top + newPosition.y + rect.height()), nbRect - 1);
			newPosition.x += childPoint.x;
			newPosition.y += childPoint.y;
		}

		return newPosition;
	}

	/**
	 * Shifts to the right or down.
	 */
	@SuppressLint("NewApi")
	public Point getNextOffset(View view, int position) {
		Point newPosition;

		int verticalSpacing = getVerticalSpacing();
		int horizontalSpacing = getHorizontalSpacing();

		Point oldPosition = new Point(getChildAt(position).getLeft(), getChildAt(position).getTop());

		Point size = getSize(getChildAt(position));

		newPosition = new Point(size.x + horizontalSpacing, 0);

		/*
		 * the x coord is greater than the right parent coord and the y coord is greater than the top parent coord
		 */
		if (oldPosition.x + (size.x * 2) + (horizontalSpacing) > getWidth())
		{
			// next left position
			newPosition.x = -oldPosition.x;
			newPosition.y = size.y + verticalSpacing;
		}

		return newPosition;
	}

	/**
	 * Shifts to the right or down.
	 */
	@SuppressLint("NewApi")
	public Point getNextOffset(Rect rect, int nbRect) {
		Point newPosition, childPoint;

		int verticalSpacing = getVerticalSpacing();
		int horizontalSpacing = getHorizontalSpacing();

		newPosition = new Point(rect.width() + horizontalSpacing, 0);

		/*
		 * the x coord is greater than the right parent coord and the y coord is greater than the top parent coord
		 */
		if ((rect.left + (rect.width() * 2) + (horizontalSpacing)) > getWidth())
		{
			// next left position
			newPosition.x = -rect.left;
			newPosition.y = rect.height() + verticalSpacing;
		}

		if (nbRect > 1) {
			childPoint = getNextOffset(new Rect(rect.left + newPosition.x, rect.top + newPosition.y, rect.left + newPosition.x + rect.width(),
					rect.top + newPosition.y + rect.height()), nbRect - 1);
			newPosition.x += childPoint.x;
			newPosition.y += childPoint.y;
		}

		return newPosition;
	}

	/**
	 * Gets total number of rows.
	 *
	 * @return The total number of rows.
	 */
	public int getRowCount() {
		// Integer division of the count minus one, plus one. For example, 7 items in 4 columns gives
		// 2.
		return (getAdapter().getCount() - 1) / getColumnMax() + 1;
	}

	/**
	 * Apply a transformation on initial grid position and a tranformation for the end of the animation.
	 *
	 * @param animatedView  view to be animated
	 * @param oldTransforme initial coord to finish at the real position
	 * @param newTransforme offset of transformation to apply
	 */
	public void animateMoveToNewPosition(View animatedView, Point oldTransforme, Point newTransforme) {

		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation animation = createTranslateAnimation(oldTransforme, newTransforme);

		animationSet.addAnimation(animation);

		animatedView.clearAnimation();

		animatedView.startAnimation(animationSet);
	}
	

	/**
	 * Apply a transformation on initial grid position and a tranformation for the end of the animation.
	 *
	 * @param animatedView  view to be animated
	 * @param oldTransforme initial coord to finish at the real position
	 * @param newTransforme offset of transformation to apply
	 */
	public void animateMoveToNewPosition(View animatedView, Point oldTransforme, Point newTransforme, Animation.AnimationListener listener) {

		TranslateAnimation translateAnimation = createTranslateAnimation(oldTransforme, newTransforme);

		translateAnimation.setAnimationListener(listener);

		animatedView.clearAnimation();

		animatedView.startAnimation(translateAnimation);
	}

	/**
	 * Creates a {@link TranslateAnimation} with a specified offset for the start point and for the end point.
	 *
	 * @param oldPosition
	 * @param newPosition
	 * @return
	 */
	public TranslateAnimation createTranslateAnimation(Point oldPosition, Point newPosition) {
		// The offsets are absolute pixels relative to the view's laid-out position. Fill-after
		// keeps the view drawn at the end offset until clearAnimation, which onAnimationEnd calls.
		TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, oldPosition.x, TranslateAnimation.ABSOLUTE, newPosition.x,
				TranslateAnimation.ABSOLUTE, oldPosition.y, TranslateAnimation.ABSOLUTE, newPosition.y);
		translateAnimation.setDuration(500);
		translateAnimation.setFillAfter(true);
		translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		return translateAnimation;

	}

	/**
	 * Starts an alpha {@link Animation} that makes a view disappear.
	 *
	 * @param animatedView
	 * @param animationListener
	 */
	public void animateFadePosition(View animatedView, Animation.AnimationListener animationListener) {

		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setInterpolator(new AccelerateInterpolator());
		alphaAnimation.setDuration(450);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(animationListener);

		if (animatedView != null) {
			animatedView.clearAnimation();
			animatedView.startAnimation(alphaAnimation);
		}
	}


	public void animateFadeOutPosition(View animatedView, Animation.AnimationListener animationListener) {

		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setInterpolator(new AccelerateInterpolator());
		alphaAnimation.setDuration(400);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(animationListener);

		if (animatedView != null) {
			animatedView.clearAnimation();
			animatedView.startAnimation(alphaAnimation);
		}
	}

	/**
	 * Launch delete animation.
	 *
	 * @param currentPosition position to remove.
	 */
	public void animateAllItemsRemove(int currentPosition) {

		// add the next view at the end
		if (getFirstVisiblePosition() + getChildCount() < getAdapter().getCount()) {
			// The first adapter item past the visible range is added as a new last child. This
			// fills the slot freed when every later child shifts back one cell.
			View lastChild = getChildAt(getChildCount() - 1);
			View nextView = getAdapter().getView(getFirstVisiblePosition() + getChildCount(), null, this);
			this.addViewInLayout(nextView, getChildCount(), getChildAt(0).getLayoutParams());
			Point nextPoint = getNextOffset(new Rect(lastChild.getLeft(), lastChild.getTop(), lastChild.getRight(), lastChild.getBottom()), 1);
			nextView.measure(MeasureSpec.makeMeasureSpec(lastChild.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lastChild.getHeight(), MeasureSpec.EXACTLY));
			int childLeft = lastChild.getLeft() + nextPoint.x;
			int childTop = lastChild.getTop() + nextPoint.y;
			nextView.layout(childLeft, childTop, childLeft + nextView.getMeasuredWidth(), childTop + nextView.getMeasuredHeight());
		}

		// icon item fade out
		if (currentPosition == getChildCount() - 1) {
			// Only the last animated child gets this grid as listener, so onAnimationEnd runs once
			// per removal rather than once per child.
			animateFadePosition(getChildAt(currentPosition), this);
		} else {
			animateFadePosition(getChildAt(currentPosition), null);
		}

		// transform all item after current position
		for (int i = currentPosition + 1, max = getChildCount(); i < max; i++) {
			if (i == getChildCount() - 1) {
				animateMoveToNewPosition(getChildAt(i), new Point(0, 0), getEndOffset(getChildAt(i), i), this);
			} else {
				animateMoveToNewPosition(getChildAt(i), new Point(0, 0), getEndOffset(getChildAt(i), i));
			}
		}
	}


	/**
	 * Launch delete animation.
	 *
	 * @param newPositions positions to remove.
	 */
	public void animateAllRemoveItems(int[] newPositions) {

		if (newPositions.length > 0) {

			_positionToDelete = -1;
			_positionsToDelete = newPositions;

			int minPosition = newPositions[0];
			for (int i = 0; i < newPositions.length; i++) {
				if (minPosition > newPositions[i]) {
					minPosition = newPositions[i];
				}
			}

			int trueFinalSize = getAdapter().getCount();
			// shift[j] counts the deleted positions at or before j, which is how many cells item j
			// moves back. For example, deleting {1, 3} from 5 items gives 0, 1, 1, 2, 2.
			int[] shift = new int[trueFinalSize];

			// calculate number of shift

			for (int i = 0; i < newPositions.length; i++) {
				for (int j = 0; j < trueFinalSize; j++) {
					if (j >= newPositions[i]) {
						shift[j]++;
					}
				}
			}

			// Pulls in as many trailing items as were deleted, capped by how many adapter items
			// lie beyond the visible ones.
			childCountToAdd = Math.min(getAdapter().getCount() - (getFirstVisiblePosition() + getChildCount()), newPositions.length);
			for (int i = 0; i < childCountToAdd; i++) {
				if (getFirstVisiblePosition() + getChildCount() < getAdapter().getCount()) {

					// Determine the width and number of columns of the shown view port
					determineColumns(getWidth() - getPaddingLeft() - getPaddingRight());

					View view = getAdapter().getView(getFirstVisiblePosition() + getChildCount(), null, this);
					AbsListView.LayoutParams params = (AbsListView.LayoutParams) getChildAt(0).getLayoutParams();
					addViewInLayout(view, getChildCount(), params, true);
					// The new view is the last child, so the previous last child is at
					// getChildCount() - 2. The new view is placed one cell after it.
					View childAt = getChildAt(getChildCount() - 2);
					Point nextPoint = getNextOffset(new Rect(childAt.getLeft(), childAt.getTop(), childAt.getRight(), childAt.getBottom()), 1);


					int childLeft = childAt.getLeft() + nextPoint.x;
					int childTop = childAt.getTop() + nextPoint.y;


					// Measured as GridView does: the column width is exact and the height is
					// unspecified.
					int childHeightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.height);
					int columnWidth = mColumnWidth;
					view.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), 0, params.width), childHeightSpec);

					childLeft = childAt.getLeft() + nextPoint.x;
					int childWidth = view.getMeasuredWidth();
					childTop = childAt.getTop() + nextPoint.y;
					int childHeight = view.getMeasuredHeight();


					final int layoutDirection = mLayoutDirection();
					final int absoluteGravity = getGravity();
					final int gravity = Gravity.getAbsoluteGravity(
							absoluteGravity, layoutDirection)
							& Gravity.HORIZONTAL_GRAVITY_MASK;
					// Applies horizontal gravity inside the column. For example, a 180 px child in
					// a 200 px column with CENTER_HORIZONTAL moves right by 10.
					if (gravity == Gravity.CENTER_HORIZONTAL) {
						childLeft += (columnWidth - childWidth) / 2;
					} else if (gravity == Gravity.RIGHT) {
						childLeft += columnWidth - childWidth;
					}


					view.layout(childLeft,
							childTop,
							childLeft + childWidth,
							childTop + childHeight);

					forceLayout();
				}
			}

			// afterRefresh makes the next layoutChildren drop every child so the framework
			// rebuilds from the adapter. childCount records the child count that removeViews
			// expects.
			afterRefresh = true;
			childCount = getChildCount();

			// transform all item after current position
			for (int i = 0; i < getChildCount(); i++) {

				// Deleted items fade out and surviving items slide back by their shift count. The
				// last child carries the listener.
				if (containsPosition(getFirstVisiblePosition() + i, newPositions)) {
					// icon item fade out
					animateFadePosition(getChildAt(i), i == getChildCount() - 1 ? this : null);

				} else if (shift[getFirstVisiblePosition() + i] >= 1) {

					// transform all item after current
					animateMoveToNewPosition(getChildAt(i), new Point(0, 0), getEndOffset(getChildAt(i), i, shift[getFirstVisiblePosition() + i]),
							i == getChildCount() - 1 ? this : null);
				}

			}
		}
	}
	int childCount = -1;
	public boolean afterRefresh;



	int childCountToAdd;
	int mColumnWidth;
	int mHorizontalSpacing;


	/**
	 * Determine the width of the columns and the horizontal spacing from the stretch mode.
	 *
	 * @param availableSpace
	 * @return true if the columns do not fit in the available space
	 */
	private boolean determineColumns(int availableSpace) {

		int mRequestedHorizontalSpacing = mRequestedHorizontalSpacing();
		int mStretchMode = getStretchMode();
		int mRequestedColumnWidth = mRequestedColumnWidth();
		int mNumColumns = getNumColumns();
		boolean didNotFit = false;

		if (mStretchMode != NO_STRETCH) {
			// Leftover space is the available width minus the columns and the gaps between them.
			// For example, 1000 - 3 × 300 - 2 × 10 = 80.
			int spaceLeftOver = availableSpace - mNumColumns * mRequestedColumnWidth
					- (mNumColumns - 1) * mRequestedHorizontalSpacing;

			if (spaceLeftOver < 0) {
				didNotFit = true;
			}

			switch (mStretchMode) {
				case STRETCH_SPACING:
					mColumnWidth = mRequestedColumnWidth;
					if (mNumColumns > 1) {
						// For the 80 px example: STRETCH_SPACING spreads it over 2 gaps, so
						// spacing becomes 50. STRETCH_COLUMN_WIDTH adds 80 / 3 = 26 to each
						// column. STRETCH_SPACING_UNIFORM uses 4 gaps, so spacing becomes 30.
						spaceLeftOver /= mNumColumns - 1;
					}
					mRequestedHorizontalSpacing += spaceLeftOver;
					break;

				case STRETCH_COLUMN_WIDTH:
					mRequestedColumnWidth += spaceLeftOver / mNumColumns;
					mColumnWidth = mRequestedColumnWidth;
					break;

				case STRETCH_SPACING_UNIFORM:
					mColumnWidth = mRequestedColumnWidth;
					if (mNumColumns > 1) {
						spaceLeftOver /= mNumColumns + 1;
					}
					mRequestedHorizontalSpacing += spaceLeftOver;
					break;

				default:
					return didNotFit;
			}
		} else {
			mColumnWidth = mRequestedColumnWidth;
		}

		mHorizontalSpacing = mRequestedHorizontalSpacing;
		return didNotFit;
	}

	/**
	 * Launch add item animation.
	 *
	 * @param positions positions to add.
	 */
	public void animateAddViewsAtPositions(int[] positions) {

		if (positions.length > 0) {

			_positionToDelete = -1;
			_positionsToAdd = positions;


			int minPosition = positions[0];
			for (int i = 0; i < positions.length; i++) {
				if (minPosition > positions[i]) {
					minPosition = positions[i];
				}
			}


			// shift[j] is how many cells the item now at j moves forward. The positions are
			// inserted in turn, each at its index in the list the earlier ones left, so every
			// insertion at or before the item's index at that moment moves it one more cell.
			int trueFinalSize = getAdapter().getCount() + positions.length;
			int[] shift = new int[trueFinalSize];

			// calculate number of shift

			for (int j = 0; j < trueFinalSize; j++) {
				for (int i = 0; i < positions.length; i++) {
					if (j + shift[j] >= positions[i]) {
						shift[j]++;
					}
				}
			}


			// transform all item after current position
			if (getChildCount() > 0 &&minPosition >= getFirstVisiblePosition() && minPosition < getFirstVisiblePosition() + getChildCount()) {
				for (int i = minPosition; i < trueFinalSize; i++) {

					if (i >= getFirstVisiblePosition() && i < getFirstVisiblePosition() + getChildCount()) {
						int childIndex = i - getFirstVisiblePosition();
						View childAt = getChildAt(childIndex);

						// transform all item after current
						if (childIndex == getChildCount() - 1) {
							// The last child carries the listener. Its end triggers addViews
							// through onAnimationEnd, so the new views appear after the others
							// have moved.
							animateMoveToNewPosition(childAt, new Point(0, 0), getNextOffset(new Rect(childAt.getLeft(), childAt.getTop(), childAt.getRight(), childAt.getBottom()), shift[i]), this);

						} else {
							animateMoveToNewPosition(childAt, new Point(0, 0), getNextOffset(new Rect(childAt.getLeft(), childAt.getTop(), childAt.getRight(), childAt.getBottom()), shift[i]));

						}
					}
				}
			}
			else {
				addViews();
			}
		}
	}

	/**
	 * Each on-screen insertion takes the first stored recycled view, rebinds it through the
	 * adapter, inserts it at its child index and fades it in. _recycledViews must hold at least
	 * one view per visible insertion, or get(0) throws.
	 */
	private void addViews() {
		if (_positionsToAdd != null) {
			
			for( int i = 0 ; i < _positionsToAdd.length ; i++){
				
				if(_positionsToAdd[i] >= getFirstVisiblePosition() && _positionsToAdd[i] < getFirstVisiblePosition() + getChildCount()){

					View recycledView = _recycledViews.get(0);
					recycledView = ((AFAnimatedGridAdapter) getAdapter()).getViewRecycled(_positionsToAdd[i], recycledView, AFAnimatedGrid.this);

					addViewInLayout(recycledView, _positionsToAdd[i] - getFirstVisiblePosition(), getChildAt(0).getLayoutParams());
					
					animateFadeOutPosition(getChildAt(_positionsToAdd[i] - getFirstVisiblePosition()), null);
					_recycledViews.remove(0);
				
				}
			}

			// Cleared so a later onAnimationEnd does not insert the same positions again.
			_positionsToAdd = null;
		}
	}


	/**
	 * Launch add item animation.
	 *
	 * @param currentPosition position to add.
	 */
	public void addViewAtPosition(int currentPosition) {
		
		_positionToDelete = -1;

		// Requires at least one stored recycled view. get(0) throws IndexOutOfBoundsException on
		// an empty list.
		View recycledView = _recycledViews.get(0);
		recycledView = ((AFAnimatedGridAdapter) getAdapter()).getViewRecycled(currentPosition, recycledView, AFAnimatedGrid.this);

		currentPosition -= getFirstVisiblePosition();
		addViewInLayout(recycledView, currentPosition, recycledView.getLayoutParams());

		animateFadeOutPosition(getChildAt(currentPosition), this);
		
		

		// transform all item after current position
		for (int i = currentPosition + 1, max = getChildCount(); i < max; i++) {
			if (i == getChildCount() - 1) {
				animateMoveToNewPosition(getChildAt(i), new Point(0, 0), getNextOffset(getChildAt(i), i), this);

			} else {
				animateMoveToNewPosition(getChildAt(i), new Point(0, 0), getNextOffset(getChildAt(i), i));

			}
		}
	}



	public boolean containsPosition(int position, int[] positions) {

		boolean hasPosition = false;

		// Stops at the first match. An empty array returns false.
		for (int i = 0; i < positions.length && !hasPosition; i++) {
			if (positions[i] == position) {
				hasPosition = true;
			} else {
				hasPosition = false;
			}
		}

		return hasPosition;
	}

	private List<View> _recycledViews = new ArrayList<View>();

	public Point getEndOffset(View view, int position)
	{
	    Point oldPosition = getOldOffset(getChildAt(position));
	    Point newPosition = getOldOffset(getChildAt(position - 1));

	    int dX = (newPosition.x - oldPosition.x);
	    int dY = (newPosition.y - oldPosition.y);

	    return new Point(dX, dY);
	}
	
	/**
	 * Gives the new Point.X and Point.Y coord of a view after the invalidate for the move.
	 *
	 * @param view     The view to check.
	 * @param position The view position.
	 */
	public Point getEndOffset(View view, int position, int nbShift) {
		Point oldPosition = getOldOffset(getChildAt(position));
		// The target index is clamped at 0, so a child cannot be sent before the first visible
		// slot. For example, child 1 with a shift of 3 moves onto child 0's position.
		Point newPosition = getOldOffset(getChildAt(Math.max(position - nbShift, 0)));

		int dX = (newPosition.x - oldPosition.x);
		int dY = newPosition.y - oldPosition.y;

		return new Point(dX, dY);
	}

	@Override
	@SuppressLint("NewApi")
	protected void detachAllViewsFromParent() {
		// All views are out of the AdapterView
		super.detachAllViewsFromParent();
	}

	@Override
	@SuppressLint("NewApi")
	public int getGravity() {
		return super.getGravity();
	}

	private int mGravity = Gravity.START;

	@Override
	public void setGravity(int gravity) {

		if (mGravity != gravity) {
			mGravity = gravity;
		}
		super.setGravity(gravity);
	}


    @SuppressLint("NewApi")
    public int mRequestedColumnWidth() {
        int requestedColumnWidth = super.getRequestedColumnWidth();
        return requestedColumnWidth;
    }

    @SuppressLint("NewApi")
    public int mRequestedHorizontalSpacing() {
        return super.getRequestedHorizontalSpacing();
    }

    @SuppressLint("NewApi")
	public int mLayoutDirection(){
		return super.getLayoutDirection();
	}

	@Override
	public void setColumnWidth(int columnWidth) {
		if (columnWidth != mRequestedColumnWidth) {
			mRequestedColumnWidth = columnWidth;
		}
		super.setColumnWidth(columnWidth);
	}

	int mRequestedColumnWidth;

	@Override
	public void setHorizontalSpacing(int spacing) {
		if (spacing != mRequestedHorizontalSpacing) {
			mRequestedHorizontalSpacing = spacing;
		}
		super.setHorizontalSpacing(spacing);
	}

	int mRequestedHorizontalSpacing;

	@Override
	protected void layoutChildren() {
		
		// Children added or removed by hand during the animations are discarded once, so the
		// normal layout rebuilds a consistent set from the adapter.
		if(afterRefresh){
			removeAllViewsInLayout();
			afterRefresh = false;
		}
		
		super.layoutChildren();
	}
	
	/**
	 * Gets the current view position after a replacement in removing items.
	 *
     * @param position The position to check the index.
	 * @return The corrected offset position if {@link #getNextOffset(View, int)} or  {@link #getPreviousOffset(View, int)} have been applied.
	 */
	public int currentViewAtPosition(int position) {

		// for all children
		for (int i = 0; i < newPositions.size(); i++) {

			// The position is returned unchanged when no entry holds it as a value.
			if (newPositions.valueAt(i) == position) {
				position = newPositions.keyAt(i);
				break;
			}
		}

		return position;
	}

	/**
	 * Redraw every item of children.
	 *
	 * @param animation
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		
		if (getAdapter() instanceof AFAnimatedGridAdapter) {
			
			// The listener is detached first so this animation cannot report its end to the grid
			// again.
			animation.setAnimationListener(null);
						
			if(_positionToDelete >= 0 ){
				
				((AFAnimatedGridAdapter)getAdapter()).deleteTamporarily(_positionToDelete);
				
				// The view is stored for reuse before it is removed. After removal, the same child
				// index would point at a different view.
				_recycledViews.add(getChildAt(_positionToDelete - getFirstVisiblePosition()));
				this.removeViewInLayout(getChildAt(_positionToDelete - getFirstVisiblePosition()));
		
				
			}
			
			removeViews();
			
			// Clears the fill-after transforms so every child is drawn at its real layout position
			// again before views are added.
			cancelAnimations();
			
			addViews();

			// In edit mode the adapter is refreshed and the visible children are activated again,
			// because they may be new views.
			if (_isInEditMode) {
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                animateMoveAllItems();
            } else {
                invalidate();
            }


			
			if (_componentListener != null) {
				_componentListener.onGridAnimationEnded();
			}
		}
		
	}


	@Override
	public void onAnimationRepeat(Animation animation) {
	}


	@Override
	public void onAnimationStart(Animation animation) {
	}

	private void removeViews() {
		if(_positionsToDelete != null ){
			// The batch removal runs only when no child count was recorded, or when the child
			// count still matches the one recorded when the animation started.
			if( childCount == -1 || childCount == getChildCount()){
				
				for( int i = 0 ; i < _positionsToDelete.length; i++) {
					
					if(_positionsToDelete[i] >= getFirstVisiblePosition() && _positionsToDelete[i] < getFirstVisiblePosition() + getChildCount()){
						
						removeViewInLayout(getChildAt(_positionsToDelete[i] - getFirstVisiblePosition()));
						
					}
				}
				
				_positionsToDelete = null;
				
				// Resets the expected count so the next batch starts unconstrained.
				childCount = -1;
				((BaseAdapter)getAdapter()).notifyDataSetChanged();
			}
		}
		
	}


	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Syncs each child's activated state with edit mode before the touch is handled, because
		// children laid out since then may still show the old state.
		startActivated();
		
		return super.onTouchEvent(event);
	}



	@Override
	public void removeViewInLayout(View view) {
		super.removeViewInLayout(view);
	}

}
