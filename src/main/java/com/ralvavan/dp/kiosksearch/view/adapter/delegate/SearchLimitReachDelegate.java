/*
 * Handles the limit-reached row. A click listener given at construction is attached once to each
 * created view, and binding only sets the background by position parity. The list passed to
 * binding is not read.
 */
package com.ralvavan.dp.kiosksearch.view.adapter.delegate;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchLimitReachItem;
import com.ralvavan.kiosk.R;

import java.util.List;

public class SearchLimitReachDelegate implements AdapterDelegate<DisplayableItem>
{
    /**
     * Shared by every row this delegate creates.
     */
    private View.OnClickListener _listener;

    public SearchLimitReachDelegate(View.OnClickListener listener)
    {
        _listener = listener;
    }

    @Override
    public int getViewType()
    {
        return R.layout.search_limit_item;
    }

    @Override
    public boolean handles(List<DisplayableItem> items, int position)
    {
        return items.get(position) instanceof SearchLimitReachItem;
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, @NonNull RecyclerView.ViewHolder holder, int position)
    {
        ((SearchLimitHolder) holder).bindModel(items, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        return new SearchLimitHolder(LayoutInflater.from(parent.getContext()).inflate(getViewType(), parent, false));
    }

    private class SearchLimitHolder extends RecyclerView.ViewHolder
    {

        private SearchLimitHolder(View itemView)
        {
            super(itemView);
            // Attached when the holder is created rather than on bind, because the same listener
            // serves every row and does not depend on the item.
            itemView.setOnClickListener(_listener);
        }

        private void bindModel(List<DisplayableItem> items, int position)
        {
            // Even positions are white and odd ones grey, so the row's look depends only on where
            // it lands in the list.
            itemView.setBackgroundResource(position % 2 == 0 ? R.drawable.search_border_white : R.drawable.search_border_grey);
        }
    }
}
