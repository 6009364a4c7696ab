/*
 * A store element rendered as a titled horizontal list of cells. buildUI inflates the header list
 * view and creates the presenter. updateModel marks the element as current in the presenter,
 * resets the header, and either starts loading items when the element has a reference or reports
 * an empty list at once. Presenter callbacks are turned into header models, and the background
 * colour is refreshed after each one. Clicks on the header and on cells send tracking events once
 * the analytics label has been retrieved.
 */
package com.ralvavan.storekit.view.listview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementListInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.util.tracking.AnalyticsLabelService;
import com.ralvavan.storekit.view.AbsStoreElementView;
import com.ralvavan.storekit.view.cellview.BaseCellView;
import com.ralvavan.storekit.view.cellview.StoreKitCellView;
import com.ralvavan.storekit.view.generic.StoreKitListHeaderBuilder;

import java.util.ArrayList;
import java.util.List;

public class StoreElementListView
        extends AbsStoreElementView<StoreElementListInterface>
        implements StoreElementListPresenter.OnStoreElementListLoadedListener<StoreKitCellViewDTO>, View.OnClickListener {

    protected StoreElementListPresenter _storeElementListPresenter;
    protected StoreElementListHeaderView _listView;
    protected StoreKitListHeaderBuilder _listViewBuilder;
    protected StoreKitCellView.OnSKCellViewClickListener _onSKCellViewClickListener;
    protected String _seLabel;

    private boolean _hasBackgroundColor;

    public StoreElementListView(Context context) {
        super(context);
    }

    public StoreElementListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreElementListView(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StoreElementListView(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The list builder is taken from the inflated header view. The DTOs the presenter builds are
     * wrap-content wide and match-parent tall, to fit a horizontal row.
     */
    @Override
    protected void buildUI() {
        super.buildUI();
        _listView = getNewStoreElementListHeaderView();
        _listViewBuilder = _listView.getBuilder();

        // A header click goes to onClick, which opens the detail screen only when the element has
        // a see-all button.
        _listView.getHeaderView().setOnClickListener(this);

        addView(_listView);

        _storeElementListPresenter = getNewPresenter();
        _storeElementListPresenter.getDTOBuilder().setLayoutWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        _storeElementListPresenter.getDTOBuilder().setLayoutHeight(LinearLayout.LayoutParams.MATCH_PARENT);
    }

    protected StoreElementListPresenter getNewPresenter() {
        return new StoreElementListPresenter(getContext());
    }

    protected StoreElementListHeaderView getNewStoreElementListHeaderView() {
        // Inflated with this as the parent for layout params but not attached; buildUI adds it
        // with addView.
        return (StoreElementListHeaderView) LayoutInflater.from(getContext()).inflate(R.layout.sk_se_list, this, false);
    }

    @Override
    public int getType() {
        return StoreElementRender.List.getTypeCode();
    }

    @Override
    public boolean isElementHorizontallyScrollable() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if(_storeElement.hasSeeAllButton()) {
            startDetailActivity();
            trackOnSeeAllEvent(_storeElement);
        }
    }

    @Override
    public void onStoreElementContainerLoaded(StoreElementInterface storeElement, Object item, float ratio, @NonNull ConnectionError error) {
        // Only errors are acted on; a successful container load waits for the item list. The null
        // dataset makes the header keep any items and show no-content only if it is empty.
        if (!ConnectionError.isSuccess(error)) {
            StoreKitGenericListHeaderModel model = new StoreKitGenericListHeaderModel(_storeElement.getId(), _storeElement.getLabel(), _storeElement.hasSeeAllButton(), null, error);
            _listView.updateModel(model);
            updateBackgroundColor();
        }
    }

    @Override
    public void onStoreElementListLoaded(StoreElementInterface storeElement, String title, @NonNull List<StoreKitCellViewDTO> dataAdapter, @NonNull ConnectionError error) {
        // The id, label and see-all flag come from _storeElement, not the storeElement argument.
        // The title argument is used only as a fallback for _seLabel.
        StoreKitGenericListHeaderModel model = new StoreKitGenericListHeaderModel(_storeElement.getId(), _storeElement.getLabel(), _storeElement.hasSeeAllButton(), dataAdapter, error);
        _listView.updateModel(model);

        // The element's label wins. The loaded title is used only when the label is empty.
        _seLabel = !TextUtils.isEmpty(_storeElement.getLabel()) ? _storeElement.getLabel() : title;
        updateBackgroundColor();
    }

    @Override
    public void resizeStoreElement(int contentHeight) {
        View headerView = _listView.getHeaderView();
        // An unmeasured header (height 0) is measured with UNSPECIFIED specs so its natural height
        // can be added.
        if (headerView.getMeasuredHeight() == 0) {
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            headerView.measure(heightSpec, heightSpec);
        }

        // For example, content 300, header 48, text 40, interspace 8 and elevation 4 give 300 + 48
        // + 40 + 16 + 8 = 412 pixels.
        int totalHeight = contentHeight
                + headerView.getMeasuredHeight()
                + BaseCellView.getTextViewTotalHeight(getContext())
                + 2 * getContext().getResources().getDimensionPixelOffset(R.dimen.storekit_detailview_category_grid_interspace)
                + 2 * getContext().getResources().getDimensionPixelOffset(R.dimen.cellview_cardElevation);

        // With no label and no see-all button the header is hidden and its height taken back out,
        // so the example's 412 becomes 364.
        if (TextUtils.isEmpty(_storeElement.getLabel()) && !_storeElement.hasSeeAllButton()) {
            _listView.getHeaderView().setVisibility(GONE);
            totalHeight -= _listView.getHeaderView().getMeasuredHeight();
        }
        super.resizeStoreElement(totalHeight);
    }

    public void setHasBackgroundColor(boolean hasBackgroundColor) {
        _hasBackgroundColor = hasBackgroundColor;
    }

    /**
     * Does nothing when _hasBackgroundColor is true. Otherwise a missing builder or a visible
     * no-content state gets the fixed grey, and anything else uses the base class colour.
     */
    @Override
    public void updateBackgroundColor() {
        if (!_hasBackgroundColor) {
            if (_listView.getBuilder() == null || _listView.getBuilder().isNoContentVisible())
            {
                setBackgroundColor(getResources().getColor(R.color.grey_fafafa));
            } else {
                super.updateBackgroundColor();
            }
        }
    }

    @Override
    public void animateItemInRecyclerView(int index, int position, int offset) {
    }

    @Override
    public void updateModel(StoreElementListInterface storeElement) {
        // Set before any load starts, so the presenter's equals check drops late results from the
        // previous element.
        _storeElementListPresenter.setCurrentStoreElement(storeElement);
        _storeElementListPresenter.stopLoading();

        super.updateModel(storeElement);

        _analyticsLabel = storeElement.getLabel();

        _listView.init(_storeElement.getLabel(), _storeElement.hasSeeAllButton());

        // With an empty reference the view reports an empty list with NO_ERROR right away. The
        // header then runs its no-content step instead of waiting for a load.
        if (!TextUtils.isEmpty(storeElement.getReference())) {
            _storeElementListPresenter.loadItemList(storeElement, _listView.getBuilder().getDataset(), this);
        } else {
            onStoreElementListLoaded(storeElement, _storeElement.getLabel(), new ArrayList<StoreKitCellViewDTO>(), ConnectionError.NO_ERROR);
        }

        // Rebuilt for each element, so click tracking refers to the element now shown.
        buildItemListener(storeElement);
        _listView.setOnSKCellViewClickListener(_onSKCellViewClickListener);
    }

    /**
     * The tracked item name is the parent title and the title joined by an underscore, or just the
     * title when the parent title is empty. For example, "Sports" and "Issue 3" give "Sports_Issue
     * 3".
     */
    public void buildItemListener(@NonNull final StoreElementListInterface storeElementList) {
        _onSKCellViewClickListener = new StoreKitCellView.OnSKCellViewClickListener<StoreKitCellViewDTO>() {
            @Override
            public void onClick(View v, final StoreKitCellViewDTO dto) {

                getLabel(storeElementList, new AnalyticsLabelService.ILabelRetriever() {
                    @Override
                    public void onLabelRetrieved(String label) {
                        ISKTracking skTrackingController = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                        String itemName = (!TextUtils.isEmpty(dto.getParentTitle()) ?
                                dto.getParentTitle() + "_" : "")
                                + dto.getTitle();
                        skTrackingController.onTrackEvent(skTrackingController.createSEContainerEvent()
                                .setItemName(itemName)
                                .setReference(label)
                                .setElementRef(storeElementList)
                                .setStoreModelRef(storeElementList.getStoreModel())
                                .setType(6));
                    }
                });
            }
        };
    }

    /**
     * Sends the see-all event with type 1, using the label that getLabel retrieves for this
     * element.
     */
    public void trackOnSeeAllEvent(@NonNull final StoreElementListInterface storeElementList) {

        getLabel(storeElementList, new AnalyticsLabelService.ILabelRetriever() {
            @Override
            public void onLabelRetrieved(String label) {
                ISKTracking skTrackingController = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();

                skTrackingController.onTrackEvent(skTrackingController.createSEContainerEvent()
                        .setElementRef(storeElementList)
                        .setReference(label)
                        .setStoreModelRef(storeElementList.getStoreModel())
                        .setType(1));

            }
        });
    }
}
