package com.ralvavan.dp.kiosksearch.view.adapter.delegate;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * Creates and binds the view holders of one view type.
 *
 * @param <T> the item class of the list.
 */
public interface AdapterDelegate<T>
{
    int getViewType();

    boolean handles(List<T> items, int position);

    void onBindViewHolder(@NonNull List<T> items, @NonNull RecyclerView.ViewHolder holder, int position);

    @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);
}
