/*
 * Handles header items by inflating the header layout and passing the item to its root view, which
 * is cast to SearchHeaderView. The holder is a bare wrapper, so all state lives in that view.
 */
package com.ralvavan.dp.kiosksearch.view.adapter.delegate;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchHeaderItem;
import com.ralvavan.dp.kiosksearch.view.items.SearchHeaderView;
import com.ralvavan.kiosk.R;

import java.util.List;

public class SearchHeaderDelegate implements AdapterDelegate<DisplayableItem>
{
    @Override
    public int getViewType()
    {
        // The layout id is both the view type and the layout inflated in onCreateViewHolder.
        return R.layout.search_page_header;
    }

    @Override
    public boolean handles(List<DisplayableItem> items, int position)
    {
        return items.get(position) instanceof SearchHeaderItem;
    }

    /**
     * The cast requires the root of the header layout to be a SearchHeaderView, otherwise binding
     * throws ClassCastException.
     */
    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, @NonNull RecyclerView.ViewHolder holder, int position)
    {
        ((SearchHeaderView) holder.itemView).updateModel((SearchHeaderItem) items.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        return new SearchHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(getViewType(), parent, false));
    }

    /**
     * Keeps no view references, since binding goes straight through itemView.
     */
    private class SearchHeaderHolder extends RecyclerView.ViewHolder
    {

        private SearchHeaderHolder(View itemView)
        {
            super(itemView);
        }
    }
}
