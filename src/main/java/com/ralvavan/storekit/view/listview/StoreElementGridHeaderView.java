/*
 * Grid variant of the list header view: it swaps in a GridLayoutManager whose column count comes
 * from an integer resource, lets the recycler view grow to its content height, and allows the span
 * count to be changed later.
 */
package com.ralvavan.storekit.view.listview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.ralvavan.kiosk.R;

public class StoreElementGridHeaderView extends StoreElementListHeaderView {

    public StoreElementGridHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public RecyclerView.LayoutManager buildLayoutManager() {

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getContext().getResources().getInteger(R.integer.storekit_detailview_category_grid_span));
        return layoutManager;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode()) {
            return;
        }
        // Runs after the base class has attached the shared view pool, so the grid keeps that
        // setup and only its height rule changes.
        _builder.getRecyclerView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Casts the builder's layout manager, so this relies on buildLayoutManager having supplied the
     * grid manager.
     */
    public void updateSpanCount(int spanCount) {
        ((GridLayoutManager) _builder.getLayoutManager()).setSpanCount(spanCount);
    }
}
