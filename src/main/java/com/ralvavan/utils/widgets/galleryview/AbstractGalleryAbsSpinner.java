/*
 * Keeps the adapter-side state of a spinner-like gallery: the adapter and its item count, the
 * selected and next selected positions, the position of the first child, and a bin of views by
 * position. A registered DataSetObserver marks the data as changed and requests layout. The next
 * onMeasure then clamps the next selection into the new count through handleDataChanged. It
 * measures the view at that position, taken from the bin or built by the adapter, and puts it back
 * in the bin for layout to reuse. Subclasses read and write this state through the accessors and
 * lay out the children themselves.
 */
package com.ralvavan.utils.widgets.galleryview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.SpinnerAdapter;

/**
 * Adapter view of a spinner-like gallery: it keeps the selected position, the position asked to
 * be selected next, the item count, and a recycler of views by position. Subclasses lay the
 * children out.
 */
public abstract class AbstractGalleryAbsSpinner extends AbstractGalleryAdapterView<SpinnerAdapter> {

    /**
     * Views kept by position while the children are rebuilt.
     */
    public class RecycleBin {
        /**
         * Keyed by adapter position; a put on a position already kept replaces the earlier view.
         */
        private final SparseArray<View> mScrapHeap = new SparseArray<View>();

        public void put(int position, View view) {
            mScrapHeap.put(position, view);
        }

        /**
         * @return the view kept for the position (removed from the bin), or null
         */
        public View get(int position) {
            // A view is handed out only once, since it leaves the bin here; onMeasure puts its
            // view back right after measuring it.
            View result = mScrapHeap.get(position);
            if (result != null) {
                mScrapHeap.delete(position);
            }
            return result;
        }

        public void clear() {
            for (int i = 0; i < mScrapHeap.size(); i++) {
                View view = mScrapHeap.valueAt(i);
                if (view != null) {
                    // Each kept view is removed as a detached child of this group before the bin
                    // itself is emptied.
                    removeDetachedView(view, true);
                }
            }
            mScrapHeap.clear();
        }
    }

