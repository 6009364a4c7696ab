/*
 * Shows a title header above a list of store cells. A static map keeps one RecycledViewPool per
 * Context, so every header view in the same activity shares recycled cells. A single app-wide
 * lifecycle callback, registered by the first instance, clears an activity's pool and drops it
 * when that activity is destroyed. init shows a progress bar and empties the dataset, and
 * updateModel later fills it from the model and decides the no-content state. The nested adapter
 * picks between two cell layouts by DTO type, using view types 2 and 52, which match the limits
 * set on the pool.
 */
package com.ralvavan.storekit.view.listview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.view.cellview.IssueCellView;
import com.ralvavan.storekit.view.cellview.StoreKitCellView;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;
import com.ralvavan.storekit.view.listview.generic.StoreKitGenericListHeaderView;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewHorizontal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreElementListHeaderView extends StoreKitGenericListHeaderView<StoreKitGenericListHeaderModel, StoreKitCellViewDTO> {

    /**
     * Keyed by the view's Context. Entries leave the map only through the lifecycle callback, when
     * the destroyed Activity is the same object as the key.
     */
    private static Map<Context, RecyclerView.RecycledViewPool> sPool = new HashMap<>();
    /**
     * Static, so the callback is registered once per process rather than once per view.
     */
    private static Application.ActivityLifecycleCallbacks _viewRemover = null;

    protected StoreKitGenericListHeaderModel _model;

    public StoreElementListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initActivityLifeCycleToRemoveUnusableViews();
    }

    /**
     * A finishing or destroyed AppCompatActivity is not valid. Any other kind of context counts as
     * valid.
     */
    private static boolean isValid(Context context) {
        if (context instanceof AppCompatActivity) {
            return !((AppCompatActivity) context).isFinishing() && !((AppCompatActivity) context).isDestroyed();
        }
        return true;
    }

    @Override
    public RecyclerView.Adapter buildAdapter(List<StoreKitCellViewDTO> dataset) {
        return new StoreElementListAdapter<StoreKitCellViewDTO>(dataset);
    }


    public View getHeaderView() {
        return _headerLayout;
    }

    @Override
    public StoreKitGenericListHeaderModel getModel() {
        return _model;
    }

    /**
     * Resets the view for a new element before its data arrives. The progress bar goes on, a null
     * title becomes empty text, and the old items are cleared and the adapter told, so earlier
     * cells do not stay under the new title.
     */
    public void init(String title, boolean hasSeeAll) {
        setProgressBar(true);
        _titleTextView.setText(title != null ? title : "");
        _builder.setSeeAllVisibility(hasSeeAll);

        _builder.resetNoContent();
        _builder.getDataset().clear();
        _builder.getAdapter().notifyDataSetChanged();
    }

    /**
     * Registered on the application context, so the callback outlives any single activity. Because
     * of the static null check, later instances skip registration.
     */
    public void initActivityLifeCycleToRemoveUnusableViews() {
        if (_viewRemover == null) {
            _viewRemover = new StoreElementListHeaderViewLifecycleCallbacks();
            ((Application) getContext().getApplicationContext()).registerActivityLifecycleCallbacks(_viewRemover);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode()) {
            return;
        }

        _builder.setSeeAllVisibility(false);

        Context context = getContext();
        // Only the first header view for a context creates the pool; later ones reuse it. The pool
        // keeps up to 12 spare views for each of the two view types the adapter returns: 2 for
        // generic cells and 52 for issue cells.
        if (sPool.get(context) == null) {
            RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
            pool.setMaxRecycledViews(2, 12);
            pool.setMaxRecycledViews(52, 12);
            sPool.put(context, pool);
        }

        _builder.getRecyclerView().setRecycledViewPool(sPool.get(context));
    }

    public void setOnSKCellViewClickListener(StoreKitCellView.OnSKCellViewClickListener onSKCellViewClickListener) {
        StoreKitListBuilder builder = _builder;
        if (builder != null
                && builder.getAdapter() instanceof StoreElementListAdapter) {
            ((StoreElementListAdapter) _builder.getAdapter()).setOnSKCellViewClickListener(onSKCellViewClickListener);
        }
    }

    /**
     * The model is stored even on error, so getModel reflects the last update whether or not it
     * succeeded.
     */
    @Override
    public void updateModel(StoreKitGenericListHeaderModel model) {
        _model = model;

        setProgressBar(false);

        // On error the dataset, title and see-all state stay as init or an earlier update left
        // them. A success with a null dataset updates only the title and see-all button.
        if (ConnectionError.isSuccess(model.getError())) {
            if (model.getDataset() != null) {
                _builder.getDataset().clear();
                _builder.getDataset().addAll(model.getDataset());
                _builder.getAdapter().notifyDataSetChanged();

                // Passes the model id to horizontal recycler views only; other recycler types
                // ignore it.
                if (_builder.getRecyclerView() instanceof RecyclerViewHorizontal) {
                    ((RecyclerViewHorizontal) _builder.getRecyclerView()).setUniqueId(model.getId());
                }
            }
            _titleTextView.setText(model.getTitle() != null ? model.getTitle() : "");
            _builder.setSeeAllVisibility(model.hasSeeAll());
        }

        // The no-content step runs on success, or on error when nothing is shown. For example, an
        // error right after init leaves an empty dataset, so setNoContent(error) runs. A failed
        // reload over existing items leaves them visible and skips this step.
        if (ConnectionError.isSuccess(model.getError()) || _builder.getDataset().isEmpty()) {
            setNoContent(model.getError());
        }
    }

    /**
     * Keeps the cell view with its concrete type, so binding can call the cell methods without
     * casting.
     */
    public static class StoreElementListViewHolder<V extends StoreKitCellView> extends RecyclerView.ViewHolder {

        protected V _genericItemView;

        public StoreElementListViewHolder(V view) {
            super(view);
            _genericItemView = view;
        }

        public V getGenericItemView() {
            return _genericItemView;
        }
    }


    /**
     * Non-static, so it can inflate cells with the enclosing view's getContext().
     */
    public class StoreElementListAdapter<DTO extends StoreKitCellViewDTO> extends RecyclerView.Adapter<StoreElementListViewHolder> {

        protected List<DTO> _dataAdapter;
        protected StoreKitCellView.OnSKCellViewClickListener _onSKCellViewClickListener;

        public StoreElementListAdapter(List<DTO> dataAdapter) {
            _dataAdapter = dataAdapter;
        }

        @Override
        public int getItemCount() {
            return _dataAdapter.size();
        }

        @Override
        public int getItemViewType(int position) {
            // IssueCellViewDTO items get type 52 and every other DTO gets 2. These values select
            // the layout in onCreateViewHolder and match the pool limits.
            if (_dataAdapter.get(position) instanceof IssueCellViewDTO) {
                return 52;
            } else {
                return 2;
            }
        }

        @Override
        public void onBindViewHolder(StoreElementListViewHolder holder, final int position) {
            // The listener is applied on every bind, so a listener set after the cells were
            // created reaches them the next time they are bound.
            holder.getGenericItemView().setOnSKCellViewClickListener(_onSKCellViewClickListener);
            holder.getGenericItemView().updateModel(_dataAdapter.get(position));
        }

        @Override
        public StoreElementListViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            // The int received here is the view type from getItemViewType, not an adapter
            // position.
            switch (position) {
                case 2:
                    StoreElementListViewHolder<StoreKitCellView> holder2 = new StoreElementListViewHolder<StoreKitCellView>((StoreKitCellView) LayoutInflater.from(getContext()).inflate(R.layout.sk_cellview_generic, viewGroup, false));
                    return holder2;
                case 52:
                    StoreElementListViewHolder<IssueCellView> holder52 = new StoreElementListViewHolder<IssueCellView>((IssueCellView) LayoutInflater.from(getContext()).inflate(R.layout.sk_cellview_issue, viewGroup, false));
                    return holder52;
            }
            return null;
        }

        public void setOnSKCellViewClickListener(StoreKitCellView.OnSKCellViewClickListener onSKCellViewClickListener) {
            _onSKCellViewClickListener = onSKCellViewClickListener;
        }
    }


    /**
     * Only onActivityDestroyed does any work; the other callbacks are empty.
     */
    private static class StoreElementListHeaderViewLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {


            // Clears the pool so the recycled views, which reference the activity they were
            // inflated with, are released, and then removes the map entry.
            RecyclerView.RecycledViewPool pool = sPool.get(activity);
            if (pool != null ){
                pool.clear();
            }
            sPool.remove(activity);
        }
    }
}
