package com.ralvavan.storekit.view.generic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewAdapterUtils;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewVertical;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * "Helper" class to manage the (common) generic list structure (a frame layout which contains a
 * recycler view, a listener on the recycler view and the management of the adapter methods) for
 * current implementation.
 *
 * <br>
 * To use it, follow the steps:
 *
 * <ol>
 *     <li>
 *         Call of the buildUI method which will create a StoreKitListBuilder instance.
 *         Implement the needed methods of the interface: BuildLayoutManager, buildAdapter, ... You
 *         can create your own interfaces and implement it.
 *     </li>
 *     <li>
 *         Update the content of the internal dataset (_dataset) depending of the source
 *         (remote or local for example).
 *     </li>
 *     <li>
 *         Instantiate the adapter using the internal dataset with the buildAdapter method of
 *         StoreKitListBuilderInterface.
 *     </li>
 * </ol>
 */
public class StoreKitListBuilder<DataSet> {

    /**
     * Root returned by inflateLayout. It must contain R.id.recycler_view and must be a ViewGroup,
     * since the no-content view is added to it.
     */
    protected View _contentView;

    protected RecyclerView.Adapter _genericAdapter;
    protected RecyclerView.LayoutManager _layoutManager;
    protected RecyclerView _recyclerView;

    protected List<DataSet> _dataset;
    protected List<DataSet> _tmpDataset;

    /**
     * Utility method allowing to automatically build the UI according to the builderInterface
     * Also, initialize a dataSet list composed of the DataSet type
     * @param builderInterface interface implementing the methods needed to instantiate the UI
     * @param <DS> type of the elements contained in the dataSet
     * @return the StoreKitListBuilder instance of the list UI
     */
    public static <DS> StoreKitListBuilder<DS> buildUI(StoreKitListBuilderInterface<DS> builderInterface) {
        // build runs before the instance is returned, so every field is set when callers get it.
        StoreKitListBuilder<DS> storeKitGenericBuilder = new StoreKitListBuilder<>();
        storeKitGenericBuilder.build(builderInterface);

        return storeKitGenericBuilder;
    }

    /**
     * Appends to the list without notifying the adapter.
     */
    public void addAllDataset(List<DataSet> viewsList) {
        _dataset.addAll(viewsList);
    }

    protected void build(StoreKitListBuilderInterface<DataSet> builderInterface) {

        // Inflate the layout
        _contentView = builderInterface.inflateLayout();

        //RECYCLER VIEW
        _recyclerView = (RecyclerView) _contentView.findViewById(R.id.recycler_view);
        // Tells RecyclerView that its own size does not depend on the adapter contents.
        _recyclerView.setHasFixedSize(true);
        //LIST
        _dataset = new CopyOnWriteArrayList<>();
        // Copy-on-write lists let iteration continue while items are added; each write copies the
        // backing array.
        _tmpDataset = new CopyOnWriteArrayList<>();
        //LayoutManager
        _layoutManager = builderInterface.buildLayoutManager();
        _recyclerView.setLayoutManager(_layoutManager);
        //ADAPTER
        _genericAdapter = builderInterface.buildAdapter(_dataset);
        _recyclerView.setAdapter(_genericAdapter);
    }

    public RecyclerView.Adapter getAdapter() {
        return _genericAdapter;
    }

    public List<DataSet> getDataset() {
        return _dataset;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return _layoutManager;
    }

    public RecyclerView getRecyclerView() {
        return _recyclerView;
    }

    public List<DataSet> getTmpDataset() {
        return _tmpDataset;
    }

    /**
     * Getter for the _dataset in case it's empty or not
     * @return true if it's empty
     */
    public boolean isEmpty() {
        // Also covers a builder whose list is not built yet.
        return _dataset == null || _dataset.isEmpty();
    }

    /**
     * Getter for the the noContentView state
     * @return true if visible
     */
    public boolean isNoContentVisible() {
        // The tagged view exists only after updateNoContentView has inflated it.
        View noContentView = _contentView.findViewWithTag(BaseListNoContentItemView.TAG);
        return noContentView != null && noContentView.getVisibility() == View.VISIBLE;
    }

    /**
     * Reset the visibility of the noContentView and show the recycler view
     */
    public void resetNoContent() {
        // Set the no Content view to visibility gone
        View noContentView = _contentView.findViewWithTag(BaseListNoContentItemView.TAG);
        if (noContentView != null) {
            noContentView.setVisibility(View.GONE);
        }

        getRecyclerView().setVisibility(View.VISIBLE);
    }

    public void setDataset(List<DataSet> dataset) {
        // The adapter keeps the list it was built with, so the new items go into that list.
        _dataset.clear();
        if (dataset != null) {
            _dataset.addAll(dataset);
        }
        _genericAdapter.notifyDataSetChanged();
    }

    public void setTmpDataset(List<DataSet> tmpDataset) {
        this._tmpDataset = tmpDataset;
    }

