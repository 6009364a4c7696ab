/*
 * Keeps every annotation row in two lists beside the adapter's dataset. _allItems is the full set
 * a search filters, and _shownItems is the subset the dataset last received. Adding items or
 * searching first reconciles these lists with the dataset, so rows that left the dataset in the
 * meantime are dropped for good. A search rebuilds the dataset from _allItems. The sorted list
 * callbacks pass each change on to the adapter as ranged notifications.
 */
package com.ralvavan.dp.reader.glasspane.annotationview.annotation;

import android.content.Context;
import android.support.v7.util.SortedList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.widget.recyclerview.GenericItem;
import com.ralvavan.dp.reader.widget.recyclerview.GenericRecyclerAdapter;
import com.ralvavan.dp.reader.widget.undo.UndoItemsListView;

/**
 * The annotation bar's list of notes and highlights, with swipe-to-undo rows (AnnotationItemView).
 */
public class AnnotationListView extends UndoItemsListView<GenericItem<AnnotationItem>> {

    /**
     * Every item ever added that has not yet been found missing from the dataset; each search
     * filters this list.
     */
    private final List<GenericItem<AnnotationItem>> _allItems = new ArrayList<>();
    /**
     * Items last put into the dataset; comparing them with the dataset is how removals are
     * detected.
     */
    private final List<GenericItem<AnnotationItem>> _shownItems = new ArrayList<>();

    public AnnotationListView(Context context) {
        super(context);
    }

    public AnnotationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnnotationListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected TextView getTextFromEmptyView() {
        // Only an empty view that is a ViewGroup with a TextView as its first child yields a text;
        // any other layout gives null.
        if (_emptyView instanceof ViewGroup && ((ViewGroup) _emptyView).getChildAt(0) instanceof TextView) {
            return (TextView) ((ViewGroup) _emptyView).getChildAt(0);
        }
        return null;
    }

    @Override
    public void addAllItems(List<GenericItem<AnnotationItem>> pItems) {
        // Reconciling before adding keeps swiped-away items from coming back on the next search.
        dropRemovedItems();
        _allItems.addAll(pItems);
        // New items go into the shown list whatever search is active, so they appear even when
        // they would not match it.
        _shownItems.addAll(pItems);
        super.addAllItems(pItems);
    }

    /**
     * Forgets the items that left the list since they were last shown (swiped away or cleared).
     */
    private void dropRemovedItems() {
        List<Object> present = new ArrayList<>();
        for (int i = 0; i < _genericAdapter._dataset.size(); i++) {
            present.add(_genericAdapter._dataset.get(i));
        }
        // Walking backwards lets items be removed by index without skipping the next one. An item
        // that was shown but is no longer in the dataset is removed from both lists, so a later
        // search cannot bring it back.
        for (int i = _shownItems.size() - 1; i >= 0; i--) {
            if (!present.contains(_shownItems.get(i))) {
                _allItems.remove(_shownItems.remove(i));
            }
        }
    }

    /**
     * Shows only the annotations whose text, note or title holds the searched text (all of them
     * for an empty search).
     */
    @SuppressWarnings("unchecked")
    public void onAnnotationSearch(String search) {
        dropRemovedItems();
        List<GenericItem<AnnotationItem>> shown = new ArrayList<>();
        // Both sides are lowercased with the default locale, so the match ignores case: a search
        // for Paris finds a note reading trip to PARIS. A null or empty search shows every item.
        String needle = search == null ? "" : search.toLowerCase(Locale.getDefault());
        for (GenericItem<AnnotationItem> item : _allItems) {
            // An item with no data or no annotation shows only for an empty search.
            IAnnotation annotation = item.getData() != null ? item.getData().getAnnotation() : null;
            if (TextUtils.isEmpty(needle) || (annotation != null && (contains(annotation.getText(), needle)
                    || contains(annotation.getNote(), needle) || contains(annotation.getTitle(), needle)))) {
                shown.add(item);
            }
        }
        _shownItems.clear();
        _shownItems.addAll(shown);
        // The dataset is emptied and refilled rather than diffed, and the empty view is then
        // updated for the new count.
        _genericAdapter._dataset.clear();
        _genericAdapter._dataset.addAll(shown);
        checkAndSetEmptyList();
    }

    private static boolean contains(String text, String needle) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(needle);
    }

    /**
     * Rebinds every row, after the annotations were synchronized.
     */
    public void forceUpdate() {
        getAdapter().notifyDataSetChanged();
        checkAndSetEmptyList();
    }

    @Override
    protected GenericRecyclerAdapter.GenericAdapterFactory initRecyclerViewAdapterFactory() {
        return new GenericRecyclerAdapter.GenericAdapterFactory() {
            @Override
            public GenericRecyclerAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup parent, int viewType) {
                return new GenericRecyclerAdapter.GenericViewHolder<>(new AnnotationItemView(getContext(), _swipeAnnotationController));
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    protected SortedList<GenericItem<AnnotationItem>> initRecyclerViewSortedList() {
        return new SortedList<>((Class<GenericItem<AnnotationItem>>) (Class<?>) GenericItem.class, new SortedList.Callback<GenericItem<AnnotationItem>>() {
            @Override
            public int compare(GenericItem<AnnotationItem> o1, GenericItem<AnnotationItem> o2) {
                return 0;
            }

            @Override
            public void onChanged(int position, int count) {
                _genericAdapter.notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(GenericItem<AnnotationItem> oldItem, GenericItem<AnnotationItem> newItem) {
                return false;
            }

            @Override
            public boolean areItemsTheSame(GenericItem<AnnotationItem> item1, GenericItem<AnnotationItem> item2) {
                // An item without data is never the same item as another, even one that also has
                // no data.
                return item1.getData() != null && item1.getData().equals(item2.getData());
            }

            @Override
            public void onInserted(int position, int count) {
                _genericAdapter.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                _genericAdapter.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                _genericAdapter.notifyItemMoved(fromPosition, toPosition);
            }
        });
    }
}
