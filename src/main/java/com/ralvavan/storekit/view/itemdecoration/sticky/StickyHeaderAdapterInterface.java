package com.ralvavan.storekit.view.itemdecoration.sticky;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Adapter side of {@link StickyHeaderDecoration}: the header id of each position and its header view
 *
 * @param <T> the header view holder type
 */
public interface StickyHeaderAdapterInterface<T extends RecyclerView.ViewHolder> {

    String getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent, int position);

    void onBindHeaderViewHolder(T holder, int position);
}
