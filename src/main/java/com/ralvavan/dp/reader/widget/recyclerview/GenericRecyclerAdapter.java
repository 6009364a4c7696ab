/*
 * Adapts a SortedList of GenericItem to a RecyclerView: the item count, the view type and the
 * bound data all come from the list, and the supplied factory creates the view holders. Each bind
 * pushes the item's theme and then its payload into the holder's GenericItemView. The add and
 * remove methods only change the SortedList and make no notify call here, so the list's own
 * callback has to report changes to the adapter.
 */
package com.ralvavan.dp.reader.widget.recyclerview;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * <b>Usage :</b><br/>
 * To initialize this adapter, you have to pass a {@link android.support.v7.util.SortedList} of any element, and a {@link GenericRecyclerAdapter.GenericAdapterFactory}
 * mechanisms for initializing the given content.
 *
 * Don't forget to override {@link GenericRecyclerAdapter.GenericViewHolder} and then return it in
 * your {@link GenericRecyclerAdapter.GenericAdapterFactory#onCreateGenericViewHolder(android.view.ViewGroup, int)} method
 */
public class GenericRecyclerAdapter<T extends GenericItem> extends RecyclerView.Adapter {

    /**
     * Public and shared with callers; positions in this list are the adapter positions.
     */
    public SortedList<T> _dataset;
    protected GenericRecyclerAdapter.GenericAdapterFactory _factory;

    public GenericRecyclerAdapter(SortedList<T> pDataset, GenericAdapterFactory pFactory) {
        _dataset = pDataset;
        _factory = pFactory;
    }

    public void addAllItems(List<T> pItems) {
        _dataset.addAll(pItems);
    }

    public void addItem(T pItem) {
        _dataset.add(pItem);
    }

    public T getItemAt(int pPosition) {
        return _dataset.get(pPosition);
    }

    @Override
    public int getItemCount() {
        return _dataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type number doubles as the viewType that onCreateViewHolder passes to the
        // factory.
        return _dataset.get(position).getType();
    }

    public void onBind(GenericViewHolder pHolder, int position) {
        // The theme is pushed before the payload on every bind.
        pHolder.getGenericItemView().updateViewColor(_dataset.get(position).getCustomViewColor());
        pHolder.getGenericItemView().updateView(_dataset.get(position).getData());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int position) {
        // Every holder the factory returns must be a GenericViewHolder, or this cast fails.
        onBind((GenericViewHolder) pHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return _factory.onCreateGenericViewHolder(parent, viewType);
    }

    public void removeAllItems(List<T> pItems) {
        // Batching lets the SortedList merge the removals into fewer change callbacks; the finally
        // block ends the batch even if a remove throws.
        _dataset.beginBatchedUpdates();
        try {
            for (T item : pItems) {
                _dataset.remove(item);
            }
        } finally {
            _dataset.endBatchedUpdates();
        }
    }

    public void removeItem(T pItem) {
        _dataset.remove(pItem);
    }

    public void removeItemAt(int pPosition) {
        _dataset.removeItemAt(pPosition);
    }

    public void updateItem(T pItem) {
        // Uses add rather than updateItemAt: the SortedList replaces an entry its callback reports
        // as the same item and otherwise inserts a new one.
        _dataset.add(pItem);
    }


    public static interface GenericAdapterFactory {
        GenericViewHolder onCreateGenericViewHolder(ViewGroup pParent, int pViewType);
    }

    /**
     * Keeps the item view typed as V, so onBind can call updateViewColor and updateView without a
     * cast.
     */
    public static class GenericViewHolder<V extends GenericItemView> extends RecyclerView.ViewHolder {
        protected V _genericItemView;

        public GenericViewHolder(V pItemView) {
            super(pItemView);
            _genericItemView = pItemView;
        }

        public V getGenericItemView() {
            return _genericItemView;
        }
    }
}
