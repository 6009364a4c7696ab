package com.ralvavan.storekit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

import java.util.List;

/**
 * Binds a list of StoreKitItem to views built by the supplied factory. The factory decides the
 * view for each viewType, and getItemViewType takes that type from the item at each position.
 */
public class StoreKitGenericAdapter extends RecyclerView.Adapter {
    private List<? extends StoreKitItem> _dataset;
    private GenericAdapterFactory _factory;

    /**
     * Provides a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class GenericViewHolder<V extends View & StoreKitGenericItemInterface> extends RecyclerView.ViewHolder {
        protected V _genericItemView;

        public GenericViewHolder(V genericItemView) {
            super(genericItemView);
            _genericItemView = genericItemView;
        }

        public StoreKitGenericItemInterface getGenericItemInterface() {
            // The cast is always valid because the type bound on V requires the view to implement
            // StoreKitGenericItemInterface.
            return (StoreKitGenericItemInterface) _genericItemView;
        }
    }

    public StoreKitGenericAdapter(List<? extends StoreKitItem> myDataset, GenericAdapterFactory factory) {
        _dataset = myDataset;
        _factory = factory;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        return _factory.onCreateGenericViewHolder(parent, viewType);
    }

    public void onBind(final GenericViewHolder holder, int position) {
        // Only the item's getData() reaches the view, not the item itself. The position must be
        // within _dataset.
        holder.getGenericItemInterface().updateModel(_dataset.get(position).getData());
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        onBind((GenericViewHolder)viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return _dataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of the dataset fall back to the base adapter's default type
        // instead of throwing.
        if (position < _dataset.size())
            return _dataset.get(position).getType();
        else
            return super.getItemViewType(position);
    }

    public interface GenericAdapterFactory {
        GenericViewHolder onCreateGenericViewHolder(ViewGroup parent,
                                                    int viewType);
    }

}
