/*
 * Loads subscription products, groups them into families of products that share an identical
 * title-ID list, and shows them in a list assembled by StoreKitListBuilder. There are two entry
 * paths. A title ID first fetches the user's products for that title, then that title's products.
 * A SKU list first fetches products by SKU, then merges in the user's subscriptions. Both paths
 * end in loadTitlesByIDs, which fetches title names and icons before getFamilyList and
 * updateDataset flatten the families into adapter rows. The progress layout is shown in update and
 * hidden again when loading finishes or fails. While attached, the view listens to the
 * subscription and restore presentations and reloads after a successful purchase or any restore.
 */
package com.ralvavan.storekit.view.detailview.subscription;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.controller.implement.SubscriptionControllerImpl;
import com.ralvavan.storekit.controller.interfaces.subscription.SubscriptionControllerInterface;
import com.ralvavan.storekit.controller.listener.subscription.SubscriptionsListener;
import com.ralvavan.storekit.controller.listener.subscription.TitlesSubscriptionListener;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.SubscriptionItemCellViewDTO;
import com.ralvavan.storekit.view.detailview.subscription.item.SubscriptionCoverListView;
import com.ralvavan.storekit.view.detailview.subscription.item.SubscriptionInfoView;
import com.ralvavan.storekit.view.detailview.subscription.item.SubscriptionItemView;
import com.ralvavan.storekit.view.detailview.subscription.item.SubscriptionLabelView;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionComparator;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionComparatorType;
import com.ralvavan.storekit.view.generic.NoContentDTO;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;
import com.ralvavan.storekit.view.generic.StoreKitListBuilderInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubscriptionNewListView extends FrameLayout implements StoreKitListBuilderInterface<StoreKitItem>,
        SubscriptionPresentationInterface.SubscriptionPresentationListener, RestorePresentationInterface.RestorePresentationListener {

    /**
     * These values are the StoreKitItem view types written by updateDataset and matched in
     * buildAdapter.
     */
    public static final int SUBSCRIPTION_TITLE_NAMES = 0;
    public static final int SUBSCRIPTION_TITLE_COVERS = 1;
    public static final int SUBSCRIPTION_ITEM = 2;
    public static final int SUBSCRIPTION_INFO_ITEM = 5;

    private StoreKitListBuilder<StoreKitItem> _builder;
    private List<String> _skuList;
    private String _titleID;

    private SubscriptionControllerInterface _subscriptionController;
    private RestorePresentationInterface _restorePresentation;
    private SubscriptionPresentationInterface _subscriptionPresentation;

    private View _progressLayout;

    /**
     * Copied into every item DTO; it stays empty unless setFromView is called before the data
     * arrives.
     */
    private String _fromView = "";

    /**
     * ORed with the global-licence flag of each priced product processed in getFamilyList.
     */
    private boolean _isGlobalLicence;

    /**
     * Sorts families in ascending order of title count, so families covering fewer titles come
     * first. For example, families with 3, 1 and 2 title IDs are ordered 1, 2, 3.
     */
    private Comparator<Family> _familyTitleIdsComparator = new Comparator<Family>() {
        @Override
        public int compare(@NonNull Family subscriptionListViewItem, @NonNull Family subscriptionListViewItem2) {
            return subscriptionListViewItem.getTitleIdList().size() - subscriptionListViewItem2.getTitleIdList().size();
        }
    };

    public SubscriptionNewListView(Context context) {
        this(context, null);
    }

    public SubscriptionNewListView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Every constructor ends in initialize. update dereferences _progressLayout, which only
     * inflateLayout assigns, so that must have run before updateModel is called.
     */
    public SubscriptionNewListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SubscriptionNewListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Returns the first family whose title-ID list equals the product's list, or null when none
     * matches.
     */
    private Family getFamilyForProduct(List<Family> families, Product product) {
        for (Family f : families) {
            if (f.isMember(product)) {
                return f;
            }
        }

        return null;
    }

    /**
     * Products without a SKU or with an empty price are skipped. Each remaining product joins the
     * family with an equal title-ID list, and a new family is created when none exists. Example:
     * A{t1}, B{t1,t2}, C{t1} become {t1}:[A,C] and {t1,t2}:[B], and {t1} is sorted first.
     */
    private List<Family> getFamilyList(List<Product> subscriptionSet, List<Title> titles) {

        List<Product> subscriptionList = subscriptionSet;

        List<Family> families = new ArrayList<>();

        if (subscriptionList != null && !subscriptionList.isEmpty()) {

            for (Product subscription : subscriptionList) {

                if (subscription.getSku() != null && !TextUtils.isEmpty(subscription.getSku().getPrice())) {

                    _isGlobalLicence |= subscription.isGlobalLicence();

                    Family family = getFamilyForProduct(families, subscription);
                    if (family == null) {
                        family = Family.from(subscription);
                        families.add(family);
                    }

                    if (family.isMember(subscription)) {
                        // Products equal to one already in the family are skipped, so when a list
                        // holds two equal copies only the first one counts, including its
                        // subscribed flag.
                        if (!family.getProductList().contains(subscription)) {
                            // If several products in a family are subscribed, the last one added
                            // becomes the current enabled product.
                            if (subscription.isSubscribed())
                                family.setCurrentEnabledProductId(subscription.getId());
                            family.getProductList().add(subscription);
                        }
                    }

                }
            }
        }

        for (Family family : families) {
            family.fillTitleNames(titles);
            // Title names and covers are filled from the fetched titles before each family's
            // products are ordered with SubscriptionComparator in INTERVAL mode.
            Collections.sort(family.getProductList(), new SubscriptionComparator(getContext(), SubscriptionComparatorType.INTERVAL));
        }

        Collections.sort(families, _familyTitleIdsComparator);

        return families;

    }

    /**
     * The presentations come from the application-wide factory, but the listeners are only
     * registered on attach.
     */
    private void initialize() {
        _builder = StoreKitListBuilder.buildUI(this);
        _subscriptionController = new SubscriptionControllerImpl(getContext());
        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
        _restorePresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getRestorePresentation();
    }

    /**
     * Products that appear both in productList and in the user's results are moved to the end.
     * They are replaced by the instances from results, because removeAll and retainAll match with
     * equals. For example, [P1,P2,P3] with results [P2,P9] gives [P1,P3,P2 from results]. P9 is
     * not added, because it was not in the SKU results.
     */
    private void loadAllUserSubscriptions(final List<Product> productList) {
        _subscriptionController.retrieveAllUserSubscriptions(new SubscriptionsListener() {

            @Override
            public void callback(String requestSource, List<Product> results) {

                List<Product> fullList = new ArrayList<>(productList);

                if (results != null && !results.isEmpty()) {

                    List<Product> commonSubscriptions = new ArrayList<>(results);
                    commonSubscriptions.retainAll(fullList);

                    if (!commonSubscriptions.isEmpty()) {
                        fullList.removeAll(commonSubscriptions);
                        fullList.addAll(commonSubscriptions);
                    }
                }

                // The set removes duplicate title IDs across products, and their order is not
                // kept.
                Set<String> titleIds = new HashSet<>();
                for (Product product : fullList) {
                    titleIds.addAll(product.getTitleIDs());
                }

                // When there are no products, the list goes straight to the no-content state
                // without requesting any titles.
                if (fullList.isEmpty()) {
                    updateDataset(new ArrayList<Family>());
                } else {
                    loadTitlesByIDs(new ArrayList<>(titleIds), fullList);
                }
            }

            @Override
            public void error(String errorText) {
                updateDataset(new ArrayList<Family>());
            }
        });
    }

    private void loadDataFromSkuList() {
        if (!_skuList.isEmpty())
            loadSubscriptionsFromSkuList(_skuList);
    }

    /**
     * The title's products come first and the user's products are appended. Since getFamilyList
     * keeps the first of any equal products, the copies from results take part in the grouping.
     */
    private void loadSubscriptionsByTitleID(String titleID, final List<Product> productList) {
        _subscriptionController.retrieveProductsFromTitleID(titleID, new SubscriptionsListener() {

            @Override
            public void callback(String requestSource, List<Product> results) {

                List<Product> fullList = new ArrayList<>(results);
                fullList.addAll(productList);

                Set<String> titleIds = new HashSet<>();
                for (Product product : fullList) {

                    titleIds.addAll(product.getTitleIDs());
                }

                loadTitlesByIDs(new ArrayList<>(titleIds), fullList);
            }

            @Override
            public void error(String errorText) {
                _progressLayout.setVisibility(GONE);
            }
        });
    }

    private void loadSubscriptionsFromSkuList(List<String> skuList) {
        _subscriptionController.retrieveSubscriptionsBySku(skuList, new SubscriptionsListener() {

            @Override
            public void callback(String requestSource, List<Product> results) {
                loadAllUserSubscriptions(results);
            }

            @Override
            public void error(String errorText) {
                updateDataset(new ArrayList<Family>());
            }
        });
    }

    /**
     * An empty ID list only hides the progress layout and leaves the list unchanged. Titles that
     * were not found are ignored, and fillTitleNames then skips their IDs.
     */
    private void loadTitlesByIDs(List<String> titleIDList, final List<Product> productList) {
        if (titleIDList.isEmpty()) {
            _progressLayout.setVisibility(GONE);
        } else {
            _subscriptionController.retrieveTitlesByIDs(new ArrayList<>(titleIDList), new TitlesSubscriptionListener() {
                @Override
                public void callback(List<Title> results, List<String> titleIdsNotFound) {
                    updateDataset(getFamilyList(productList, results));
                }

                @Override
                public void error(String errorText) {
                    _progressLayout.setVisibility(GONE);
                }
            });
        }
    }

    /**
     * The first request's requestSource is passed on as the title ID for the second request,
     * together with the user's products.
     */
    private void loadUserSubscriptionsByTitleID() {
        _subscriptionController.retrieveUserProductsFromTitleID(_titleID, new SubscriptionsListener() {

            @Override
            public void callback(String requestSource, List<Product> results) {
                loadSubscriptionsByTitleID(requestSource, results);
            }

            @Override
            public void error(String errorText) {
                {
                    _progressLayout.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Shows progress, then loads from the title ID if one is set, otherwise from a non-empty SKU
     * list. Otherwise it goes straight to the no-content state.
     */
    private void update() {
        _progressLayout.setVisibility(VISIBLE);

        if (!TextUtils.isEmpty(_titleID)) {
            loadDataFromTitle();
        } else if (_skuList != null && !_skuList.isEmpty()) {
            loadDataFromSkuList();
        } else {
            updateDataset(new ArrayList<Family>());
        }
    }

    /**
     * A non-empty list becomes one info row, then for each family a names row, a covers row and
     * one row per product. Example: one family with 3 products gives the rows info, names, covers,
     * item0 (darker), item1 and item2 (darker, last). When the family has a current enabled
     * product, that product is marked subscribed and every other product is disabled. An empty
     * list leaves the builder's items as they are. The no-content text is set in both cases.
     */
    private void updateDataset(@NonNull List<Family> list) {

        if (!list.isEmpty()) {

            final List<StoreKitItem> data = new ArrayList<>();
            data.add(new StoreKitItem(null, false, SUBSCRIPTION_INFO_ITEM));

            for (Family family : list) {
                data.add(new StoreKitItem(null, family.getTitleNames(), SUBSCRIPTION_TITLE_NAMES));
                data.add(new StoreKitItem(null, family.getTitleCoverList(), SUBSCRIPTION_TITLE_COVERS));

                for (int i = 0; i < family.getProductList().size(); i++) {
                    SubscriptionItemCellViewDTO dto = new SubscriptionItemCellViewDTO(family.getProductList().get(i));
                    dto.setFromView(_fromView);

                    if (family.getCurrentEnabledProductId() != null) {
                        if (!family.getProductList().get(i).getId().equals(family.getCurrentEnabledProductId())) {
                            dto.setEnabled(false);
                        } else {
                            dto.setSubscribed(true);
                        }
                    }

                    // Even indices are shaded darker, so the product rows alternate within each
                    // family, starting again at 0 in the next family.
                    if (i % 2 == 0) {
                        dto.setColorDarker(true);
                    }

                    if (i == family.getProductList().size() - 1) {
                        dto.setLastInFamily(true);
                    }

                    data.add(new StoreKitItem(null, dto, SUBSCRIPTION_ITEM));
                }

            }

            _builder.updateItems(data);
        }

        NoContentDTO dto = new NoContentDTO();
        dto.setNoContentErrorText(getResources().getString(R.string.no_subscription_available));
        _builder.updateNoContentView(dto);

        _progressLayout.setVisibility(GONE);
    }

    /**
     * The info, names and covers types get their own views. Every other type, including
     * SUBSCRIPTION_ITEM, gets the inflated subscription item view.
     */
    @Override
    public StoreKitGenericAdapter buildAdapter(List<StoreKitItem> itemList) {

        return new StoreKitGenericAdapter(itemList, new StoreKitGenericAdapter.GenericAdapterFactory() {

            @Override
            public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup parent, int viewType) {

                if (viewType == SUBSCRIPTION_INFO_ITEM) {
                    SubscriptionInfoView infoView = (SubscriptionInfoView) LayoutInflater.from(getContext()).inflate(R.layout.subscription_info_view, parent, false);

                    return new StoreKitGenericAdapter.GenericViewHolder<>(infoView);

                } else if (viewType == SUBSCRIPTION_TITLE_NAMES) {
                    SubscriptionLabelView labelView = (SubscriptionLabelView) LayoutInflater.from(getContext()).inflate(R.layout.subscription_label_view, parent, false);

                    return new StoreKitGenericAdapter.GenericViewHolder<>(labelView);

                } else if (viewType == SUBSCRIPTION_TITLE_COVERS) {
                    // The cover list is built in code rather than inflated, so it gets no layout
                    // params from the parent here.
                    SubscriptionCoverListView horizontalListView = new SubscriptionCoverListView(getContext());

                    return new StoreKitGenericAdapter.GenericViewHolder<>(horizontalListView);

                } else {
                    SubscriptionItemView subscriptionItemView = (SubscriptionItemView) LayoutInflater.from(getContext()).inflate(R.layout.subscription_item_view, parent, false);

                    return new StoreKitGenericAdapter.GenericViewHolder<>(subscriptionItemView);
                }
            }
        });
    }

    @Override
    public RecyclerView.LayoutManager buildLayoutManager() {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    public String getFromView() {
        return _fromView;
    }

    @Override
    public View inflateLayout() {
        // Attaches the list layout to this view and keeps the progress layout, which update and
        // the callbacks show and hide.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.subscription_list_view, this, true);

        _progressLayout = view.findViewById(R.id.progress_layout);

        return view;
    }

    /**
     * Unlike update, this does not show the progress layout itself.
     */
    public void loadDataFromTitle() {
        if (!TextUtils.isEmpty(_titleID)) {
            loadUserSubscriptionsByTitleID();
        }
    }

    /**
     * Registration is paired with the removal in onDetachedFromWindow, so the presentations call
     * this view only while it is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _subscriptionPresentation.addListener(this);
        _restorePresentation.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        _subscriptionPresentation.removeListener(this);
        _restorePresentation.removeListener(this);
    }

    @Override
    public void onPurchasesRestored(ConnectionError error) {
        update();
    }

    @Override
    public void onSubscribe(@Nullable Product subscription, @Nullable String sku, @NonNull PurchaseCallbackType purchaseCallbackType) {
        if (PurchaseCallbackType.SUCCESS.equals(purchaseCallbackType)) {
            update();
        } else {
            _progressLayout.setVisibility(GONE);
        }
    }

    public void setFromView(String fromView) {
        _fromView = fromView;
    }

    /**
     * _skuList is left untouched, but a non-empty title ID always wins in update.
     */
    public void updateModel(String titleID) {
        _titleID = titleID;
        update();
    }

    /**
     * _titleID is left untouched, so if a non-empty title ID was set earlier, update still takes
     * the title path.
     */
    public void updateModel(List<String> skuList) {
        _skuList = skuList;
        update();
    }

    /**
     * Groups products whose title-ID lists are equal. The names and covers lists are filled
     * together, so matching indices refer to the same title.
     */
    private static final class Family {

        private List<Product> _productList;
        private List<String> _titleIdList;
        private List<String> _titleNames;
        private List<String> _titleCoverList;

        private String _currentEnabledProductId;

        public Family(List<String> titleIdList) {
            _productList = new ArrayList<>();
            _titleIdList = titleIdList;
            _titleNames = new ArrayList<>();
            _titleCoverList = new ArrayList<>();
        }

        public static Family from(Product subscription) {
            return new Family(subscription.getTitleIDs());
        }

        public boolean contains(Product subscription) {
            return _productList.contains(subscription);
        }

        /**
         * Both lists are cleared first, so repeated calls do not duplicate entries. Each ID takes
         * the first title with that ID, and IDs with no match are skipped. Both lists can then be
         * shorter than the ID list while still staying aligned with each other.
         */
        public void fillTitleNames(List<Title> titles) {

            _titleNames.clear();
            _titleCoverList.clear();

            for (String titleId : _titleIdList) {
                for (Title title : titles) {
                    if (titleId.equals(title.getId())) {
                        _titleNames.add(title.getName());
                        _titleCoverList.add(title.getIconId());
                        break;
                    }
                }
            }
        }

        public String getCurrentEnabledProductId() {
            return _currentEnabledProductId;
        }

        public List<Product> getProductList() {
            return _productList;
        }

        public List<String> getTitleCoverList() {
            return _titleCoverList;
        }

        public List<String> getTitleIdList() {
            return _titleIdList;
        }

        public List<String> getTitleNames() {
            return _titleNames;
        }

        /**
         * List.equals is order-sensitive, so [t1,t2] and [t2,t1] form separate families.
         */
        public boolean isMember(Product product) {
            return _titleIdList.equals(product.getTitleIDs());
        }

        public void setCurrentEnabledProductId(String productId) {
            _currentEnabledProductId = productId;
        }

        public void setProductList(List<Product> productList) {
            _productList = productList;
        }

        public void setTitleCoverList(List<String> titleCoverList) {
            _titleCoverList = titleCoverList;
        }

        public void setTitleIdList(List<String> titleIdList) {
            _titleIdList = titleIdList;
        }

        public void setTitleNames(List<String> titleNames) {
            _titleNames = titleNames;
        }
    }
}