    private SpinnerAdapter mAdapter;
    /**
     * Adapter position of child 0: child i shows position mFirstPosition + i, which
     * getSelectedView, getPositionForView, pointToPosition and recycleAllViews all rely on.
     */
    private int mFirstPosition;
    /**
     * Changed only through setSelectedPositionInt or setmSelectedPosition; setSelection writes
     * mNextSelectedPosition instead.
     */
    private int mSelectedPosition = INVALID_POSITION;
    private long mSelectedRowId = INVALID_ROW_ID;
    /**
     * Position asked for by setSelection, setAdapter or handleDataChanged; getSelectedItemPosition
     * returns this one, so a pending request is reported before layout applies it.
     */
    private int mNextSelectedPosition = INVALID_POSITION;
    /**
     * Last position reported by checkSelectionChanged; set to INVALID_POSITION so the next check
     * fires for any valid selection.
     */
    private int mOldSelectedPosition = INVALID_POSITION;
    private int mItemCount;
    private int mOldItemCount;
    private boolean mDataChanged;
    private boolean mNeedSync;
    private boolean mInLayout;
    /**
     * Specs of the last onMeasure, handed to layout code through getWidthMeasureSpec and
     * getHeightMeasureSpec.
     */
    private int mWidthMeasureSpec;
    private int mHeightMeasureSpec;
    private final Rect mSpinnerPadding = new Rect();
    private final RecycleBin mRecycler = new RecycleBin();

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A null adapter counts as empty; the selection is not touched here but clamped later
            // in handleDataChanged during measure.
            mDataChanged = true;
            mOldItemCount = mItemCount;
            mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            mOldItemCount = mItemCount;
            mItemCount = 0;
            // Unlike onChanged, an invalidated adapter clears both selections at once.
            setSelectedPositionInt(INVALID_POSITION);
            setNextSelectedPositionInt(INVALID_POSITION);
            requestLayout();
        }
    };

    public AbstractGalleryAbsSpinner(Context context) {
        super(context);
    }

    public AbstractGalleryAbsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractGalleryAbsSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(SpinnerAdapter adapter) {
        // Stops listening to the old adapter and drops its children before switching, so no view
        // of the old data stays in the group.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            resetList();
        }
        mAdapter = adapter;
        mOldSelectedPosition = INVALID_POSITION;
        if (mAdapter != null) {
            mOldItemCount = mItemCount;
            mItemCount = mAdapter.getCount();
            mAdapter.registerDataSetObserver(mDataSetObserver);
            // A non-empty adapter starts with item 0 selected, an empty one with nothing selected.
            int position = mItemCount > 0 ? 0 : INVALID_POSITION;
            setSelectedPositionInt(position);
            setNextSelectedPositionInt(position);
        } else {
            resetList();
        }
        requestLayout();
    }

    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    public void setSelection(int position) {
        setNextSelectedPositionInt(position);
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return mItemCount;
    }

    public int getSelectedItemPosition() {
        return mNextSelectedPosition;
    }

    public View getSelectedView() {
        // The child index is the position minus mFirstPosition; a position outside the laid-out
        // children gives an index for which getChildAt returns null.
        return mItemCount > 0 && mSelectedPosition >= 0 ? getChildAt(mSelectedPosition - mFirstPosition) : null;
    }

    public long getItemIdAtPosition(int position) {
        // Negative positions, INVALID_POSITION included, give INVALID_ROW_ID without asking the
        // adapter.
        return mAdapter == null || position < 0 ? INVALID_ROW_ID : mAdapter.getItemId(position);
    }

    /**
     * @return the position of the item shown by the view (or by a view in it)
     */
    public int getPositionForView(View view) {
        View listItem = view;
        // Climbs the parents up to the direct child of this group, so a view nested inside an item
        // maps to that item; a view outside the group ends at null.
        while (listItem != null && listItem.getParent() != this) {
            listItem = listItem.getParent() instanceof View ? (View) listItem.getParent() : null;
        }
        if (listItem != null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) == listItem) {
                    return mFirstPosition + i;
                }
            }
        }
        return INVALID_POSITION;
    }

    /**
     * @return the position of the item under the point, or INVALID_POSITION
     */
    public int pointToPosition(int x, int y) {
        Rect frame = new Rect();
        // Searched from the last child down so that, where children overlap, the one drawn on top
        // wins; children not VISIBLE are skipped. Example: mFirstPosition 5 and a hit on child 2
        // give position 7.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                child.getHitRect(frame);
                if (frame.contains(x, y)) {
                    return mFirstPosition + i;
                }
            }
        }
        return INVALID_POSITION;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;
        // Padding is copied on each measure; layout code reads it through getSpinnerPadding.
        mSpinnerPadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        // Runs before the size is taken, so the position measured below is already clamped into
        // the new item count.
        if (mDataChanged) {
            handleDataChanged();
        }
        int width = 0;
        int height = 0;
        int position = getSelectedItemPosition();
        // Only the next selected item is measured; with no adapter or no valid position the
        // content is 0 by 0 and the size comes from padding or the suggested minimum.
        if (position >= 0 && mAdapter != null && position < mAdapter.getCount()) {
            View view = mRecycler.get(position);
            if (view == null) {
                view = mAdapter.getView(position, null, this);
            }
            // Put back so layout can take this view for the position without asking the adapter
            // again.
            mRecycler.put(position, view);
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(generateDefaultLayoutParams());
            }
            measureChild(view, widthMeasureSpec, heightMeasureSpec);
            width = view.getMeasuredWidth();
            height = getChildHeight(view);
        }
        // Example: a 200 px wide item with 10 px padding on each side asks for 220, unless the
        // suggested minimum width is larger; resolveSize then fits it to the parent's spec.
        width = Math.max(width + mSpinnerPadding.left + mSpinnerPadding.right, getSuggestedMinimumWidth());
        height = Math.max(height + mSpinnerPadding.top + mSpinnerPadding.bottom, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * @return the height the child counts for in the spinner's measure
     */
    int getChildHeight(View child) {
        return child.getMeasuredHeight();
    }

    /**
     * Puts every child in the recycler, under its position.
     */
    protected void recycleAllViews() {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is stored under its adapter position, matching the position lookups of
            // the bin.
            mRecycler.put(mFirstPosition + i, getChildAt(i));
        }
    }

    /**
     * Empties the view: no child, nothing selected.
     */
    protected void resetList() {
        // Clears the pending data change so the next measure does not run handleDataChanged on the
        // emptied list.
        mDataChanged = false;
        mNeedSync = false;
        removeAllViewsInLayout();
        mOldSelectedPosition = INVALID_POSITION;
        setSelectedPositionInt(INVALID_POSITION);
        setNextSelectedPositionInt(INVALID_POSITION);
        invalidate();
    }

    /**
     * Keeps the selection inside the new item count after the data changed.
     */
    protected void handleDataChanged() {
        if (mItemCount > 0) {
            // Prefers a pending request, else the current selection, clamped to 0..count-1.
            // Example: 10 items shrink to 4 with 7 selected and nothing pending, giving 3; with
            // nothing selected (-1) it gives 0.
            int position = Math.max(0, Math.min(mItemCount - 1, mNextSelectedPosition < 0 ? mSelectedPosition : mNextSelectedPosition));
            setNextSelectedPositionInt(position);
        } else {
            // No items: both selections become INVALID_POSITION.
            setSelectedPositionInt(INVALID_POSITION);
            setNextSelectedPositionInt(INVALID_POSITION);
        }
    }

    /**
     * Calls selectionChanged when the selected position changed since the last check.
     */
    protected void checkSelectionChanged() {
        if (mSelectedPosition != mOldSelectedPosition) {
            selectionChanged();
            // Remembered after the callback, so each change is reported once.
            mOldSelectedPosition = mSelectedPosition;
        }
    }

    /**
     * Called when the selected position changed.
     */
    void selectionChanged() {
    }

    void setSelectedPositionInt(int position) {
        mSelectedPosition = position;
        // The row id follows the position, so INVALID_POSITION gives INVALID_ROW_ID.
        mSelectedRowId = getItemIdAtPosition(position);
    }

    protected void setNextSelectedPositionInt(int position) {
        mNextSelectedPosition = position;
    }

    public SpinnerAdapter getmAdapter() {
        return mAdapter;
    }

    public int getmFirstPosition() {
        return mFirstPosition;
    }

    public void setmFirstPosition(int firstPosition) {
        mFirstPosition = firstPosition;
    }

    public int getmSelectedPosition() {
        return mSelectedPosition;
    }

    public void setmSelectedPosition(int selectedPosition) {
        // Unlike setSelectedPositionInt, this leaves mSelectedRowId as it was.
        mSelectedPosition = selectedPosition;
    }

    public long getmSelectedRowId() {
        return mSelectedRowId;
    }

    public int getmNextSelectedPosition() {
        return mNextSelectedPosition;
    }

    public int getmItemCount() {
        return mItemCount;
    }

    public int getmOldItemCount() {
        return mOldItemCount;
    }

    public boolean ismDataChanged() {
        return mDataChanged;
    }

    public void setmDataChanged(boolean dataChanged) {
        mDataChanged = dataChanged;
    }

    public void setmNeedSync(boolean needSync) {
        mNeedSync = needSync;
    }

    public void setmInLayout(boolean inLayout) {
        mInLayout = inLayout;
    }

    /**
     * Returns the live Rect refreshed on each measure, not a copy.
     */
    public Rect getSpinnerPadding() {
        return mSpinnerPadding;
    }

    public RecycleBin getRecycler() {
        return mRecycler;
    }

    public int getWidthMeasureSpec() {
        return mWidthMeasureSpec;
    }

    public int getHeightMeasureSpec() {
        return mHeightMeasureSpec;
    }
}
