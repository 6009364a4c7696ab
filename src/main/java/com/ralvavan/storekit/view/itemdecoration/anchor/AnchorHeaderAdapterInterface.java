package com.ralvavan.storekit.view.itemdecoration.anchor;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Adapter side of {@link AnchorItemDecoration}: the section of each position and its anchor view
 */
public interface AnchorHeaderAdapterInterface {

    String getSection(int position);

    RecyclerView.ViewHolder onCreateAnchorViewHolder(ViewGroup parent, int position);

    void onBindAnchorViewHolder(RecyclerView.ViewHolder viewHolder, int position);

    int getTopAnchorPosition();

    int getLeftAnchorPosition();
}
