/*
 * A grid of store items with a clickable header: it inflates a header-plus-grid layout, hands
 * loading to a list presenter, and fills the grid when the presenter calls back. updateModel sets
 * up the header and starts one of two loads. With auto-fill, a container load runs first;
 * onStoreElementContainerLoaded keeps the item ratio, works out the column count and asks for
 * enough items to fill whole rows. Otherwise the item list is loaded directly. In both cases
 * onStoreElementListLoaded sets the span count and pushes the children into the grid. Header taps
 * open a see-all screen and item taps send tracking events, each once an analytics label is
 * retrieved.
 */
package com.ralvavan.storekit.view.gridview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.interfaces.StoreElementGridInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.util.tracking.AnalyticsLabelService;
import com.ralvavan.storekit.view.AbsStoreElementView;
import com.ralvavan.storekit.view.cellview.StoreKitCellView;
import com.ralvavan.storekit.view.listview.StoreElementGridHeaderView;
import com.ralvavan.storekit.view.listview.StoreElementListPresenter;
import com.ralvavan.storekit.view.listview.StoreKitGenericListHeaderModel;

import java.util.List;

public class StoreElementGridView extends AbsStoreElementView<StoreElementGridInterface> implements StoreElementListPresenter.OnStoreElementListLoadedListener<StoreKitCellViewDTO>, View.OnClickListener {

    /**
     * Created in buildUI through getNewPresenter; every load started here passes this view as the
     * listener, so results come back through the two callbacks below.
     */
    protected StoreElementListPresenter _storeElementListPresenter;
    protected StoreElementGridHeaderView _gridView;
    /**
     * Item aspect ratio from the container load; it stays 0 until that succeeds, which keeps
     * updateStoreElementViewSize from recomputing columns.
     */
    protected float _ratio = 0;
    /**
     * Rebuilt by buildItemListener on each updateModel so it captures the current element, then
     * handed to the grid.
     */
    protected StoreKitCellView.OnSKCellViewClickListener _onSKCellViewClickListener;
    /**
     * Element label, or the presenter's generated title when the element label is empty.
     */
    protected String _seLabel;

    public StoreElementGridView(Context context) {
        super(context);
    }

