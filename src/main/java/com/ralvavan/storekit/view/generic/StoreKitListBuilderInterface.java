package com.ralvavan.storekit.view.generic;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

/**
 * Supplies the parts of a list built by {@link StoreKitListBuilder}
 *
 * @param <DataSet> the item type
 */
public interface StoreKitListBuilderInterface<DataSet> {

    View inflateLayout();

    RecyclerView.LayoutManager buildLayoutManager();

    RecyclerView.Adapter buildAdapter(List<DataSet> dataset);
}
