/*
 * Renders counter items as one line of text: a pluralised result count followed by the query in
 * double quotes. The count digits and the query are tinted with the primary dark color. The layout
 * resource id serves both as the view type and as the layout to inflate. The row at position 0
 * gets the white border background, and every other position gets the grey one.
 */
package com.ralvavan.dp.kiosksearch.view.adapter.delegate;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchCounterItem;
import com.ralvavan.kiosk.R;

import java.util.List;

public class SearchCounterDelegate implements AdapterDelegate<DisplayableItem>
{
    @Override
    public int getViewType()
    {
        // Using the layout id as the view type keeps types distinct as long as each delegate uses
        // its own layout.
        return R.layout.search_counter_item;
    }

    @Override
    public boolean handles(List<DisplayableItem> items, int position)
    {
        // Chooses this delegate purely by the runtime class of the item at the position.
        return items.get(position) instanceof SearchCounterItem;
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, @NonNull RecyclerView.ViewHolder holder, int position)
    {
        ((SearchCounterHolder) holder).bindModel((SearchCounterItem) items.get(position), position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        // attachToRoot is false because the RecyclerView adds the view itself.
        return new SearchCounterHolder(LayoutInflater.from(parent.getContext()).inflate(getViewType(), parent, false));
    }

    private class SearchCounterHolder extends RecyclerView.ViewHolder
    {

        private TextView _textView;

        private SearchCounterHolder(View itemView)
        {
            super(itemView);
            _textView = (TextView) itemView.findViewById(R.id.search_counter_textview);
        }

        private void bindModel(SearchCounterItem searchResult, int position)
        {
            // Only the first row is white here, unlike the other delegates, which alternate by
            // parity.
            this.itemView.setBackgroundResource(position == 0 ? R.drawable.search_border_white : R.drawable.search_border_grey);
            SpannableStringBuilder completeText = new SpannableStringBuilder();
            // The count both picks the plural form and fills the format argument. The tint covers
            // characters 0 up to the number of digits, so a count of 12 tints the first two
            // characters. That matches the number only when the plural string starts with it.
            completeText.append(color(this.itemView.getContext().getResources().getQuantityString(searchResult.getResultResId(), searchResult.getCount(), searchResult.getCount()), 0, String.valueOf(searchResult.getCount()).length()));
            // Gives a space, then the query wrapped in plain double quotes.
            completeText.append(" \"");
            completeText.append(color(searchResult.getQuery()));
            completeText.append("\"");
            _textView.setText(completeText);
        }

        private SpannableString color(String text)
        {
            return color(text, 0, text.length());
        }

        private SpannableString color(String text, int start, int end)
        {
            SpannableString styledText = new SpannableString(text);
            // SPAN_INCLUSIVE_EXCLUSIVE means text inserted at the span start takes the color and
            // text inserted at its end does not.
            styledText.setSpan(new ForegroundColorSpan(
                            ContextCompat.getColor(itemView.getContext(), R.color.app_solid_primary_dark_color)), start,
                    end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return styledText;
        }
    }

}
