/*
 * Shows TitleWrapper items through the generic adapter, reading them from its own list and giving
 * every row view type 0.
 */
package com.ralvavan.storekit.adapter;

import android.graphics.Color;

import com.ralvavan.storekit.data.TitleWrapper;
import com.ralvavan.storekit.view.listview.StoreElementListView;

import java.util.List;

public class StoreListCategoryAdapter extends StoreKitGenericAdapter {
    private List<TitleWrapper> _items;

    public StoreListCategoryAdapter(List<TitleWrapper> items, GenericAdapterFactory factory) {
        // The parent's dataset is null here, so getItemCount, getItemViewType and onBind are all
        // overridden to read _items instead.
        super(null, factory);
        _items = items;
    }

    @Override
    public void onBind(GenericViewHolder holder, int position) {
        ((StoreElementListView) (holder._genericItemView)).setHasBackgroundColor(position % 2 == 0);
        holder._genericItemView.setBackgroundColor(Color.WHITE);
        holder.getGenericItemInterface().updateModel(_items.get(position));
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }
}
