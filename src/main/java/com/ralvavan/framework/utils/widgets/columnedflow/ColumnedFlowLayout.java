/*
 * Arranges the visible children in a grid with a fixed number of equal-width columns, filling each
 * row left to right before starting the next. onMeasure counts the non-GONE children, works out
 * the row count, measures every child at one column width and stores the row height in
 * _measuredRowSize. onLayout reads that stored height, so it depends on a measure pass having run
 * first. The column count comes from the colCount styled attribute and defaults to 3.
 */
package com.ralvavan.framework.utils.widgets.columnedflow;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.framework.R;

/**
 * A two dimensional flow layout. Children are mapped across multiple columns, row by row. The number of rows is automatically computed. Each cell has the same size.
 * 
 */
public class ColumnedFlowLayout extends ViewGroup {

	/**
	 * Columns per row; it divides the usable width in both onMeasure and onLayout.
	 */
	int _columnCount = 3;
	/**
	 * Row height found by the last onMeasure; it stays -1 until then, which lets onLayout detect
	 * that no measure has happened.
	 */
	int _measuredRowSize = -1;

	public ColumnedFlowLayout(Context context) {
		this(context, null);
	}

	public ColumnedFlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColumnedFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr, 0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ColumnedFlowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children added without explicit params get match_parent width and wrap_content height,
		// with zero margins.
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	public void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// Without attrs, such as in the one-argument constructor, no attributes are read and the
		// default of 3 columns stays.
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColumnedFlowLayout, defStyleAttr, defStyleRes);
			try {
				_columnCount = a.getInteger(R.styleable.ColumnedFlowLayout_colCount, 3);
			} finally {
				// The TypedArray goes back to the pool even if reading the integer throws.
				a.recycle();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() == 0) {
			return;
		}

		if (_measuredRowSize < 0) {
			Log.e("ColumnedFlowLayout", "ColumnedFlowLayout onLayout called, without prior onMeasure");
			return;
		}

		// With a width of 301px, no padding and 3 columns, each column is 100px and the one
		// leftover pixel stays empty at the right.
		int colWidth = (r - l - getPaddingLeft() - getPaddingRight()) / _columnCount;
		int rowHeight = _measuredRowSize;
		int currentCol = 0;
		int currentRow = 0;
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			// GONE children take no cell, so the next visible child fills the slot they would have
			// used.
			if (child.getVisibility() != GONE) {
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				final int childLeft = currentCol * colWidth + lp.leftMargin + getPaddingLeft();
				final int childTop = currentRow * rowHeight + lp.topMargin + getPaddingTop();
				// Margins are taken off inside the cell, so a child never spreads past its column
				// or row.
				child.layout(childLeft, childTop, currentCol * colWidth + colWidth - lp.rightMargin + getPaddingLeft(), currentRow * rowHeight + rowHeight - lp.bottomMargin + getPaddingTop());

				currentCol++;
				if (currentCol == _columnCount) {
					currentCol = 0;
					currentRow++;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Column widths come from the parent's width spec, so any width other than match_parent is
		// rejected here.
		if (getLayoutParams().width != LayoutParams.MATCH_PARENT) {
			throw new UnsupportedOperationException("ColumnedFlowLayout width must be match_parent");
		}

		int visibles = 0;
		int firstVisibleIndex = -1;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			if (v.getVisibility() != GONE) {
				visibles++;
				if (firstVisibleIndex < 0) {
					firstVisibleIndex = i;
				}

			}
		}

		// With nothing visible, the default measure runs and _measuredRowSize is left as it was.
		if (visibles == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// find out the number of rows needed
		int rowCount = visibles / _columnCount + (visibles % _columnCount == 0 ? 0 : 1);

		// For 7 visible children in 3 columns, rowCount is 3 and a 600px height less padding gives
		// 200px rows. A spec of size 0 gives rowSize 0.
		final int rowSize = (MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop()) / rowCount;
		final int colSize = (MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()) / _columnCount;

		// now that we have the columns width, we can measure children
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
			// The width is exactly one column minus the horizontal margins. The height is capped
			// at the row size minus the vertical margins, or the parent's own spec when rowSize is
			// 0. GONE children are measured too.
			child.measure(MeasureSpec.makeMeasureSpec(colSize - params.leftMargin - params.rightMargin, MeasureSpec.EXACTLY), rowSize > 0 ? MeasureSpec.makeMeasureSpec(rowSize - params.topMargin - params.bottomMargin, MeasureSpec.AT_MOST) : heightMeasureSpec);
		}

		// A positive rowSize is used for match_parent or fixed height. Otherwise every row takes the
		// first visible child's measured height plus its vertical margins.
		if (rowSize > 0 && getLayoutParams().height == LayoutParams.MATCH_PARENT) {
			_measuredRowSize = rowSize;
		} else if (rowSize == 0 || getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
			View firstChild = getChildAt(firstVisibleIndex);
			LayoutParams params = (LayoutParams) firstChild.getLayoutParams();
			// If the first visible child measures 80px with 4px top and bottom margins, every row
			// becomes 88px, whatever the other children's heights are.
			_measuredRowSize = MeasureSpec.getSize(firstChild.getMeasuredHeight()) + params.topMargin + params.bottomMargin;
		} else if (getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
			// A fixed height in pixels ends up here, splitting that height evenly across the rows.
			_measuredRowSize = rowSize;
		}

		// The reported height is rows times row height plus padding, such as 3 * 88 + 0 = 264, as
		// an AT_MOST limit.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rowCount * _measuredRowSize + getPaddingTop() + getPaddingBottom(), MeasureSpec.AT_MOST));
	}

	/**
	 * Only margins are carried; checkLayoutParams accepts no other params type, and onLayout casts
	 * to this class.
	 */
	public static class LayoutParams extends MarginLayoutParams {

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(LayoutParams params) {
			super(params);
		}
	}

}
