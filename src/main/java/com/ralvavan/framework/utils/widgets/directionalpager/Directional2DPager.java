/*
 * Builds a two-dimensional pager from nested pagers: this pager moves across columns, and each
 * column is a vertical DirectionalPager whose cells are that column's rows. ColumnAdapter turns an
 * Adapter2D into a one-dimensional list of columns, giving each column pager a RowAdapter aimed at
 * its column. All column pagers from one ColumnAdapter share one RecycleBin, so row views can be
 * reused across columns. Child settings are kept in the _children fields, applied to new column
 * pagers by applyConfigurationToChild, and pushed to displayed and recycled pagers when they
 * change. Cell events from both levels become (column, row) pairs for an OnCellChange2DListener.
 */
package com.ralvavan.framework.utils.widgets.directionalpager;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.ralvavan.framework.R;

/**
 * 2D pager controller. Each cell of this pager is a vertical pager.
 * 
 */
public class Directional2DPager extends DirectionalPager implements DirectionalPager.OnCellChangeListener {

	/**
	 * One instance is shared by every column pager. It finds the reporting pager among the
	 * displayed views to learn its column, and drops events from a pager that is no longer
	 * displayed.
	 */
	class RowListener implements OnCellChangeListener {
		@Override
		public void onCellCentered(int cellIndex, View cellView, DirectionalPager parent) {
			int col = -1;
			col = _displayedViews.indexOfValue(parent);

			if (_listener2d != null && col != -1) {
				// indexOfValue gives a position in _displayedViews, so keyAt turns it back into
				// the column number.
				_listener2d.onCellCentered(_displayedViews.keyAt(col), cellIndex, cellView);
			}
		}

		@Override
		public void onCellSelected(int cellIndex, View cellView, DirectionalPager parent) {
			int col = -1;
			col = _displayedViews.indexOfValue(parent);

			if (_listener2d != null && col != -1) {
				_listener2d.onCellSelected(_displayedViews.keyAt(col), cellIndex, cellView);
			}
		}
	}

	/**
	 * Row counts may differ from column to column, since getRowCount takes the column.
	 */
	public interface Adapter2D {
		void registerDataSetObserver(DataSetObserver observer);

		void unregisterDataSetObserver(DataSetObserver observer);

		void notifyDataSetChanged();

		int getColumnCount();

		int getRowCount(int column);

		View getView(int column, int row, View convertView, ViewGroup parent);
	}

	/**
	 * Handles movement across columns and reports the centered or selected column together with
	 * that column pager's current row.
	 */
	class ColumnListener implements OnCellChangeListener {

		@Override
		public void onCellCentered(int cellIndex, View cellView, DirectionalPager parent) {
			// _displayedViews is keyed by column index. A column with no displayed pager yields
			// null, and then nothing is reported.
			DirectionalPager row = (DirectionalPager) _displayedViews.get(cellIndex);
			if (_listener2d != null && row != null) {
				_listener2d.onCellCentered(cellIndex, row._currentCell, cellView);
			}
		}

		@Override
		public void onCellSelected(int cellIndex, View cellView, DirectionalPager parent) {
			DirectionalPager row = (DirectionalPager) _displayedViews.get(cellIndex);
			if (_listener2d != null && row != null) {
				_listener2d.onCellSelected(cellIndex, row._currentCell, cellView);
			}
		}
	}

	/**
	 * Keeps the observer bookkeeping in a DataSetObservable, so subclasses only supply counts and
	 * views.
	 */
	public abstract static class BaseAdapter2D implements Adapter2D {
		private final DataSetObservable mDataSetObservable = new DataSetObservable();

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.unregisterObserver(observer);
		}

