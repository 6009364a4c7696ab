/*
 * Base FrameLayout that hosts a RecyclerView backed by a sorted-list adapter and forwards item
 * add, remove and update calls to it. The constructors build the UI at once: they inflate a
 * layout, then set up the layout manager, the span lookup, the adapter and the layout params, in
 * that order. These subclass hooks therefore run during super construction, before subclass fields
 * are set. Subclasses supply the SortedList and the view-holder factory. pause detaches the layout
 * manager and adapter, and resume reattaches the same instances.
 */
package com.ralvavan.dp.reader.widget.recyclerview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.R;

import java.util.List;

public abstract class GenericListView<T extends GenericItem> extends FrameLayout {

    protected RecyclerView _recyclerView;
    protected GenericRecyclerAdapter _genericAdapter;
    protected RecyclerView.LayoutManager _layoutManager;

    public GenericListView(Context context) {
        this(context, null);
    }

    public GenericListView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public GenericListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildUI();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GenericListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        buildUI();
    }

    /**
     * Most mutators call checkAndSetEmptyList afterwards so a subclass can toggle an empty state;
     * removeAllItems and updateItem do not.
     */
    public void addAllItems(List<T> pItems){
        _genericAdapter.addAllItems(pItems);
        checkAndSetEmptyList();
    }

    public void addItem(T pItem) {
        _genericAdapter.addItem(pItem);
        checkAndSetEmptyList();
    }

    protected RecyclerView.LayoutManager buildLayoutManager() {
        // The linear manager built here turns off predictive item animations.
        return new LinearLayoutManager(getContext()){

            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
    }

    /**
     * Override this method to add grid layout params (span size and equality between item's width)
     */
    protected void buildRecyclerViewLayoutParams(){

    }

    protected void buildUI() {
        // The layout is inflated with attachToRoot true, so its children become children of this
        // view and findViewById below can reach R.id.recycler_view.
        LayoutInflater.from(getContext()).inflate(getCustomLayoutResource(), this, true);

        _recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        _recyclerView.setHasFixedSize(recyclerviewHasFixSize());
        _layoutManager = buildLayoutManager();

        _recyclerView.setLayoutManager(_layoutManager);
        // This runs after the layout manager is attached and before the adapter exists, so an
        // override can configure a grid manager but cannot read items yet.
        setSpanSizeLookup();
        _genericAdapter = new GenericRecyclerAdapter(initRecyclerViewSortedList(), initRecyclerViewAdapterFactory());
        _recyclerView.setAdapter(_genericAdapter);
        buildRecyclerViewLayoutParams();
    }

    protected void checkAndSetEmptyList() {

    }

    protected int getCustomLayoutResource() {
        return  R.layout.view_generic_list;
    }

    protected abstract GenericRecyclerAdapter.GenericAdapterFactory initRecyclerViewAdapterFactory();

    protected abstract SortedList<T> initRecyclerViewSortedList();

    /**
     * The fields keep both instances, so resume restores the same adapter and manager with their
     * data intact.
     */
    public void pause() {
        _recyclerView.setLayoutManager(null);
        _recyclerView.setAdapter(null);
    }

    protected boolean recyclerviewHasFixSize() {
        return true;
    }

    public void removeAllItems(List<T> pItems) {
        _genericAdapter.removeAllItems(pItems);
    }

    public void removeItem(View pView) {
        // The child's layout position is used directly as an index into the sorted list.
        int position = _recyclerView.getChildLayoutPosition(pView);
        _genericAdapter.removeItemAt(position);
        checkAndSetEmptyList();
    }

    public void removeItem(T pItem) {
        _genericAdapter.removeItem(pItem);
        checkAndSetEmptyList();
    }
    public void resume() {
        _recyclerView.setLayoutManager(_layoutManager);
        _recyclerView.setAdapter(_genericAdapter);
    }
    protected void setSpanSizeLookup() {

    }

    /**
     * The adapter re-adds the item to the SortedList, which decides whether it replaces an
     * existing entry.
     */
    public void updateItem(T pItem) {
        _genericAdapter.updateItem(pItem);
    }
}