    /**
     * Forwards change callbacks to _genericAdapter, using the single-item notify methods when the
     * count is 1.
     */
    protected RecyclerView.AdapterDataObserver _updateObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            if (itemCount == 1) {
                _genericAdapter.notifyItemChanged(positionStart);
            } else {
                _genericAdapter.notifyItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (itemCount == 1) {
                _genericAdapter.notifyItemInserted(positionStart);
            } else {
                _genericAdapter.notifyItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (itemCount == 1) {
                _genericAdapter.notifyItemRemoved(positionStart);
            } else {
                _genericAdapter.notifyItemRangeRemoved(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            if (itemCount == 1) {
                // notifyItemMoved covers one item, so only single-item moves are forwarded.
                _genericAdapter.notifyItemMoved(fromPosition, toPosition);
            }
        }
    };

    /**
     * Utility method that uses the AdapterDataObserver in order to refresh the content of the
     * recyclerView
     * @param dataset updated dataset
     */
    public void updateItems(List<DataSet> dataset) {
        // Changes go through _updateObserver to the adapter. The range starts at 0 and spans the
        // current dataset size.
        RecyclerViewAdapterUtils.updateItems(_updateObserver, _dataset, dataset, 0, _dataset.size());
    }

    /**
     * Manages the operations on the view that contains the no content layout
     * @return the updated noContentView
     */
    @Nullable
    public View updateNoContentView(@NonNull ConnectionError connectionError) {
        // Wraps the error in a DTO with no custom text and icon id -1.
        NoContentDTO noContentDTO = new NoContentDTO(connectionError);
        return updateNoContentView(noContentDTO);
    }

    /**
     * Manages the operations on the view that contains the no content layout
     * @return the updated noContentView
     */
    @Nullable
    public View updateNoContentView(@NonNull NoContentDTO noContentDTO) {
        // Get the old no content view
        View noContentView = _contentView.findViewWithTag(BaseListNoContentItemView.TAG);

        // If the dataset is empty ...
        if (isEmpty()) {
            // If needed, we create and add a new view
            if (noContentView == null) {
                // The parent is passed only for layout params. The tag is set before adding so
                // later findViewWithTag lookups find this view.
                noContentView = LayoutInflater.from(_contentView.getContext()).inflate(R.layout.sk_no_content_centered, (ViewGroup) _contentView, false);
                noContentView.setTag(BaseListNoContentItemView.TAG);
                ((ViewGroup) _contentView).addView(noContentView);
            }

            // And we assign to the view a model
            ((BaseListNoContentItemView) noContentView).updateModel(noContentDTO);
        }

        // Update visibility of views
        if (noContentView != null) {
            // Set the visibility depending of the dataset
            noContentView.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
            getRecyclerView().setVisibility(isEmpty() ? View.GONE : View.VISIBLE);
        }

        return noContentView;
    }

    /**
     * Abstract class implemented by classes which wants to setup a list with no specific style
     * (Just a recycler view displaying dataset items in a vertical manner)
     * @param <DataSet>
     */
    public static abstract class BaseVerticalListBuilder<DataSet> implements StoreKitListBuilderInterface<DataSet> {

        /**
         * inflateLayout attaches to this group, so LayoutInflater returns the group itself rather
         * than the inflated layout; recycler lookups search the whole group.
         */
        private ViewGroup _rootViewGroup;

        /**
         * Constructor to pass the rootViewGroup
         * @param rootViewGroup will be used to inflate a vertical list
         */
        public BaseVerticalListBuilder(ViewGroup rootViewGroup) {
            super();
            _rootViewGroup = rootViewGroup;
        }

        @Override
        public RecyclerView.LayoutManager buildLayoutManager() {
            return new LinearLayoutManager(_rootViewGroup.getContext(), LinearLayoutManager.VERTICAL, false);
        }

        @Override
        public View inflateLayout() {
            return LayoutInflater.from(_rootViewGroup.getContext()).inflate(R.layout.view_generic_vertical_list, _rootViewGroup, true);
        }
    }

    /**
     *  Abstract class implemented by classes which wants to setup a list with a display style that
     *  the user can browse horizontally. Also disabling the RecyclerViewVertical swipe with the
     *  implemented method HorizontalScrollableElementInterface#isElementHorizontallyScrollable
     *  (Just a recycler view displaying dataset items in a horizontal manner)
     * @param <DataSet>
     */
    public static abstract class BaseHorizontalListBuilder<DataSet> implements StoreKitListBuilderInterface<DataSet>, RecyclerViewVertical.HorizontalScrollableElementInterface {

        /**
         * Same attach-to-root rule as the vertical builder: the returned content view is this
         * group.
         */
        private ViewGroup _rootViewGroup;

        /**
         * Constructor to pass the rootViewGroup
         * @param rootViewGroup will be used to inflate a horizontal list
         */
        public BaseHorizontalListBuilder(ViewGroup rootViewGroup) {
            super();
            _rootViewGroup = rootViewGroup;
        }

        @Override
        public RecyclerView.LayoutManager buildLayoutManager() {
            return new LinearLayoutManager(_rootViewGroup.getContext(), LinearLayoutManager.HORIZONTAL, false);
        }

        @Override
        public View inflateLayout() {
            return LayoutInflater.from(_rootViewGroup.getContext()).inflate(R.layout.view_generic_horizontal_list, _rootViewGroup, true);
        }

        /**
         * Returns true; the element scrolls horizontally
         * @return true
         */
        @Override
        public boolean isElementHorizontallyScrollable() {
            return true;
        }
    }

}