    public StoreElementGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreElementGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StoreElementGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void buildUI() {
        super.buildUI();

        // Inflated with attachToRoot false so it can be added explicitly below; the header's
        // clicks go to this view's onClick.
        _gridView = (StoreElementGridHeaderView) LayoutInflater.from(getContext()).inflate(R.layout.sk_se_grid, this, false);
        _gridView.getHeaderView().setOnClickListener(this);

        addView(_gridView);
        // Grid cells produced by the presenter are sized full width and content height.
        _storeElementListPresenter = getNewPresenter();
        _storeElementListPresenter.getDTOBuilder().setLayoutWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        _storeElementListPresenter.getDTOBuilder().setLayoutHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Overridable factory so a subclass can supply its own presenter.
     */
    protected StoreElementListPresenter getNewPresenter(){
        return new StoreElementListPresenter(getContext());
    }

    /**
     * Rounds the minimum count up to a whole number of rows when auto-fill is on; for example 7
     * items in 3 columns gives 7 % 3 = 1, so 2 more are added and 9 are requested. With auto-fill
     * off or no columns, the minimum is returned unchanged.
     */
    protected int getNbIssuesToRequest(int nbColumns) {
        int minimumIssues = _storeElement.getMinNumberOfElements();
        int additional = 0;
        if (_storeElement.isAutoFill() && nbColumns > 0) {
            int mod = minimumIssues % nbColumns;
            if (mod != 0) {
                additional = nbColumns - mod;
            }
        }
        return minimumIssues + additional;
    }

    protected int getNbColumns() {
        // The column count is the container size divided by the item width that
        // getGridItemSizeFromHeight derives from the element height and _ratio.
        int containerSize = StoreKitViewUtil.getPercentScreen(getContext(), 10, 100, 0);
        Point minSize = StoreKitViewUtil.getGridItemSizeFromHeight(getContext(), _storeElement.getHeight(), containerSize, _ratio);
        int smartColumnNumber = (int) Math.floor(containerSize / minSize.x);

        // items wider than the container still get one column
        int diff = smartColumnNumber > 0 ? containerSize % smartColumnNumber : 0;
        // diff is split across the recycler's side padding, with the left getting the smaller
        // half: 1081 % 7 = 3 gives 1 on the left and 2 on the right.
        int paddingLeft = diff / 2;
        _gridView.getBuilder().getRecyclerView().setPadding(paddingLeft, 0, diff - paddingLeft, 0);


        // When an item is wider than the container, the count is 0 and falls back to one column;
        // diff was 0, so no padding is added.
        return smartColumnNumber == 0 ? 1 : smartColumnNumber;
    }

    @Override
    public int getType() {
        return StoreElementRender.List.getTypeCode();
    }

    @Override
    public boolean isElementHorizontallyScrollable() {
        return false;
    }

    @Override
    public void animateItemInRecyclerView(int firstIndex, int lastIndex, int size) {

    }

    @Override
    public void updateModel(final StoreElementGridInterface gridElement) {
        // The presenter is pointed at the new element and its loading stopped before the base
        // class takes the model and the header is rebuilt.
        _storeElementListPresenter.setCurrentStoreElement(gridElement);
        _storeElementListPresenter.stopLoading();

        super.updateModel(gridElement);
        _analyticsLabel = gridElement.getLabel();

        _gridView.init(_storeElement.getLabel(), _storeElement.hasSeeAllButton());
        // The header is hidden only when there is neither a label nor a see-all button.
        if (TextUtils.isEmpty(_storeElement.getLabel()) && !_storeElement.hasSeeAllButton()) {
            _gridView.getHeaderView().setVisibility(GONE);
        }

        // Auto-fill waits for the container so the row count can be rounded up. Otherwise exactly
        // getMinNumberOfElements items are loaded into the grid's dataset.
        if (_storeElement.isAutoFill()){
            _storeElementListPresenter.loadContainer(gridElement, this);
        } else{
            _storeElementListPresenter.loadItemList(gridElement, gridElement.getMinNumberOfElements(), _gridView.getBuilder().getDataset(), this);
        }

        buildItemListener(gridElement);

        _gridView.setOnSKCellViewClickListener(_onSKCellViewClickListener);
    }

    /**
     * On tap, the item name is tracked as parentTitle_title when a parent title exists, else just
     * the title. For example, "Sports" and "Issue 5" give "Sports_Issue 5". It is sent as a type 7
     * event with the retrieved label as reference.
     */
    public void buildItemListener(@NonNull final StoreElementGridInterface gridElement) {
        _onSKCellViewClickListener = new StoreKitCellView.OnSKCellViewClickListener<StoreKitCellViewDTO>() {
            @Override
            public void onClick(View v, final StoreKitCellViewDTO item) {
                getLabel(gridElement, new AnalyticsLabelService.ILabelRetriever() {
                    @Override
                    public void onLabelRetrieved(String value) {
                        ISKTracking controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                        StringBuilder builder = new StringBuilder();

                        if (!TextUtils.isEmpty(item.getParentTitle())) {
                            builder.append(item.getParentTitle()).append("_");
                        }
                        builder.append(item.getTitle());

                        controller.onTrackEvent(controller.createSEContainerEvent()
                                .setItemName(builder.toString())
                                .setReference(value)
                                .setElementRef(gridElement)
                                .setStoreModelRef(gridElement.getStoreModel())
                                .setType(7));
                    }
                });
            }
        };
    }

    @Override
    public void onStoreElementListLoaded(StoreElementInterface element, String generatedTitle, @NonNull List<StoreKitCellViewDTO> children, @NonNull com.ralvavan.dp.connection.error.ConnectionError error) {
        // getNbColumns also resets the recycler's side padding, so it runs before the span count
        // and model are updated. The error goes into the grid model rather than being checked
        // here.
        int nbColumns = getNbColumns();
        _gridView.updateSpanCount(nbColumns);
        _gridView.updateModel(new StoreKitGenericListHeaderModel(_storeElement.getId(), _storeElement.getLabel(), _storeElement.hasSeeAllButton(), children, error));
        _seLabel = !TextUtils.isEmpty(_storeElement.getLabel()) ? _storeElement.getLabel(): generatedTitle;

        // Runs after the model update so the no-content state it checks reflects the new children.
        updateBackgroundColor();
    }

    @Override
    public void onStoreElementContainerLoaded(StoreElementInterface container, Object key, float ratio, @NonNull com.ralvavan.dp.connection.error.ConnectionError error) {
        // On failure, the grid shows the error with no children and no item list is requested. On
        // success, the ratio is kept, the view is resized, and the rounded-up item count is
        // requested.
        if (!com.ralvavan.dp.connection.error.ConnectionError.isSuccess(error)) {
            _gridView.updateModel(new StoreKitGenericListHeaderModel(_storeElement.getId(), _storeElement.getLabel(), _storeElement.hasSeeAllButton(), null, error));
            updateBackgroundColor();
        } else {
            _ratio = ratio;
            updateStoreElementViewSize();
            int nbIssues = getNbIssuesToRequest(getNbColumns());
            _storeElementListPresenter.loadItemList(container, nbIssues, _gridView.getBuilder().getDataset(), this);
        }
    }

    // If StoreElement size is wrap_content then height and ratio are unknown
    // No height nor ratio can cause the view to display nothing
    // Here we are updating this view size if the height and ratio are known
    // For example, see onStoreElementContainerLoaded
    @Override
    public void updateStoreElementViewSize() {
        // Both conditions are needed: a fixed height already sizes the grid, and a zero ratio
        // gives no item width.
        if (_storeElement.getContent().getHeight() == 0 && _ratio > 0) {
            int nbColumns = getNbColumns();
            _gridView.updateSpanCount(nbColumns);
        }
    }


    @Override
    public void onClick(View v) {
        // Only the header is registered to this listener, so this handles header taps, and only
        // when a see-all button exists.
        if (_storeElement.hasSeeAllButton()) {
            trackOnSeeAllEvent(_storeElement);

            // The context must be an AppCompatActivity or the cast below throws; the fade
            // transition is set before startActivity.
            Intent intent = StoreKitApplication.getInstance().getIntentFactory().getSeeAllActivityIntent(getContext());
            intent.putExtra("EXTRA_ITEM_ID", _storeElement.getReference());
            intent.putExtra("EXTRA_ITEM_CLASS", getStoreElementClassType());
            ((AppCompatActivity) getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            getContext().startActivity(intent);
        }
    }

    /**
     * Sends a type 2 event, with no item name, for see-all taps.
     */
    public void trackOnSeeAllEvent(@NonNull final StoreElementGridInterface grid) {
        getLabel(grid, new AnalyticsLabelService.ILabelRetriever() {
            @Override
            public void onLabelRetrieved(String value) {
                ISKTracking controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                controller.onTrackEvent(controller.createSEContainerEvent()
                        .setReference(value)
                        .setElementRef(grid)
                        .setStoreModelRef(grid.getStoreModel())
                        .setType(2));
            }
        });
    }

    @Override
    public void updateBackgroundColor() {
        // Without a builder, or when the grid shows its no-content state, a fixed grey is used
        // instead of the base colour.
        if (_gridView.getBuilder() == null || _gridView.getBuilder().isNoContentVisible()) {
            this.setBackgroundColor(getResources().getColor(R.color.grey_fafafa));
        } else {
            super.updateBackgroundColor();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int headerHeight = _gridView.getMeasuredHeight();
        int height = getMeasuredHeight();

        // If this view measured 0 tall while the grid did not, it is measured again at an exact
        // height. That height is the grid height plus its top and bottom margins, for example 120
        // + 8 + 16 = 144. The grid's layout params must be FrameLayout.LayoutParams.
        if (height == 0 && headerHeight > 0) {
            int heightMode = View.MeasureSpec.EXACTLY;
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(headerHeight + ((FrameLayout.LayoutParams) _gridView.getLayoutParams()).bottomMargin + ((FrameLayout.LayoutParams) _gridView.getLayoutParams()).topMargin, heightMode);
            measure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
