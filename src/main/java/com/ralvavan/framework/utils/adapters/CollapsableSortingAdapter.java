/*
 * Wraps another RecyclerView adapter and shows its items grouped into buckets chosen by a Sorter.
 * Each bucket starts with a header button that collapses or expands it. sort() builds two maps
 * keyed by wrapper position: _headers for header rows and _newItemPositions for item rows, which
 * hold wrapped positions. Counting, view types and binding all translate positions through these
 * two maps. collapse and expand rebuild both maps with shifted keys and send range notifications.
 * Insert, move and remove events from the wrapped adapter trigger a full resort. Until sort runs,
 * both maps are empty and the list shows nothing.
 */
package com.ralvavan.framework.utils.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvavan.framework.R;
import com.ralvavan.framework.utils.graphics.drawable.RotateDrawableCompat;
import com.ralvavan.framework.utils.view.AQViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Adapter Wrapper for displaying lists in a collapsable way.
 *
 * @param <WrappedViewHolderType> {@link RecyclerView.ViewHolder} type used by the adapter to be wrapped.
 * @warning This class is designed to wrap a single Adapter, so don't use the same Adapter to wrap multiple
 * Adapters.
 */
public abstract class CollapsableSortingAdapter<WrappedViewHolderType extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onCreateViewHolder builds a header for this type, so view types from the wrapped adapter
     * must not use the same value.
     */
    public static final int HEADER_VIEW_TYPE = 133742;

    private RecyclerView.Adapter<WrappedViewHolderType> _wrappedAdapter;

    private Sorter _sorter;

    /**
     * Together the key sets of both maps cover 0..getItemCount()-1 with no gaps or overlap;
     * collapse and expand keep this when they shift keys.
     */
    private SparseIntArray _newItemPositions = new SparseIntArray(); // Keys are positions in this adapter, values are positions in the wrapped adapter
    private SparseArray<Bucket> _headers = new SparseArray<>();      // Keys are header positions in this adapter

    private RecyclerView.AdapterDataObserver _obs = new WrappedDataObserver();

    public CollapsableSortingAdapter(RecyclerView.Adapter<WrappedViewHolderType> wrappedAdapter) {
        _wrappedAdapter = wrappedAdapter;
        _wrappedAdapter.registerAdapterDataObserver(_obs);
    }

    private void addToBucket(SparseArray<List<Integer>> buckets, int bucket, int index) {
        List<Integer> bucketIndexList = buckets.get(bucket);
        if (bucketIndexList == null) {
            bucketIndexList = new Vector<>();
            buckets.put(bucket, bucketIndexList);
        }

        bucketIndexList.add(index);
    }

    /**
     * Only the first matching expanded header is handled. Example: headers at 0 (bucket A, 2
     * items) and 3 (bucket B, 3 items), items at 1,2,4,5,6. Collapsing A gives hid=0 and
     * listEnd=3, so items 1 and 2 are dropped, items 4,5,6 become 2,3,4 and header 3 becomes 1.
     */
    private void collapse(int aid) {
        int headerCount = _headers.size();
        for (int i = 0; i < headerCount; i++) {
            int hid = _headers.keyAt(i);
            Bucket bucket = _headers.get(hid);
            if (bucket._buckedID == aid && !bucket._collapsed) {
                int bucketSize = bucket._itemCount;

                // Calculate new newItemPositions array
                int listEnd = hid + bucketSize + 1;
                int pos = _newItemPositions.size();
                SparseIntArray newPositions = new SparseIntArray(pos - bucketSize);
                SparseArray<Bucket> newHeaders = new SparseArray<>(headerCount);

                for (int j = 0; j < pos; j++) {
                    int position = _newItemPositions.keyAt(j);
                    int value = _newItemPositions.valueAt(j);
                    // Item keys in [hid, listEnd) are exactly the bucket's visible rows, so
                    // skipping them removes the bucket from the list.
                    if (position >= listEnd) {
                        // We are after the bucket we are removing, shift.
                        position -= bucketSize;
                    } else if (position >= hid) {
                        // We only take positions that are before the current bucket.
                        continue;
                    }

                    newPositions.put(position, value);
                }

                // Calculate new headers array
                for (int j = 0; j < headerCount; j++) {
                    int position = _headers.keyAt(j);
                    Bucket oldBucket = _headers.valueAt(j);
                    if (position >= listEnd) {
                        // We are after the bucket we are removing, shift.
                        position -= bucketSize;
                    } else if (position > hid) {
                        // We only take buckets up to and including the current bucket
                        continue;
                    }

                    // The same Bucket object is kept, so the _collapsed flag set below is what the
                    // bound header view reads through its model.
                    newHeaders.put(position, oldBucket);
                }

                _newItemPositions = newPositions;
                _headers = newHeaders;
                bucket._collapsed = true;

                // Sent after both maps are replaced, so getItemCount already reflects the removal
                // when the RecyclerView queries it.
                notifyItemRangeRemoved(hid + 1, bucketSize);

                // Stops at once because _headers has been swapped and the loop index refers to the
                // old map.
                break;
            }
        }
    }

    /**
     * Mirror of collapse. Continuing the example, expanding A again gives listStart=1: items 2,3,4
     * move to 4,5,6, header 1 moves to 3, and A's stored items are put back at 1 and 2.
     */
    private void expand(int aid) {
        int headerCount = _headers.size();
        for (int i = 0; i < headerCount; i++) {
            int hid = _headers.keyAt(i);
            Bucket bucket = _headers.get(hid);
            if (bucket._buckedID == aid && bucket._collapsed) {
                int bucketSize = bucket._itemCount;

                // Calculate new newItemPositions array
                int listStart = hid + 1;
                int pos = _newItemPositions.size();
                SparseIntArray newPositions = new SparseIntArray(pos + bucketSize);
                SparseArray<Bucket> newHeaders = new SparseArray<>(headerCount);

                for (int j = 0; j < pos; j++) {
                    int position = _newItemPositions.keyAt(j);
                    int value = _newItemPositions.valueAt(j);
                    if (position >= listStart) {
                        // We are after the bucket we are inserting, shift.
                        position += bucketSize;
                    } else if (position >= hid) {
                        // We only take positions that are before the current bucket.
                        continue;
                    }

                    newPositions.put(position, value);
                }

                // Calculate new headers array
                for (int j = 0; j < headerCount; j++) {
                    int position = _headers.keyAt(j);
                    Bucket oldBucket = _headers.valueAt(j);
                    if (position >= listStart) {
                        // We are after the bucket we are inserting, shift.
                        position += bucketSize;
                    } else if (position > hid) {
                        // We only take buckets up to and including the current bucket
                        continue;
                    }

                    newHeaders.put(position, oldBucket);
                }

                // Append the list at the header position
                for (int j = 0; j < bucketSize; j++) {
                    // Uses the sorted wrapped positions stored by sort, so a bucket reappears in
                    // the same order it had before it was collapsed.
                    int value = bucket._items.get(j);
                    newPositions.put(listStart + j, value);
                }

                _newItemPositions = newPositions;
                _headers = newHeaders;
                bucket._collapsed = false;

                notifyItemRangeInserted(listStart, bucketSize);

                break;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The observer registered in the constructor stays attached to the wrapped adapter until
        // this object is finalized.
        _wrappedAdapter.unregisterAdapterDataObserver(_obs);
    }

    /**
     * Needs a sorter; for a header row the bucket id comes from the stored Bucket, and for an item
     * row the sorter maps the wrapped position back to its bucket.
     */
    public String getHeaderForWrapperPosition(int position) {
        int bucket;

        if (isHeader(position)) {
            Bucket headerBucket = _headers.get(position);
            bucket = headerBucket._buckedID;
        } else {
            bucket = getSorter().getBucket(_newItemPositions.get(position));
        }

        return getSorter().getHeaderText(bucket);
    }

    @Override
    public int getItemCount() {
        // A collapsed bucket adds only its header, since its items are removed from
        // _newItemPositions.
        return _newItemPositions.size() + _headers.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return HEADER_VIEW_TYPE;
        }

        return _wrappedAdapter.getItemViewType(_newItemPositions.get(position));
    }

    public abstract int getMaximumSpanSize();

    public Sorter getSorter() {
        return _sorter;
    }

    /**
     * Returns -1 for header rows and for positions outside the list.
     */
    public int getWrappedItemPosition(int wrapperPosition) {
        return _newItemPositions.get(wrapperPosition, -1);
    }

    public boolean isHeader(int position) {
        return _headers.get(position) != null;
    }

    /**
     * Intended for a GridLayoutManager; headers get getMaximumSpanSize so they can fill a whole
     * grid row.
     */
    public GridLayoutManager.SpanSizeLookup newSpanner() {
        return new Spanner();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeader(position)) {
            // Header rows always get a HeaderViewHolder from onCreateViewHolder, so this cast
            // matches.
            HeaderView view = (HeaderView) ((HeaderViewHolder) holder).itemView;
            view.updateModel(_headers.get(position));
        } else {
            // Non-header holders are created by the wrapped adapter for its own view types, so the
            // unchecked cast matches the wrapped type.
            WrappedViewHolderType wrappedHolder = (WrappedViewHolderType) holder;
            _wrappedAdapter.onBindViewHolder(wrappedHolder, _newItemPositions.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW_TYPE) {
            // The style is applied to the context so that buildUI can read expandButtonTint from
            // the theme.
            ContextThemeWrapper ctw = new ContextThemeWrapper(parent.getContext(), R.style.Aframework_CollapsableSortingButton);
            return new HeaderViewHolder(new HeaderView(ctw));
        } else {
            return _wrappedAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    public void setSorter(Sorter sorter) {
        _sorter = sorter;
    }

    /**
     * Example: five wrapped items whose getBucket values are 2,1,2,1,2, with ascending
     * bucketCompare, give: header 1 at 0, items 1 and 3 at 1–2, header 2 at 3, items 0, 2, 4 at
     * 4–6; 7 rows in all. A sorter is needed whenever the wrapped adapter has items.
     */
    public void sort() {
        // First create the bucket structure
        SparseArray<List<Integer>> buckets = new SparseArray<>();
        int count = _wrappedAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int bucket = _sorter.getBucket(i);
            addToBucket(buckets, bucket, i);
        }

        // Clean previous data
        _newItemPositions.clear();
        // Fresh Bucket objects are created below, so every sort leaves all buckets expanded.
        _headers.clear();

        // Sort the buckets using a list.
        int bucketCount = buckets.size();
        List<Integer> sortedBuckets = new ArrayList<>(buckets.size());
        for (int i = 0; i < bucketCount; i++) {
            sortedBuckets.add(buckets.keyAt(i));
        }

        // SparseArray keys are already in ascending numeric order; this re-sort lets the sorter
        // impose its own bucket order.
        Collections.sort(sortedBuckets, new Comparator<Integer>() {
            @Override
            public int compare(Integer b1, Integer b2) {
                return _sorter.bucketCompare(b1, b2);
            }
        });

        // Sort every bucket with the specified comparator and apply to new positions.
        int newPosition = 0;
        for (int i = 0; i < bucketCount; i++) {
            int bucket = sortedBuckets.get(i);
            List<Integer> list = buckets.get(bucket);
            if (list == null || list.isEmpty()) {
                continue;
            }

            // The list is sorted in place and then stored in the Bucket, where expand reuses it.
            Collections.sort(list, new Comparator<Integer>() {
                @Override
                public int compare(Integer i1, Integer i2) {
                    return _sorter.itemCompare(i1, i2);
                }
            });

            // Header text is fixed at sort time, so a header shows the sorter's text from the last
            // sort.
            _headers.put(newPosition++, new Bucket(bucket, list.size(), _sorter.getHeaderText(bucket), list));

            for (Integer pos : list) {
                _newItemPositions.put(newPosition++, pos);
            }
        }

        // Notify that an extensive (and costly) dataset change happened.
        notifyDataSetChanged();
    }

    /**
     * getBucket maps a wrapped position to a bucket id, and itemCompare receives two wrapped
     * positions from the same bucket.
     */
    public interface Sorter {
        /**
         * Returns a positive value if b1 > b2, negative if b1 < b2 or 0 if b1 == b2.
         */
        int bucketCompare(int b1, int b2);

        int getBucket(int itemPosition);

        @Nullable
        String getHeaderText(int headerBucket);

        /**
         * Returns a positive value if i1 > i2, negative if i1 < i2 or 0 i1 == i2.
         */
        int itemCompare(int i1, int i2);
    }

    /**
     * Represents a single Bucket and its items.
     */
    private static class Bucket {
        /**
         * Every Bucket starts expanded.
         */
        boolean _collapsed = false;
        int _buckedID;
        int _itemCount;
        String _text;
        /**
         * Wrapped positions in display order; _itemCount is its size at sort time.
         */
        List<Integer> _items;

        public Bucket(int bucketID, int itemCount, String text, List<Integer> items) {
            _buckedID = bucketID;
            _itemCount = itemCount;
            _text = text;
            _items = items;
        }

        /**
         * Equality and hash code depend only on the bucket id, so text, item list and collapsed
         * state are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Bucket b = (Bucket) o;
            return _buckedID == b._buckedID;
        }

        @Override
        public int hashCode() {
            return _buckedID;
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Class which provides a {@link GridLayoutManager.SpanSizeLookup}.
     */
    private class Spanner extends GridLayoutManager.SpanSizeLookup {
        /**
         * Header rows span getMaximumSpanSize columns, and every other row spans one.
         */
        @Override
        public int getSpanSize(int position) {
            if (isHeader(position)) {
                return getMaximumSpanSize();
            }

            return 1;
        }
    }

    /**
     * A header row shown as a button with a rotating arrow at its end; -180 degrees marks an
     * expanded bucket and 0 a collapsed one.
     */
    private class HeaderView extends Button implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
        ObjectAnimator _curHandleAnimation;
        RotateDrawableCompat _handle;
        Bucket _model;

        public HeaderView(Context context) {
            this(context, null);
        }

        public HeaderView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            buildUI();
        }

        private void buildUI() {
            Drawable d = AQViewUtils.getDrawable(getContext(), R.drawable.ic_expand_more_black_24dp);
            d = DrawableCompat.wrap(d);
            Resources.Theme theme = getContext().getTheme();
            TypedArray arr = theme.obtainStyledAttributes(null, R.styleable.CollapsableSortingButtonAttrs, 0, 0);
            // Defaults to 0, a fully transparent color, when the theme does not set the attribute.
            int col = arr.getColor(R.styleable.CollapsableSortingButtonAttrs_expandButtonTint, 0);
            arr.recycle();
            DrawableCompat.setTint(d, col);
            _handle = new RotateDrawableCompat(d, 0.f);
            setCompoundDrawablesWithIntrinsicBounds(null, null, _handle, null);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelOffset(R.dimen.collapsablesorting_button_height)));
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row maps change first, then the arrow animates toward the angle of the
                    // new state.
                    if (_model._collapsed) {
                        expand(_model._buckedID);
                        animateHandleLevel(-180.f);

                    } else {
                        collapse(_model._buckedID);
                        animateHandleLevel(0.f);
                    }
                }
            });


        }

        /**
         * Any running animation is cancelled first, and the new one starts from the current angle,
         * so reversing midway turns smoothly from where the arrow is.
         */
        public void animateHandleLevel(float newLevel) {
            if (_curHandleAnimation != null) {
                _curHandleAnimation.cancel();
            }

            // ObjectAnimator drives the "angle" property through the drawable's setAngle.
            _curHandleAnimation = ObjectAnimator.ofFloat(_handle, "angle", _handle.getAngle(), newLevel);
            _curHandleAnimation.setDuration(250L);
            _curHandleAnimation.addListener(this);
            _curHandleAnimation.addUpdateListener(this);
            _curHandleAnimation.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Clears the reference only if it still points to this animator, so an end callback
            // from an older animator cannot clear a newer one.
            if (_curHandleAnimation == animation) {
                _curHandleAnimation = null;
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The drawable must redraw on every frame for the new angle to show.
            _handle.invalidateSelf();
        }

        public void updateModel(Bucket model) {
            _model = model;
            setText(model._text);
            // Sets the angle at once without animation, because a recycled view may still show
            // another bucket's state.
            _handle.setAngle(model._collapsed ? 0.f : -180.f);
        }
    }

    private class WrappedDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            // Change events are forwarded as they are, without rebuilding the bucket maps.
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Inserts, moves and removes change which wrapped positions exist, so the maps are
            // rebuilt through resort.
            resort();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            resort();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            resort();
        }

        // Wrapped positions do not match wrapper rows, so the layout is rebuilt. Without a sorter
        // nothing is shown yet and there is nothing to update.
        private void resort() {
            if (_sorter != null) {
                sort();
            }
        }
    }
}
