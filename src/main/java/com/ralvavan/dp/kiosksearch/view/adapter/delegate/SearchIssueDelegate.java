/*
 * Binds issue items to a SearchIssueItemView that is the root of the inflated layout. Backgrounds
 * alternate white and grey by position. Taps on a row are reported, with the bound item, to the
 * listener supplied at construction. That listener may be null, in which case taps are ignored.
 */
package com.ralvavan.dp.kiosksearch.view.adapter.delegate;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchIssueItem;
import com.ralvavan.dp.kiosksearch.view.items.SearchIssueItemView;
import com.ralvavan.kiosk.R;

import java.util.List;

public class SearchIssueDelegate implements AdapterDelegate<DisplayableItem>
{
    private OnSearchIssueClickListener _listener;

    public SearchIssueDelegate(OnSearchIssueClickListener listener)
    {
        _listener = listener;
    }

    @Override
    public int getViewType()
    {
        return R.layout.search_issue_item;
    }

    @Override
    public boolean handles(List<DisplayableItem> items, int position)
    {
        return items.get(position) instanceof SearchIssueItem;
    }

    @Override
    public void onBindViewHolder(@NonNull final List<DisplayableItem> items, @NonNull RecyclerView.ViewHolder holder, final int position)
    {
        // The layout root must be a SearchIssueItemView for this cast to succeed.
        final SearchIssueItemView searchIssueCard = ((SearchIssueItemView) holder.itemView);
        final SearchIssueItem issueItem = (SearchIssueItem) items.get(position);
        searchIssueCard.updateModel(issueItem);
        // Even positions are white and odd ones grey, so rows 0, 1 and 2 are white, grey and
        // white.
        searchIssueCard.setBackgroundResource(position % 2 == 0 ? R.drawable.search_border_white : R.drawable.search_border_grey);
        // A new listener is set on every bind and replaces the old one, so a recycled view always
        // reports the item it currently shows.
        searchIssueCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no listener given, taps do nothing.
                if (_listener != null)
                {
                    _listener.onIssueClick(issueItem);
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        return new SearchIssueCardHolder(LayoutInflater.from(parent.getContext()).inflate(getViewType(), parent, false));
    }

    private class SearchIssueCardHolder extends RecyclerView.ViewHolder
    {

        private SearchIssueCardHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Receives the issue item of the tapped row.
     */
    public interface OnSearchIssueClickListener
    {
        void onIssueClick(SearchIssueItem issueItem);
    }

}
