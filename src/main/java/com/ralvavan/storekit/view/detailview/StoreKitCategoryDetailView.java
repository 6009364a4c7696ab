/*
 * A detail screen for one category. updateModel stores the category id, clears the previous header
 * and category, shows progress and asks the controller to load the category and its items, with
 * this view as the listener. categoryLoaded builds an optional highlight header and sets the
 * action bar title. The issues, subcategories and titles callbacks turn their objects into cell
 * items on a background task. Results are dropped if the category id changed in the meantime.
 * Otherwise the list switches between a linear title list and a grid, and the items are handed to
 * DetailViewUtils, which puts the header first.
 */
package com.ralvavan.storekit.view.detailview;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.adapter.StoreListCategoryAdapter;
import com.ralvavan.storekit.controller.StoreKitSharedPreferences;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryDetailControllerInterface;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.TitleWrapper;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.data.highlightDTO.HighlightViewDTO;
import com.ralvavan.storekit.listener.StoreKitCategoryDetailControllerListener;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.cellview.IssueCellView;
import com.ralvavan.storekit.view.cellview.StoreKitCellView;
import com.ralvavan.storekit.view.detailview.generic.StoreKitHighlightGenericView;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;
import com.ralvavan.storekit.view.generic.StoreKitListBuilderInterface;
import com.ralvavan.storekit.view.listview.StoreElementListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class StoreKitCategoryDetailView extends FrameLayout implements StoreKitGenericItemInterface<String>, StoreKitCategoryDetailControllerListener, StoreKitListBuilderInterface<StoreKitItem> {

    // =========================================== CONSTS ===========================================
    private static final int CATEGORY_COUNT_THRESHOLD = 5;


    protected Category _category;
    protected Context _context;
    protected StoreKitListBuilder<StoreKitItem> _listBuilder;
    /**
     * Row height given to each TitleWrapper. It is read from resources after buildUI runs.
     */
    private final int _itemHeight;
    protected StoreKitCategoryDetailControllerInterface _controller;
    protected StoreKitCellViewDTOBuilder _dtoBuilder;
    /**
     * Header item with view type 0. It is null when the category has no header image ids or after
     * updateModel resets it.
     */
    protected StoreKitItem _highlightItem;

    protected String _categoryId;

    /**
     * Read in buildUI from preferences, with defaults of 2 and 10.
     */
    protected int minNumberForHorizontalListViewDisplay;
    protected int maxNumberForHorizontalListViewDisplay;

    public StoreKitCategoryDetailView(Context context) {
        this(context, null);
    }

    public StoreKitCategoryDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoreKitCategoryDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // buildUI runs before _itemHeight is assigned.
        buildUI();

        _itemHeight = getResources().getDimensionPixelSize(R.dimen.storekit_detailview_category_small_list_height);
    }

    private RecyclerView.Adapter createListAdapter(List<TitleWrapper> titleWrappers) {
        // Every row of the title list is a StoreElementListView, whatever the view type.
        RecyclerView.Adapter listAdapter = new StoreListCategoryAdapter(titleWrappers, new StoreKitGenericAdapter.GenericAdapterFactory() {
            @Override
            public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup parent, int viewType) {
                return new StoreKitGenericAdapter.GenericViewHolder<>(new StoreElementListView(getContext()));
            }
        });

        return listAdapter;
    }

    private void updateItemList(final List<?> objectList, final Category category, final ConnectionError connectionError) {
        // The id is captured when the task starts, so results can be matched against the current
        // category when they arrive.
        final String requestedCategoryId = _categoryId;
        new AsyncTask<Void, Void, Pair<List<TitleWrapper>, List<StoreKitItem>>>() {

            @Override
            protected Pair<List<TitleWrapper>, List<StoreKitItem>> doInBackground(Void... params) {
                List<StoreKitItem> dataset = new ArrayList<>();
                List<TitleWrapper> titles = new ArrayList<>();
                if (category != null) {
                    // The ratio is set on the shared DTO builder before any DTO is built, so every
                    // cell uses the category's ratio. With no category, the previous ratio stays.
                    _dtoBuilder.setRatio(StoreKitViewUtil.getRatioDimensions(category.getMetaDatas()));
                }

                if (objectList != null) {
                    int size = objectList.size();

                    for (Object object : objectList) {
                        StoreKitCellViewDTO storeKitCellViewDTO = _dtoBuilder.builStoreKitCellViewDTO(object);
                        StoreKitItem item = new StoreKitItem(storeKitCellViewDTO.getId(), storeKitCellViewDTO, storeKitCellViewDTO.getType());
                        dataset.add(item);
                        // Example: 3 titles give 3 items and 3 wrappers; 7 titles give 7 items and
                        // no wrappers. Objects that are not Title never produce wrappers.
                        if (size < CATEGORY_COUNT_THRESHOLD && object instanceof Title)
                            titles.add(new TitleWrapper((Title) object, _itemHeight));
                    }
                }

                return new Pair<>(titles, dataset);
            }

            @Override
            protected void onPostExecute(Pair<List<TitleWrapper>, List<StoreKitItem>> data) {
                // If updateModel switched to another category while the task ran, these stale
                // results are discarded and the progress bar is left to the newer request.
                if (!TextUtils.equals(requestedCategoryId, _categoryId)) {
                    return;
                }
                StoreKitViewUtil.setProgressBar(StoreKitCategoryDetailView.this, false);
                updateRecyclerView(data, connectionError);
                // The error is passed on, so an empty result can show a no-content state instead
                // of the items.
                DetailViewUtils.updateList(_listBuilder, data.second, _highlightItem, connectionError);
            }
        }.execute();
    }

    /**
     * GridLayoutManager extends LinearLayoutManager, so the grid case must be checked before the
     * linear one. The layout switches only from grid to list or from list to grid, never to
     * itself.
     */
    private void updateRecyclerView(final Pair<List<TitleWrapper>, List<StoreKitItem>> data, ConnectionError connectionError) {
        //don't need to update the items if no success
        if (ConnectionError.isSuccess(connectionError)) {

            int size = data.second.size();
            RecyclerView.Adapter adapter = null;
            RecyclerView.LayoutManager layoutManager = null;
            //titles
            if (size < CATEGORY_COUNT_THRESHOLD && !data.first.isEmpty()) {
                if (_listBuilder.getLayoutManager() instanceof GridLayoutManager) {
                    adapter = createListAdapter(data.first);
                    layoutManager = new LinearLayoutManager(getContext());
                }
            } else {
                if (!(_listBuilder.getLayoutManager() instanceof GridLayoutManager)
                        && _listBuilder.getLayoutManager() instanceof LinearLayoutManager) {
                    // The grid adapter starts from the current dataset; DetailViewUtils.updateList
                    // replaces the items right after.
                    adapter = buildAdapter(_listBuilder.getDataset());
                    layoutManager = buildLayoutManager();
                }
            }

            // Both are null when the current layout already matches, so the adapter is left in
            // place.
            if (adapter != null && layoutManager != null) {
                _listBuilder.getRecyclerView().setAdapter(adapter);
                _listBuilder.getRecyclerView().setLayoutManager(layoutManager);
            }
        }
    }

    @Override
    public StoreKitGenericAdapter buildAdapter(List<StoreKitItem> list) {
        StoreKitGenericAdapter adapter = new StoreKitGenericAdapter(list, new StoreKitGenericAdapter.GenericAdapterFactory() {
            @Override
            public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup parent, int viewType) {
                StoreKitGenericAdapter.GenericViewHolder genericViewHolder = null;
                // View types: 52 is an issue cell, 50, 51 and 53 are generic cells, 0 is the
                // highlight header and 4 is the no-content item. Any other type returns a null
                // holder.
                switch (viewType) {
                    // issue cell
                    case 52:
                        genericViewHolder = new StoreKitGenericAdapter.GenericViewHolder<>((IssueCellView) LayoutInflater.from(getContext())
                                .inflate(R.layout.sk_cellview_issue, parent, false));
                        break;
                    // other cell types
                    case 50:
                    case 51:
                    case 53:
                        genericViewHolder = new StoreKitGenericAdapter.GenericViewHolder<>((StoreKitCellView) LayoutInflater.from(getContext())
                                .inflate(R.layout.sk_cellview_generic, parent, false));
                        break;
                    // highlight header
                    case 0:
                        genericViewHolder = new StoreKitGenericAdapter.GenericViewHolder<>((StoreKitHighlightGenericView) LayoutInflater.from(getContext())
                                .inflate(R.layout.sk_highlight_category, parent, false));
                        break;
                    // no-content item
                    case 4:
                        genericViewHolder = new StoreKitGenericAdapter.GenericViewHolder<>((BaseListNoContentItemView) LayoutInflater.from(getContext())
                                .inflate(R.layout.sk_no_content_item, parent, false));
                        break;
                }

                return genericViewHolder;
            }
        });

        return adapter;
    }

    @Override
    public RecyclerView.LayoutManager buildLayoutManager() {
        // The span count comes from an integer resource.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.storekit_detailview_category_grid_span));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize = layoutManager.getSpanCount();
                // The lookup reads the adapter held by the list builder, so it depends on that
                // adapter matching the one attached to the RecyclerView.
                switch (_listBuilder.getAdapter().getItemViewType(position)) {
                    // cell views take a single span, everything else the full row
                    case 50:
                    case 51:
                    case 52:
                    case 53: {
                        // Example with 3 spans: cells fill three per row, while the header and the
                        // no-content item, which take the default, span the whole row.
                        spanSize = 1;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                return spanSize;
            }
        });
        return layoutManager;
    }


    protected void buildUI() {
        _context = getContext();
        _listBuilder = StoreKitListBuilder.buildUI(this);
        _dtoBuilder = new StoreKitCellViewDTOBuilder(_context);

        // The controller is taken from the application's controller factory only when none is set
        // yet.
        if (_controller == null) {
            _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory()
                    .getStoreKitCategoryGenericDetailController();
        }

        minNumberForHorizontalListViewDisplay = StoreKitSharedPreferences.getIntPref(getContext(), "minNumberForHorizontalListViewDisplay",
                2);
        maxNumberForHorizontalListViewDisplay = StoreKitSharedPreferences.getIntPref(getContext(), "maxNumberForHorizontalListViewDisplay",
                10);
    }

    @Override
    public void categoryIssuesLoaded(List<IssueKiosk> issues, Category category, ConnectionError connectionError) {
        updateItemList(issues, category, connectionError);
    }

    @Override
    public void categoryLoaded(Category category, ConnectionError connectionError) {
        // Only a successful load with a non-null category updates the header and the title.
        if (ConnectionError.isSuccess(connectionError) && category != null) {
            _category = category;

            //Header Part
            final List<String> imageIdsList = category.getHeaderImagesIds();

            // The header is built only when there are header image ids; otherwise _highlightItem
            // stays null from updateModel.
            if (CollectionUtils.isNotEmpty(imageIdsList)) {
                HighlightViewDTO dto = new HighlightViewDTO(category.getId());
                dto.setTitle(category.getName());
                dto.setDescription(category.getDescription());
                dto.setBackImageIdsList(imageIdsList);
                HashMap<String, Object> metaDatas = category.getMetaDatas();
                if (metaDatas != null) {
                    int height = StoreKitViewUtil.parseHeights(_context, metaDatas);
                    // The height parsed from the metadata is treated as dips and converted to
                    // pixels.
                    height = Pixels.convertDipsToPixels(height);
                    dto.setHeight(height);
                }
                // 0: highlight view type
                _highlightItem = new StoreKitItem<HighlightViewDTO>(dto.getId(), dto, 0);
            }

            // The view must be hosted in an AppCompatActivity, or this cast throws
            // ClassCastException.
            ActionBar actionBar = ((AppCompatActivity) getContext()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(category.getName());

            // An empty list is passed, so only the header, if there is one, shows until the item
            // callbacks arrive.
            DetailViewUtils.updateList(_listBuilder, new ArrayList<StoreKitItem>(), _highlightItem);
        } else if (_category == null) {
            StoreKitViewUtil.setProgressBar(this, false);
            _listBuilder.updateNoContentView(connectionError);
        }
    }

    @Override
    public void categorySubCategoriesLoaded(List<Category> categories, Category category, ConnectionError connectionError) {
        updateItemList(categories, category, connectionError);
    }

    @Override
    public void categoryTitlesLoaded(List<Title> titles, Category category, ConnectionError connectionError) {
        updateItemList(titles, category, connectionError);
    }

    @Override
    public View inflateLayout() {
        return LayoutInflater.from(getContext()).inflate(R.layout.view_generic_vertical_list, this, true);
    }

    protected void requestItems() {
        // The controller reports back through the categoryLoaded and items-loaded callbacks on
        // this view.
        _controller.loadCategoryAndItems(_categoryId, this);
    }


    @Override
    public void updateModel(String item) {

        // A null or empty id is ignored, and the current content stays.
        if (item == null || TextUtils.isEmpty(item)) {
            return;
        }

        _categoryId = item;

        // Both are cleared so the previous category's header is not reused, and so a failed
        // categoryLoaded for the new id shows the no-content view.
        _highlightItem = null;
        _category = null;

        StoreKitViewUtil.setProgressBar(this, true);
        _listBuilder.resetNoContent();
        requestItems();
    }
}
