/*
 * Shows a horizontal, scrolling row of subscription title covers. Each constructor calls buildUI,
 * which hands this view to StoreKitListBuilder as its StoreKitListBuilderInterface. buildAdapter
 * and buildLayoutManager supply a RecyclerView adapter whose rows are SubscriptionCoverView
 * instances and a horizontal layout manager. updateModel turns each cover string into a
 * StoreKitItem, empties the builder's dataset in place, refills it and notifies the builder's
 * adapter of the removed and inserted ranges.
 */
package com.ralvavan.storekit.view.detailview.subscription.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;
import com.ralvavan.storekit.view.generic.StoreKitListBuilderInterface;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionCoverListView extends LinearLayout implements StoreKitGenericItemInterface<List<String>>, StoreKitListBuilderInterface<StoreKitItem>
{
    /**
     * Set in buildUI during construction. updateModel reads its dataset and adapter and mutates
     * them in place rather than building a new adapter.
     */
    protected StoreKitListBuilder<StoreKitItem> _builder;

    /**
     * The list of titles cover to represent
     */
    private List<String> _model;


    /***************************************
     * Constructor
     ***************************************/
    public SubscriptionCoverListView(Context context)
    {
        super(context);
        // Every constructor ends with buildUI, so _builder is in place before updateModel can be
        // called.
        buildUI();
    }


    public SubscriptionCoverListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        buildUI();
    }


    public SubscriptionCoverListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        buildUI();
    }


    @TargetApi(21)
    public SubscriptionCoverListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        buildUI();
    }



    /***************************************
     * StoreKitListBuilderInterface
     ***************************************/
    @Override
    public RecyclerView.Adapter buildAdapter(List<StoreKitItem> dataset)
    {
        // The adapter wraps the dataset list it is given. Every view holder gets a fresh
        // SubscriptionCoverView whatever the viewType.
        StoreKitGenericAdapter storeKitGenericAdapter = new StoreKitGenericAdapter(dataset, new StoreKitGenericAdapter.GenericAdapterFactory()
        {
            @Override
            public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup parent, int viewType)
            {
                // The cover view is built in code with this view's context, not inflated from a
                // parent layout.
                SubscriptionCoverView coverView = new SubscriptionCoverView(getContext());
                return new StoreKitGenericAdapter.GenericViewHolder<>(coverView);
            }
        });

        return storeKitGenericAdapter;
    }

    @Override
    public RecyclerView.LayoutManager buildLayoutManager()
    {
        // Horizontal and not reversed, so covers run from left to right in dataset order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        return linearLayoutManager;
    }

    /***************************************
     * Internals
     ***************************************/
    protected void buildUI()
    {
        // Passes this view in as the interface implementation. The returned builder is kept so
        // updateModel can reach its dataset and adapter.
        _builder = StoreKitListBuilder.<StoreKitItem>buildUI(this);

        // Full parent width, with height wrapping the cover row.
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /***************************************
     * StoreKitGenericItemInterface
     ***************************************/
    @Override
    public View inflateLayout()
    {
        // With attachToRoot true, inflate returns the root, so the returned view is this
        // LinearLayout holding the inflated children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.subscription_cover_list_view, this,  true);
        setBackground(getResources().getDrawable(R.drawable.subscription_item_simple));
        setGravity(Gravity.CENTER);
        return view;
    }


    /**
     * Update Model for the custom view
     *
     * @param model list of String for links to the cover
     */
    @Override
    public void updateModel(List<String> model) {
        // A null model is ignored and the covers already shown remain.
        if(model != null){
            _model = model;

            // remove all items
            int dataSetSize = _builder.getDataset().size();
            // The size is read before clear so the removal range covers all old items, e.g. 3 old
            // covers give notifyItemRangeRemoved(0, 3).
            _builder.getDataset().clear();
            _builder.getAdapter().notifyItemRangeRemoved(0, dataSetSize);

            // build new list with StoreKitItems
            List<StoreKitItem> storeKitItems = new ArrayList<StoreKitItem>();
            // Each cover string becomes a StoreKitItem built with null, the cover and 0. An empty
            // model leaves the list empty and notifies an empty insert.
            for(String cover : _model){
                StoreKitItem storeKitItem = new StoreKitItem(null, cover, 0);
                storeKitItems.add(storeKitItem);
            }
            // New items go into the same dataset list, then the whole range is reported as
            // inserted from position 0, e.g. 2 covers give notifyItemRangeInserted(0, 2).
            _builder.getDataset().addAll(storeKitItems);
            _builder.getAdapter().notifyItemRangeInserted(0,storeKitItems.size());
        }
    }

}