		/**
		 * Notifies the attached observers that the underlying data has been changed and any View reflecting the data set should refresh itself.
		 */
		@Override
		public void notifyDataSetChanged() {
			mDataSetObservable.notifyChanged();
		}
	}

	protected class ColumnAdapter extends android.widget.BaseAdapter {
		Context _context;

		DirectionalPager.RecycleBin _sharedBin;

		ColumnAdapter(Context context) {
			_context = context;
			// Each setAdapter makes a new ColumnAdapter, and with it a new bin shared by its
			// column pagers.
			_sharedBin = new RecycleBin();
		}

		@Override
		public int getCount() {
			return _adapter.getColumnCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DirectionalPager view = (DirectionalPager) convertView;
			// Only freshly inflated pagers are configured here. Reused ones keep the settings they
			// already have, which is why the child setters also update the recycled pagers.
			if (view == null) {
				// Inflating with this pager as parent but attachToRoot false resolves the layout
				// params without adding the view.
				view = (DirectionalPager) LayoutInflater.from(_context).inflate(R.layout.directionpager_with_scrollbars, Directional2DPager.this, false);
				view.setRecycleBin(_sharedBin);
				view.setAdapter(new RowAdapter());
				applyConfigurationToChild(view);
				view.setOnCellChangeListener(_sharedRowListener);
			}
			((RowAdapter) view.getAdapter()).reconfigureForColumn(position);
			view.setSelection(0);
			return view;
		}
	}

	public interface OnCellChange2DListener {
		void onCellCentered(int col, int row, View cellView);

		void onCellSelected(int col, int row, View cellView);
	}

	/**
	 * Each column pager owns one RowAdapter, whose _col is reset whenever the pager is reused for
	 * another column.
	 */
	protected class RowAdapter extends android.widget.BaseAdapter {
		int _col = 0;

		@Override
		public int getCount() {
			return _adapter.getRowCount(_col);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		// forward view recycling
		public View getView(int position, View convertView, ViewGroup parent) {
			// The convertView may have been made for a different column, because the bin is shared
			// across columns.
			return _adapter.getView(_col, position, convertView, parent);
		}

		void reconfigureForColumn(int col) {
			_col = col;
		}
	}

	protected Adapter2D _adapter;
	protected OnCellChange2DListener _listener2d;

	protected float _childrenCellsRatio = 1.f;

	protected int _childrenCellSpacing = 0;

	protected boolean _childrenEnableSnap = true;

	protected boolean _childrenEnableCentering = true;

	protected boolean _childrenEnableSimpleSwipe = false;

	protected boolean _childrenDisableOverscrollOnOrientationAxis = false;
	protected boolean _childrenDisableOverscrollOnOtherAxis = true;

	protected boolean _childrenEnableScrollbars = true;
	protected boolean _childrenEnableFadingEdge = true;

	protected RowListener _sharedRowListener;

	public Directional2DPager(Context context) {
		this(context, null);
	}

	public Directional2DPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Directional2DPager(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The bin created by the superclass is replaced, so recycled column pagers are tracked
		// here for the child setters.
		_recycleBin = new RecycleBin();
		_sharedRowListener = new RowListener();
		// ViewGroups skip onDraw by default; this turns drawing back on for this pager.
		setWillNotDraw(false);
	}

	/**
	 * Column pagers are always vertical. The overscroll fields are stored as disable flags, so
	 * they are negated here.
	 */
	public void applyConfigurationToChild(DirectionalPager pager) {
		pager.setOrientation(Orientation.VERTICAL, _childrenEnableScrollbars, _childrenEnableFadingEdge);
		pager.setCellRatio(_childrenCellsRatio);
		pager.setCellSpacing(_childrenCellSpacing);
		pager.enableCentering(_childrenEnableCentering);
		pager.enableSnap(_childrenEnableSnap);
		pager.enableSimpleSwipe(_childrenEnableSimpleSwipe);
		pager.enableOverscroll(!_childrenDisableOverscrollOnOrientationAxis, !_childrenDisableOverscrollOnOtherAxis);
		pager.setLayoutDirectionCompat(getLayoutDirectionCompat());
		pager.setVelocity(_velocity);
	}

	/**
	 * Sets the centering state for children
	 * 
	 * @param enable
	 *            whether children center their cells
	 */
	public void enableChildrenCentering(boolean enable) {
		_childrenEnableCentering = enable;
		// Both loops are needed: displayed pagers change at once, and recycled ones would
		// otherwise come back with the old setting, since getView does not reconfigure them.
		for (int i = 0; i < _displayedViews.size(); ++i) {
			((DirectionalPager) _displayedViews.valueAt(i)).enableCentering(enable);
		}
		for (View recycled : _recycleBin._recyclable) {
			((DirectionalPager) recycled).enableCentering(enable);
		}
	}

	/**
	 * Sets the scrollbars/fadingEdge for children
	 * 
	 * @param enableScrollbars
	 *            whether children show scrollbars
	 * @param enableFading
	 *            whether children show fading edges
	 */
	public void enableChildrenFeatures(boolean enableScrollbars, boolean enableFading) {
		_childrenEnableScrollbars = enableScrollbars;
		_childrenEnableFadingEdge = enableFading;
		for (int i = 0; i < _displayedViews.size(); ++i) {
			DirectionalPager cell = (DirectionalPager) _displayedViews.valueAt(i);
			// Each pager keeps its current orientation; only scrollbars and fading edges change.
			cell.setOrientation(cell._orientation, enableScrollbars, enableFading);
		}
		for (View recycled : _recycleBin._recyclable) {
			DirectionalPager cell = ((DirectionalPager) recycled);
			cell.setOrientation(cell._orientation, enableScrollbars, enableFading);
		}
	}

	/**
	 * Sets the overscroll state for children
	 * 
	 * @param enableOnOrientationAxis
	 *            whether children overscroll along their orientation axis
	 * @param enableOnOtherAxis
	 *            whether children overscroll along the other axis
	 */
	public void enableChildrenOverscroll(boolean enableOnOrientationAxis, boolean enableOnOtherAxis) {
		// The arguments are stored inverted to match the disable-style fields read by
		// applyConfigurationToChild.
		_childrenDisableOverscrollOnOrientationAxis = !enableOnOrientationAxis;
		_childrenDisableOverscrollOnOtherAxis = !enableOnOtherAxis;

		for (int i = 0; i < _displayedViews.size(); ++i) {
			((DirectionalPager) _displayedViews.valueAt(i)).enableOverscroll(enableOnOrientationAxis, enableOnOtherAxis);
		}
		for (View recycled : _recycleBin._recyclable) {
			((DirectionalPager) recycled).enableOverscroll(enableOnOrientationAxis, enableOnOtherAxis);
		}
	}

	/**
	 * Sets the simple-swipe state for children
	 * 
	 * @param enable
	 *            whether children use simple swipe
	 */
	public void enableChildrenSimpleSwipe(boolean enable) {
		_childrenEnableSimpleSwipe = enable;
		for (int i = 0; i < _displayedViews.size(); ++i) {
			((DirectionalPager) _displayedViews.valueAt(i)).enableSimpleSwipe(enable);
		}
		for (View recycled : _recycleBin._recyclable) {
			((DirectionalPager) recycled).enableSimpleSwipe(enable);
		}
	}

	/**
	 * Sets the snapping state for children
	 * 
	 * @param enable
	 *            whether children snap to cells
	 */
	public void enableChildrenSnap(boolean enable) {
		_childrenEnableSnap = enable;
		for (int i = 0; i < _displayedViews.size(); ++i) {
			((DirectionalPager) _displayedViews.valueAt(i)).enableSnap(enable);
		}
		for (View recycled : _recycleBin._recyclable) {
			((DirectionalPager) recycled).enableSnap(enable);
		}
	}

	/**
	 * @return the ratio of cells size
	 */
	public float getChildrenCellRatio() {
		return _childrenCellsRatio;
	}

	@Override
	public void onCellCentered(int cellIndex, View cellView, DirectionalPager parent) {
		// Forwards only when the event comes from the pager of the current column, and uses
		// _currentCell as the column.
		if (_listener2d != null && parent == _displayedViews.get(_currentCell)) {
			_listener2d.onCellCentered(_currentCell, cellIndex, cellView);
		}
	}

	@Override
	public void onCellSelected(int cellIndex, View cellView, DirectionalPager parent) {
		if (_listener2d != null && parent == _displayedViews.get(_currentCell)) {
			_listener2d.onCellSelected(_currentCell, cellIndex, cellView);
		}
	}

	public void scrollTo2DPosition(int col, int row) {
		// The column scroll runs first. The row scroll is applied only if that column's pager is
		// in _displayedViews right afterwards, and is skipped otherwise.
		scrollToPosition(col);
		DirectionalPager r = (DirectionalPager) _displayedViews.get(col);
		if (r != null) {
			r.scrollToPosition(row);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		throw new UnsupportedOperationException("Can't set a 1D adapter on a 2D pager");
	}

	public void setAdapter(Adapter2D adapter) {
		// Clearing out an old adapter unregisters the observer, recycles and removes the displayed
		// column pagers, and empties the map, so no column keeps views from the previous data.
		if (_adapter != null) {
			_adapter.unregisterDataSetObserver(_observer);
			recycleDisplayedCells();
			removeAllViewsInLayout();
			_displayedViews.clear();
		}
		_adapter = adapter;
		if (_adapter != null) {
			_adapter.registerDataSetObserver(_observer);
		}

		// The superclass always gets a new ColumnAdapter, even when adapter is null.
		super.setAdapter(new ColumnAdapter(getContext()));
	}

	/**
	 * Sets the cell size ratio for children
	 * 
	 * @param cellRatios
	 *            : cell size ratio
	 */
	public void setChildrenCellRatio(float cellRatios) {
		_childrenCellsRatio = cellRatios;
		for (int i = 0; i < _displayedViews.size(); ++i) {
			((DirectionalPager) _displayedViews.valueAt(i)).setCellRatio(cellRatios);
		}
		for (View recycled : _recycleBin._recyclable) {
			((DirectionalPager) recycled).setCellRatio(cellRatios);
		}
	}

	/**
	 * Sets the space between cells for children
	 * 
	 * @param spaceInPx
	 *            space between cells
	 */
	public void setChildrenCellSpacing(int spaceInPx) {
		_childrenCellSpacing = spaceInPx;
		for (int i = 0; i < _displayedViews.size(); ++i) {
			((DirectionalPager) _displayedViews.valueAt(i)).setCellSpacing(spaceInPx);
		}
		for (View recycled : _recycleBin._recyclable) {
			((DirectionalPager) recycled).setCellSpacing(spaceInPx);
		}
	}

	public void setOnCellChange2DListener(OnCellChange2DListener listener) {
		_listener2d = listener;

		// The listener goes through super because this class's own setOnCellChangeListener
		// override always throws.
		super.setOnCellChangeListener(new ColumnListener());
	}

	/**
	 * Can't set a 1D listener on a 2D pager
	 * 
	 * @param listener
	 *            ignored, always throws
	 */
	@Override
	public void setOnCellChangeListener(OnCellChangeListener listener) {
		throw new UnsupportedOperationException("Can't set a 1D listener on a 2D pager");
	}

	public void smoothScrollTo2DPostion(final int col, final int row) {
		// The row scroll waits until the column scroll has finished, when the target column pager
		// should be displayed. If it is not, the row is left alone.
		smoothScrollToPositionWithCallback(col, new Runnable() {
			@Override
			public void run() {
				DirectionalPager r = (DirectionalPager) _displayedViews.get(col);
				if (r != null) {
					r.smoothScrollToPosition(row);
				}
			}
		});
	}
}
