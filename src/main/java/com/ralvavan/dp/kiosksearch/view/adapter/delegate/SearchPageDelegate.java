/*
 * Binds page hits to a SearchPageItemView that is the root of the inflated layout, alternating
 * white and grey backgrounds by position. A tap passes the deep link of the item's hit to the
 * listener given at construction, or does nothing if that listener is null.
 */
package com.ralvavan.dp.kiosksearch.view.adapter.delegate;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchPageItem;
import com.ralvavan.dp.kiosksearch.view.items.SearchPageItemView;
import com.ralvavan.kiosk.R;

import java.util.List;

public class SearchPageDelegate implements AdapterDelegate<DisplayableItem>
{
    private OnPageClickListener _listener;

    public SearchPageDelegate(OnPageClickListener listener)
    {
        _listener = listener;
    }

    @Override
    public int getViewType()
    {
        return R.layout.search_page_item;
    }

    @Override
    public boolean handles(List<DisplayableItem> items, int position)
    {
        return items.get(position) instanceof SearchPageItem;
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, @NonNull RecyclerView.ViewHolder holder, int position)
    {
        // Kept final so the click listener captures the item bound at this position.
        final SearchPageItem pageItem = (SearchPageItem) items.get(position);
        SearchPageItemView searchPageItemView = (SearchPageItemView) holder.itemView;
        searchPageItemView.updateModel(pageItem);
        searchPageItemView.setBackgroundResource(position % 2 == 0 ? R.drawable.search_border_white : R.drawable.search_border_grey);
        // Replaced on every bind. The deep link is read from the captured item at click time, not
        // at bind time.
        searchPageItemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (_listener != null)
                {
                    _listener.onPageClick(pageItem.getHit().getDeeplink());
                }
            }
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        return new SearchPageCardHolder(LayoutInflater.from(parent.getContext()).inflate(getViewType(), parent, false));
    }

    private class SearchPageCardHolder extends RecyclerView.ViewHolder
    {

        private SearchPageCardHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Receives only the deep link string taken from the tapped page's hit, not the item itself.
     */
    public interface OnPageClickListener
    {
        void onPageClick(String deepLink);
    }

}
