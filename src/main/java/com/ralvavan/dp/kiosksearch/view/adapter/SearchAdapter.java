/*
 * RecyclerView adapter that keeps a list of displayable items. It forwards view-type lookup,
 * holder creation and binding to a delegate manager, which each subclass fills through
 * setDelegate. update diffs the current list against a new one, matching rows by item id and
 * comparing their contents with equals. It then swaps in the new contents and sends only the
 * resulting insert, remove, move and change notifications.
 */
package com.ralvavan.dp.kiosksearch.view.adapter;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.ralvavan.dp.kiosksearch.view.adapter.delegate.manager.AdapterDelegateManager;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchAdapter extends RecyclerView.Adapter
{
    private List<DisplayableItem> _items = new ArrayList<>();
    private AdapterDelegateManager<DisplayableItem> _adapterManager = new AdapterDelegateManager<>();

    public SearchAdapter()
    {
        // This runs from the base constructor, before the subclass's own field initializers. An
        // override must therefore register delegates using only the manager passed in.
        setDelegate(_adapterManager);
    }

    @Override
    public int getItemCount()
    {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The view type is whatever the delegate that handles the item at this position reports.
        return _adapterManager.getItemViewType(_items, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        _adapterManager.onBindViewHolder(_items, holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return _adapterManager.onCreateViewHolder(parent, viewType);
    }

    protected abstract void setDelegate(AdapterDelegateManager<DisplayableItem> delegate);

    public void setItems(List<DisplayableItem> newItems)
    {
        // Stores the given list object itself and sends no change notification. A later update
        // clears and refills this same object.
        _items = newItems;
    }

    public void update(final List<DisplayableItem> newItems)
    {
        // The diff is computed while _items still holds the old rows, because the callback reads
        // the old side from _items.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback()
        {
            @Override
            public int getOldListSize()
            {
                return _items.size();
            }

            @Override
            public int getNewListSize()
            {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
            {
                // Rows count as the same item when their getItemId values are equal, which lets
                // DiffUtil report moves instead of remove plus insert.
                return _items.get(oldItemPosition).getItemId().equals(newItems.get(newItemPosition).getItemId());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
            {
                // For rows with the same id, a false result from equals produces a change
                // notification so the row is rebound.
                return _items.get(oldItemPosition).equals(newItems.get(newItemPosition));
            }
        });

        // The contents are replaced after calculateDiff and before dispatch, so the adapter
        // already reports the new list when the notifications reach the RecyclerView.
        _items.clear();
        _items.addAll(newItems);

        diffResult.dispatchUpdatesTo(SearchAdapter.this);
    }
}
