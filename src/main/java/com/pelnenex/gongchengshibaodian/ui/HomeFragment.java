/*
 * Shows two tabbed category lists: an "all" list built from the root categories of a store model,
 * and a "my" list built from the logged-in user's binding and owned-issue history.
 * onViewStateRestored waits for the app SDK to initialize, then initStates either shows category
 * ids cached in prefs and refreshes them in the background, or runs a full reload that drives the
 * loading and failed panels. The my list is built by buildMyModel on a worker thread, which blocks
 * on a ConditionVariable for each network fetch and hands the result to @UiThread handlers.
 * EventBus events for purchases, online state and code use trigger rebuilds, while the
 * _viewDestroyed, _myMajorLoading and _buildMyModelFailed fields coordinate callbacks with the
 * view and with setMyMajorListVisible.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.listeners.EmptyStoreModelListener;
import app.listeners.KioskCategoriesLogListener;

import adapter.CategoryAdapter;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.entity.StoreElement;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.bumptech.glide.request.target.CustomTarget;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.net.CCClient;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.ui.model.CategoryData;
import com.pelnenex.gongchengshibaodian.ui.model.EBCategory;
import com.pelnenex.gongchengshibaodian.ui.model.MemoryCache;
import com.pelnenex.gongchengshibaodian.ui.shared.DefaultGroupDelegate;
import com.pelnenex.gongchengshibaodian.ui.shared.GroupDelegate;
import com.pelnenex.gongchengshibaodian.ui.shared.GroupDelegateView;
import com.pelnenex.gongchengshibaodian.ui.shared.LinearLayoutManagerWrapper;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.pelnenex.gongchengshibaodian.utils.ImageLoader2;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dto.GetCategoriesResponse;
import dto.GetUpdatedIssueIdsResponse;
import dto.LoginResponse;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.IssuePurchasedEvent;
import events.OnlineStateChangedEvent;

import events.UseCodeEvent;

import com.bumptech.glide.request.transition.Transition;

@EFragment(R.layout.fragment_home_2)
public class HomeFragment extends Fragment implements GroupDelegateView{
	
	
	
	@ViewById(R.id.banner)
    ImageView _bannerImgView;
	@ViewById(R.id.tab_major_label)
    TextView _tabMajorLabel;
	@ViewById(R.id.tab_all_label)
    TextView _tabAllLabel;
    @ViewById(R.id.tab_major)
    View _tabMajor;
    @ViewById(R.id.tab_all)
    View _tabAll;
	@ViewById(R.id.my_list)
    RecyclerView _myListView;
	@ViewById(R.id.all_list)
    RecyclerView _allListView;
    /**
     * True when the "my" tab is shown; init and onOnlineStateChangedEvent reset it to the login
     * state, and the tab clicks change it.
     */
    private boolean _myMajorSelected = false;
    @Bean
    MemoryCache _mc;
    @Bean
    CCClient _ccClient;
	@ViewById(R.id.loading)
    AVLoadingIndicatorView _loadingIndicator;
	@ViewById(R.id.my_loading)
    AVLoadingIndicatorView _myLoadingIndicator;
    @ViewById(R.id.loading_panel)
    View _loadingPanel;
    @ViewById(R.id.failed_panel)
    View _failedPanel;
    @ViewById(R.id.failed_major_panel)
    View _failedMajorPanel;
    @ViewById(R.id.my_loading_panel)
    View _myLoadingPanel;
    @ViewById(R.id.my_list_panel)
    View _myListPanel;
    @ViewById(R.id.empty_major_panel)
    View _emptyMajorPanel;
    @ViewById(R.id.empty_major_text)
    TextView _emptyMajorLabel;
    @StringRes(R.string.msg_empty_major)
    String _msg_empty_major;
    @StringRes(R.string.msg_empty_major_not_sign_in)
    String _msg_empty_major_not_sign_in;
    @App
    EBApp _app;
    @Bean
    EBClient _client;
    @Bean
    Helper _helper;
    @Pref
    AppPrefs _prefs;
    @Bean(DefaultGroupDelegate.class)
    com.pelnenex.gongchengshibaodian.ui.shared.GroupDelegate _groupDelegate;
    /**
     * Set on the UI thread before a worker thread starts buildMyModel, and cleared by the done and
     * error handlers, so updateMyModel never starts a second build while one runs.
     */
    private boolean _myMajorLoading = false;
    /**
     * Set in onDestroyView and cleared in initUI; async callbacks check it because EventBus and
     * network callbacks can arrive while no view exists.
     */
    private boolean _viewDestroyed = false;
    /**
     * Added to the app in onViewStateRestored() while the SDK is not initialized, removed in
     * onDestroyView() so that it does not hold the fragment nor act on a destroyed view.
     */
    private EBApp.OnInitializedListener _onInitializedListener;

    /**
     * Kept across view re-creation, so onViewStateRestored can reattach adapters instead of
     * reloading when it already holds categories.
     */
    private CategoryData _allModel = new CategoryData();
    /**
     * Replaced by the model that buildMyModel produces; the adapter in _myAdapterByCat is bound to
     * one instance and must be rebuilt whenever this field changes.
     */
    private CategoryData _myModel = new CategoryData();
    /**
     * Each adapter wraps one CategoryData and the shared group delegate; a new adapter is created
     * whenever its model object is replaced.
     */
    private CategoryAdapter _myAdapterByCat, _allAdapter;
    @DrawableRes(com.ralvavan.kiosk.R.drawable.line_divider)
    Drawable _lineDivider;
    
    /**
     * Runs on a worker thread and merges binding entries with owned issues whose entries are not
     * already covered. It fetches any categories and issues missing from the local database,
     * builds a new CategoryData tree, and posts it to handleBuildMyModelDone, or calls
     * handleBuildMyModelError on a failed fetch.
     */
    private void buildMyModel(){
    	// Looper.prepare() throws if the thread already has a Looper, so this method must run on a
    	// fresh thread, as updateMyModel and handleBuildMyModelRetry both start one.
    	Looper.prepare();
        LoginResponse loginResponse = _mc.getLoginResponse();
        List<String> activeHistory = new ArrayList<>();
        // Entries are comma-separated tokens: a "c"-prefixed category id, an optional "c"-prefixed
        // subcategory id and an optional "i"-prefixed issue id, for example "c12,c34,i56".
        List<String> allHistory = loginResponse.binding;
        if(allHistory != null) {
            activeHistory.addAll(allHistory);
        }
        List<String> targetCategoryIds = new ArrayList<>();//再记录服务器上请求
        List<String> targetIssueIds = new ArrayList<>();//需要再记录服务器上请求
        final ConditionVariable condition = new ConditionVariable();
        List<String> purchaseHistory = loginResponse.ownedIssues;
        // An owned entry is dropped when it equals a binding entry or extends one, so a binding
        // that already covers its category does not list it twice.
        if(purchaseHistory != null && !purchaseHistory.isEmpty()){
            //排除已包含的期刊
            List<String> temp = new ArrayList<>(loginResponse.ownedIssues);
            // Iterating from the end means temp.remove(i) shifts only indices already visited.
            // Example: owned "c12,c34,i56" against binding "c12" matches startsWith("c12,") and is
            // removed.
            for(int i = temp.size()-1; i >= 0; i--){
                String toTest = temp.get(i);
                for(String issue : activeHistory){
                    if(toTest.equals(issue) || toTest.startsWith(issue+",")){
                        temp.remove(i);
                        break;
                    }
                }
            }
            //增加到最终合集
            activeHistory.addAll(temp);
        }

        KioskKitController kioskKitController = _app.getKioskKitController();
        // First pass. Collects the category and issue ids missing from the local database (or
        // categories stored with an empty name), with no duplicates, so they can be fetched
        // before the model is built.
        for(String k : activeHistory){
            String[] ss = k.split(",");
            if(ss[0].startsWith("c")){
                String key1 = ss[0].substring(1);
                Category cat = kioskKitController.getCategoryWithIdFromDatabase(key1);
                if((cat == null || TextUtils.isEmpty(cat.getName())) && targetCategoryIds.indexOf(key1) == -1){
                    targetCategoryIds.add(key1);
                }
            }
            if(ss.length > 1 && ss[1].startsWith("c")){
                String key2 = ss[1].substring(1);
                Category cat = kioskKitController.getCategoryWithIdFromDatabase(key2);
                if((cat == null || TextUtils.isEmpty(cat.getName())) &&  targetCategoryIds.indexOf(key2) == -1){
                    targetCategoryIds.add(key2);
                }
            }
            // Only the last token is checked for an issue, so an entry "c12" with one token adds
            // no issue id here.
            if(ss[ss.length-1].startsWith("i")) {
                String key3 = ss[ss.length - 1].substring(1);
                Issue issue = kioskKitController.getIssue(key3);
                if (issue == null && targetIssueIds.indexOf(key3) == -1) {
                    targetIssueIds.add(key3);
                }
            }
        }

        // The flag is a field so setMyMajorListVisible can show the failed panel; it is reset
        // before each run and set from request callbacks.
        _buildMyModelFailed = false;
        if(!targetCategoryIds.isEmpty()){
            // Closing before each request matters because the same ConditionVariable is reused;
            // after an earlier open(), block() would otherwise return at once.
            condition.close();
            kioskKitController.requestCategoriesByIDs(targetCategoryIds, new KioskCategoriesLogListener() {
                @Override
                public void onRequestCategoriesPersisted(List<Category> list, int i, ConnectionError connectionError) {
                    if(!ConnectionError.isSuccess(connectionError)) {
                        _buildMyModelFailed = true;
                    }
                    condition.open();
                }
            });
            // Waits until the listener opens the condition, so the category rows are in the
            // database before the second pass reads them.
            condition.block();
        }

        // Stops without a partial model; the error handler clears the loading flag and shows the
        // failed panel.
        if(_buildMyModelFailed){
            handleBuildMyModelError();
            return;
        }


        if(!targetIssueIds.isEmpty()) {
            int targetIssueIdsSize = targetIssueIds.size();
            // Requests go in slices of ten. For example, 23 ids become the sublists [0,10),
            // [10,20) and [20,23), each awaited before the next is sent.
            final int IssueIdsStep=10;
            for(int i=0;i<targetIssueIdsSize;i += IssueIdsStep){//避免因请求issue太多而缓慢
                List<String> curTargetIssueIds = targetIssueIds.subList(i,Math.min(i + IssueIdsStep,targetIssueIdsSize));
                condition.close();
                kioskKitController.requestIssuesById(curTargetIssueIds, null, (title, list, connectionError) -> {
                    if(!ConnectionError.isSuccess(connectionError)) {
                        _buildMyModelFailed = true;
                    }
                    condition.open();
                });
                // A failed slice only sets the flag, so later slices are still requested and the
                // error is handled once after the loop.
                condition.block();
            }
        }

        if(_buildMyModelFailed){
            handleBuildMyModelError();
            return;
        }


        //开始后续处理
        Map<String, EBCategory> map = new HashMap<>();
        // Collects the ids of entries that stop at a category or subcategory level, to be
        // requested together from _ccClient after the tree is built.
        List<String> indexMap = new ArrayList<>();
        // A fresh model is filled rather than _myModel, so the UI keeps showing the old tree until
        // handleBuildMyModelDone swaps it in.
        CategoryData newModel = new CategoryData();
        for(String k : activeHistory){
            String[] ss = k.split(",");
            // Skips entries that do not fit the c[,c[,i]] shape. For example, "c12,i56" has two
            // tokens whose second is not a category and is ignored, and so is "c1,c2,c3".
            if(ss.length > 3 || (ss.length == 3 && !ss[2].startsWith("i")) || (ss.length == 2 && !ss[1].startsWith("c"))) {
                continue;
            }
            String key1 = ss[0].substring(1);
            // One map holds both levels by id, so repeated entries reuse the same EBCategory and
            // attach their subcategories and issues to it, not to a duplicate.
            EBCategory cat = map.get(key1);
            if (cat == null) {
                Category skCategory = kioskKitController.getCategoryWithIdFromDatabase(key1);
                if(skCategory != null){
                    // A stored category with no name aborts this run and restarts buildMyModel on
                    // a new thread; _myMajorLoading stays true, so updateMyModel calls are ignored
                    // meanwhile.
                    if(TextUtils.isEmpty(skCategory.getName())){
                        handleBuildMyModelRetry();
                        return;
                    }
                    cat = new EBCategory(skCategory);
                    map.put(key1, cat);
                    newModel.categories.add(cat);
                    newModel.subCategories.add(cat);
                }
            }
            // When the top category is not in the database, cat stays null and the entry falls to
            // the outer else, adding key1 to indexMap.
            if(ss.length > 1 && cat != null){
                String key2 = ss[1].substring(1);
                EBCategory subCat = map.get(key2);
                if (subCat == null) {
                    Category skCategory = kioskKitController.getCategoryWithIdFromDatabase(key2);
                    if(skCategory != null){
                        if(TextUtils.isEmpty(skCategory.getName())){
                            handleBuildMyModelRetry();
                            return;
                        }
                        subCat = new EBCategory(skCategory);
                        map.put(key2, subCat);
                        cat.addSubCategory(subCat);
                        newModel.subCategories.add(subCat);
                        cat.setLeaf(true);
                    }
                }
                // The issue is attached only when the subcategory exists; the else branch covers
                // two-token entries and three-token entries whose subcategory was not found.
                if(ss.length > 2 && subCat != null) {
                    Issue issue = kioskKitController.getIssue(ss[2].substring(1));
                    if (issue != null) {
                        subCat.addIssue(issue);
                        subCat.setLeaf(true);
                        newModel.issues.add(issue);
                    }
                }else{
                    //二级分类
                    indexMap.add(key2);
                }
            }else{
                //一级分类
                indexMap.add(key1);
            }
        }
        // Waits for the getCategories response before posting the model; the response itself is
        // not read here.
        if(!indexMap.isEmpty()) {
            condition.close();
            _client.afterLoginCC(() -> {
                        _ccClient.getCategories(indexMap, new CallbackObserver<GetCategoriesResponse>() {
                            @Override
                            protected void onResult(GetCategoriesResponse getCategoriesResponse) {
                                condition.open();
                            }
                        });
                    });

            condition.block();
        }
        // Posted to the UI thread through the @UiThread handler, which swaps in newModel and
        // rebuilds the adapter.
        handleBuildMyModelDone(newModel);
    }
    /**
     * Must run after _myModel is assigned, because the adapter captures the model instance passed
     * here.
     */
    private void createMyListAdapter(){
        _myAdapterByCat = new CategoryAdapter(getContext(), _myModel, _groupDelegate);
    }
    /**
     * The result handler is empty, so this only issues the getCategories request through
     * afterLoginCC; nothing in this fragment changes when it returns.
     */
    private void fetchCategoryMetaInfo(List<String> categoryIdList) {
    	_client.afterLoginCC(() -> {
	            _ccClient.getCategories(categoryIdList, new CallbackObserver<GetCategoriesResponse>() {
	                @Override
	                public void onResult(GetCategoriesResponse getCategoriesResponse) {
	                	
	                }
	            });
        });
    }

    /**
     * Asks for issue ids updated since the stored timestamp and then loads those issues through
     * the kiosk controller. The timestamp moves forward only after a successful issue fetch, so a
     * failure makes the next call ask for the same window again.
     */
    private void fetchGlobalIssueDelta() {
    	_client.afterLoginCC(() -> {
    		long updateTime = _prefs.getLastCheckUpdatedIssueTime().get();
        	_ccClient.getUpdatedIssueIdsAfter(updateTime, new CallbackObserver<GetUpdatedIssueIdsResponse>() {
            @Override
            protected void onResult(GetUpdatedIssueIdsResponse result) {
                // A positive errCode is logged and ends the check without touching the timestamp.
                if(result.errCode > 0){
                    Log.e("EngineerBible", "error when get updated issue ids: " + result.errMsg);
                    return;
                }
                // An empty id list also leaves the timestamp unchanged, so the next check starts
                // from the same time.
                if(result.issueIds.isEmpty()){
                    return;
                }
                _app.getKioskKitController().requestIssuesById(result.issueIds, null, (title, list, connectionError) -> {
                    if(ConnectionError.isSuccess(connectionError)){
                        Log.d("EngineerBible", String.format("retrieved %d issues data successfully", list.size()));
                        // The current time is stored when the fetch completes rather than when the
                        // query was sent.
                        _prefs.getEditor().lastCheckUpdatedIssueTimePref().put(System.currentTimeMillis()).apply();
                    }else{
                        //下次再试
                    }
                });
            }
        });
    });
    }

    /**
     * When the app was initialized before and a view exists, the cached root category ids are
     * shown from the local database at once and then refreshed in the background. Otherwise, or
     * when the cached list is empty, the full reloadRootCategories path runs with loading and
     * failed panels.
     */
    private void initStates() {
        // appInited is written in reloadRootCategories together with the category list, so it
        // implies the list was stored once.
        if(_prefs.getAppInited().get()
                && (getView() != null )){
            //刷新
            List<String> categoryList = _helper.j2list(_prefs.getStoreModelCategoryList().get());
            if(!categoryList.isEmpty()) {
                KioskKitController kioskKitController = _app.getKioskKitController();
                for(String id : categoryList){
                    Category cat = kioskKitController.getCategoryWithIdFromDatabase(id);
                    if(cat != null){
                        _allModel.categories.add(new EBCategory(cat));
                    }
                }
                // Cached ids with no database row are skipped, and the loading panel is hidden
                // even if none of them were found.
                _loadingPanel.setVisibility(View.GONE);
                _allAdapter = new CategoryAdapter(getContext(), _allModel, _groupDelegate);
                _allListView.setAdapter(_allAdapter);
                fetchCategoryMetaInfo(categoryList);
                // The background refresh does not touch the panels; it only replaces the list when
                // the new store model yields categories.
                reloadRootCategoriesInBackground();
                return;
            }
        }

        //最初
        reloadRootCategories();
    }
    /**
     * Written by the worker thread in buildMyModel and read on the UI thread by
     * setMyMajorListVisible.
     */
    private boolean _buildMyModelFailed = false;
    
    /**
     * Clears the all model and shows the loading panel, then loads root categories and the store
     * model; the failed panel appears on a connection error, a null store model, or when no store
     * category resolves to a local row.
     */
    private void reloadRootCategories() {
        _failedPanel.setVisibility(View.GONE);
        _loadingPanel.setVisibility(View.VISIBLE);
        // Clearing first means a failed reload leaves the list empty, so a later
        // onViewStateRestored takes the reload path again.
        _allModel.categories.clear();
        _app.getCategoryManager().retrieveAllRootCategories(2, (list, i, connectionError) -> {
            // The retrieval can finish after onDestroyView, and touching panels then would act on
            // a view that is gone.
            if (_viewDestroyed) {
                return;
            }
            // Here any error type other than NoError counts as failure, unlike the store-model
            // callback below, which only checks for a null model.
            if (connectionError.getType() != ConnectionError.ConnectionErrorType.NoError) {
                _failedPanel.setVisibility(View.VISIBLE);
                _loadingPanel.setVisibility(View.GONE);
            } else {
                StoreKitApplication.getInstance().getStoreModelCoordinator().requestStoreModelWithKeyAndLocale("1", Locale.TRADITIONAL_CHINESE, new EmptyStoreModelListener() {
                    @Override
                    public void onStoreModelRetrieved(StoreModel storeModel, @NonNull ConnectionError connectionError) {
                        if (_viewDestroyed) {
                            return;
                        }
                        _loadingPanel.setVisibility(View.GONE);
                        if (storeModel == null) {
                            _failedPanel.setVisibility(View.VISIBLE);
                            return;
                        }
                        List<String> categoryList = new ArrayList<>();
                        KioskKitController kioskKitController = _app.getKioskKitController();
                        // Only CATEGORY elements whose category row exists locally are kept, and
                        // their references are stored in the same order as shown.
                        for (StoreElement element : storeModel.getStoreElements()) {
                            if(element.getType() == StoreElementType.CATEGORY){
                                Category category = kioskKitController.getCategoryWithIdFromDatabase(element.getReference());
                                if(category != null){
                                    _allModel.categories.add(new EBCategory(category));
                                    categoryList.add(element.getReference());
                                }
                            }
                        }
                        // With no resolved categories, nothing is cached and appInited is not set,
                        // so the next start reloads from scratch.
                        if(_allModel.categories.isEmpty()){
                            _failedPanel.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Both prefs are written in one editor and applied together, so initStates
                        // later finds appInited only alongside a category list.
                        _prefs.getEditor().storeModelCategoryListPref()
                                .put(_helper.list2j(categoryList))
                                .appInitedPref().put(true).apply();
                        _allAdapter = new CategoryAdapter(getContext(),_allModel, _groupDelegate);
                        _allListView.setAdapter(_allAdapter);
                        fetchCategoryMetaInfo(categoryList);
                        // Issue updates are checked only after the root categories load
                        // successfully.
                        fetchGlobalIssueDelta();
                    }
                });
            }
        });
    }

    /**
     * Refreshes the all list without showing loading or failed panels, reusing existing EBCategory
     * objects so their state survives the refresh.
     */
    private void reloadRootCategoriesInBackground() {
        _app.getCategoryManager().retrieveAllRootCategories(2, (list, i, connectionError) -> {
            if (connectionError.getType() != ConnectionError.ConnectionErrorType.NoError) {
                Log.e("EngineerBible", "failed to update store model: " + connectionError.getMessage());
            } else {
                StoreKitApplication.getInstance().getStoreModelCoordinator().requestStoreModelWithKeyAndLocale("1", Locale.TRADITIONAL_CHINESE, new EmptyStoreModelListener() {
                    @Override
                    public void onStoreModelRetrieved(StoreModel storeModel, @NonNull ConnectionError connectionError) {
                        if (storeModel == null) {
                            return;
                        }
                        // Indexes the current categories by id, so each one still present in the
                        // store model is taken out and reused.
                        Map<String, EBCategory> orginalcategoryMap = new HashMap<>();
                        for(EBCategory m:_allModel.categories) {
                        	orginalcategoryMap.put(m.getCategoryId(), m);
                        }
                        
                        List<String> categoryIDList = new ArrayList<>();
                        List<EBCategory> categoryList = new ArrayList<>();
                        KioskKitController kioskKitController = _app.getKioskKitController();
                        for (StoreElement element : storeModel.getStoreElements()) {
                            if(element.getType() == StoreElementType.CATEGORY){
                                Category category = kioskKitController.getCategoryWithIdFromDatabase(element.getReference());
                                if(category != null){
                                	// After the loop, the map holds only the categories that
                                	// vanished. Example: old A, B, C and new B, D reuse B, create
                                	// D, and leave A and C in the map.
                                	EBCategory ebc = orginalcategoryMap.remove(category.getId());
                                	if ( ebc == null ) {
                                		ebc = new EBCategory(category);
                                    }
                                    categoryList.add(ebc);
                                    categoryIDList.add(element.getReference());
                                }
                            }
                        }
                        // A selected category that vanished from the store model is cleared, so
                        // the model never keeps a selection outside its list.
                        if(_allModel.selectedCategory != null && orginalcategoryMap.containsKey(_allModel.selectedCategory.getCategory().getId())){
                        	_allModel.selectedCategory = null;
                        }
                        // An empty result keeps the old list and the cached ids unchanged.
                        if(categoryList.isEmpty()){
                            Log.d("EngineerBible", "store model updated, but root category count is zero!");
                            return;
                        }
                        // Only the id list is updated here; appInited is already true on this
                        // path.
                        _prefs.getStoreModelCategoryList().put(_helper.list2j(categoryIDList));
                        _allModel.clearCategories();
                        _allModel.categories.addAll(categoryList);
                        // The adapter is rebuilt even without a view; onViewStateRestored attaches
                        // it later when the list view has no adapter.
                        _allAdapter = new CategoryAdapter(getContext(), _allModel, _groupDelegate);
                        if(!_viewDestroyed){
                            _allListView.setAdapter(_allAdapter);
                        }
                        fetchGlobalIssueDelta();
                    }
                });
            }

        });
    }

    private void setMyListAdapter(){
        _myListView.setAdapter(_myAdapterByCat);
    }

    /**
     * Syncs both tabs' selected state and the panels with myMajor and the loading and failed
     * flags. INVISIBLE keeps the hidden list's layout, unlike GONE.
     */
    private void setMyMajorListVisible(boolean myMajor){
        _tabMajor.setSelected(myMajor);
        _tabMajorLabel.setSelected(myMajor);
        _tabAll.setSelected(!myMajor);
        _tabAllLabel.setSelected(!myMajor);
        _myListPanel.setVisibility(myMajor ? View.VISIBLE : View.INVISIBLE);
        _allListView.setVisibility(myMajor ? View.INVISIBLE : View.VISIBLE);
        _myLoadingPanel.setVisibility(_myMajorLoading ? View.VISIBLE : View.GONE);
        _failedMajorPanel.setVisibility(_buildMyModelFailed ? View.VISIBLE : View.GONE);
        _emptyMajorLabel.setText(_client.isLoggedIn() ?
                _msg_empty_major:
                _msg_empty_major_not_sign_in);
        // Relies on the loading panel's visibility just set above. The empty panel is hidden while
        // loading or failed; otherwise it shows unless the user is logged in and the my model has
        // categories, so a logged-out user sees it with the not-signed-in text.
        _emptyMajorPanel.setVisibility(
                _myLoadingPanel.getVisibility() == View.VISIBLE || _buildMyModelFailed ? View.GONE :
                        (_client.isLoggedIn() && !_myModel.categories.isEmpty() ? View.GONE :
                                View.VISIBLE)
        );
    }

    /**
     * Starts the my-list rebuild first, so a logged-out user's empty model is already posted
     * before the panels are refreshed.
     */
    private void updateBannerAndMyMajor() {
        updateMyModel();
        if(!_viewDestroyed){
            updateCodeBannerImage();
            setMyMajorListVisible(_myMajorSelected);
        }
    }
    /**
     * Loads the banner image named in the login response and shows it only once the image arrives.
     */
    private void updateCodeBannerImage() {
        // Hidden up front, so a missing login response, an empty path or a failed load leaves no
        // banner.
        _bannerImgView.setVisibility(View.GONE);
        LoginResponse loginResponse = _mc.getLoginResponse();
        if(loginResponse == null){
            return;
        }

        if(!TextUtils.isEmpty(loginResponse.bannerPath)){
            // Drops a single leading slash before appending to the base URL, so "/img/b.png"
            // becomes "img/b.png"; the change is written into the response object.
            if(loginResponse.bannerPath.startsWith("/")){
                loginResponse.bannerPath = loginResponse.bannerPath.substring(1);
            }
            ImageLoader2.loadImageWithTarget(
                    getContext(),
                    _client.getBaseUrl() + loginResponse.bannerPath,
                    new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            if(_bannerImgView != null) {
                                _bannerImgView.setImageDrawable(resource);
                                // Visibility is changed in a runOnUiThread block after the
                                // drawable is set.
                                getActivity().runOnUiThread(() -> {
                                    showBanner();
                                });

                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        private void showBanner(){

                            _bannerImgView.setVisibility(View.VISIBLE);
                        }
                    }
                    );
        }

    }

    /**
     * Rebuilds the my list in the background unless a build is already running or there is no
     * login response. A logged-out user gets an emptied model with no network work.
     */
    private void updateMyModel() {
        if(_myMajorLoading){
            return;
        }
        // The same model object is passed, so handleBuildMyModelDone keeps the existing adapter
        // and only refreshes the panels.
        if(!_client.isLoggedIn()){
            //还原为空白
            _myModel.clearCategories();
            handleBuildMyModelDone(_myModel);
            return;
        }
        // Without a login response there is nothing to build, and the loading flag stays unset.
        if(_mc.getLoginResponse() == null){
            return;
        }
        // Set before the thread starts, so a second call on the UI thread sees it at once and
        // returns.
        _myMajorLoading = true;
        new Thread(() -> {
                buildMyModel();
        }).start();
    }

    /**
     * Runs on the UI thread through the generated subclass and always clears the loading flag,
     * even when the view is gone.
     */
    @UiThread
    void handleBuildMyModelDone(CategoryData data){
        _myMajorLoading = false;
        // A new adapter is made only for a new model object; the logged-out path passes _myModel
        // itself and keeps the current adapter.
        if(_myModel != data){
            _myModel = data;
            createMyListAdapter();
        }
        // Without a view, the adapter waits for onViewStateRestored to attach it to the recreated
        // list.
        if(!_viewDestroyed){
            setMyListAdapter();
            setMyMajorListVisible(_myMajorSelected);
        }
    }

    /**
     * _buildMyModelFailed is already true here, so refreshing the panels shows the failed major
     * panel.
     */
    @UiThread
    void handleBuildMyModelError(){
        _myMajorLoading = false;
        if(!_viewDestroyed){
            setMyMajorListVisible(_myMajorSelected);
        }
    }


    /**
     * Though posted to the UI thread, the rebuild runs on a new thread, which gives buildMyModel
     * the fresh thread Looper.prepare() needs.
     */
    @UiThread
    void handleBuildMyModelRetry(){
        new Thread(() -> {
            buildMyModel();
        }).start();
    }

    @Override
    public void hideProgress() {
        _helper.hideProgress();
    }

    /**
     * Runs once after bean injection and before views exist: it picks the starting tab from login
     * state, creates both adapters and registers for EventBus.
     */
    @AfterInject
    void init() {
        _myMajorSelected = _client.isLoggedIn();
        _allAdapter = new CategoryAdapter(getContext(), _allModel, _groupDelegate);
        createMyListAdapter();
        _groupDelegate.setUIDelegate(this);
        // Registered for the fragment's whole life and unregistered in onDestroy, so events also
        // arrive between onDestroyView and a new view.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs for each new view and sets up layout managers and dividers; adapters are attached later
     * by onViewStateRestored or the load callbacks.
     */
    @SuppressLint("RestrictedApi")
    @AfterViews
    void initUI(){
        // Clears the flag set by onDestroyView, so callbacks update the new view again.
        _viewDestroyed = false;
        LinearLayoutManagerWrapper llManager1 = new LinearLayoutManagerWrapper(getContext(), LinearLayoutManager.VERTICAL, false);
        _allListView.setLayoutManager(llManager1);
        DividerItemDecoration dividerItemDecoration1 = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        dividerItemDecoration1.setDrawable(_lineDivider);
        _allListView.addItemDecoration(dividerItemDecoration1);

        LinearLayoutManagerWrapper llManager2= new LinearLayoutManagerWrapper(getContext(), LinearLayoutManager.VERTICAL, false);
        _myListView.setLayoutManager(llManager2);
        DividerItemDecoration dividerItemDecoration2 = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        dividerItemDecoration2.setDrawable(_lineDivider);
        _myListView.addItemDecoration(dividerItemDecoration2);

        setMyMajorListVisible(_myMajorSelected);
        updateCodeBannerImage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in init; onDestroyView does not unregister.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener added in onViewStateRestored, so initialization callbacks do not
        // act on a destroyed view.
        _app.removeOnInitializedListener(_onInitializedListener);
        _viewDestroyed = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssuePurchasedEvent(IssuePurchasedEvent event){
        updateMyModel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOnlineStateChangedEvent(OnlineStateChangedEvent event){
        // Login state decides the tab again, so logging in shows the my list and logging out shows
        // the all list.
        _myMajorSelected = _client.isLoggedIn();
        if(!_viewDestroyed){
            setMyMajorListVisible(_myMajorSelected);
        }
        updateBannerAndMyMajor();
    }

    @Click(R.id.reload)
    void onReloadClicked() {
        reloadRootCategories();
    }

    @Click(R.id.reload_my_list)
    void onReloadMyListClicked() {
        // Does nothing while a build is already running, because updateMyModel checks
        // _myMajorLoading.
        updateMyModel();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserBindingChangedEvent(UseCodeEvent event){
        updateBannerAndMyMajor();
    }



    @Click(R.id.tab_all)
    void onTabAllClicked() {
        // Clicks on the tab already selected are ignored.
        if(!_tabAll.isSelected()) {
            _myMajorSelected = false;
            setMyMajorListVisible(false);
        }
    }

    @Click(R.id.tab_major)
    void onTabMajorClicked() {
        if(!_tabMajor.isSelected()) {
            _myMajorSelected = true;
            setMyMajorListVisible(true);
        }
    }

    /**
     * Runs after initUI for each new view. An empty all model starts or waits for a load; a filled
     * one means the view was recreated, so only the adapters are reattached.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (_allModel.categories.isEmpty()) {
            _failedPanel.setVisibility(View.GONE);
            _loadingPanel.setVisibility(View.VISIBLE);
            // A connected SDK loads at once; an initialized but disconnected SDK shows the failed
            // panel without trying.
            if (_app.isSDKInitialized()) {
                if (_app.isSDKConnected()) {
                    initStates();
                } else {
                    _failedPanel.setVisibility(View.VISIBLE);
                    _loadingPanel.setVisibility(View.GONE);
                }
            } else {
                // Until the SDK reports back, the loading panel stays visible; failure swaps in
                // the failed panel and success runs initStates.
                _onInitializedListener = new EBApp.OnInitializedListener() {
                    @Override
                    public void onInitializationFailed2() {
                        _failedPanel.setVisibility(View.VISIBLE);
                        _loadingPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onInitialized2() {
                        initStates();
                    }
                };
                _app.addOnInitializedListener(_onInitializedListener);
            }
        } else {
            _failedPanel.setVisibility(View.GONE);
            _loadingPanel.setVisibility(View.GONE);
            // New RecyclerViews start without adapters, so the retained adapters are attached here
            // after a view is recreated.
            if (_allListView.getAdapter() == null) {
                _allListView.setAdapter(_allAdapter);
            }
            if (_myListView.getAdapter() == null) {
                setMyListAdapter();
            }
        }
    }

    @Override
    public void showErrorMessage(String s) {
        // The loading indicator serves as the anchor view for the message.
        _helper.showErrorMessage(_loadingIndicator, s);
    }

    /**
     * Opens IssueFragment in the main content panel with the issue id and the bound flag. The back
     * stack entry lets Back return here, which recreates this fragment's view and reattaches the
     * adapters.
     */
    public void showIssue(String id, boolean b) {
        IssueFragment_.IssueFragmentBuilder builder = new IssueFragment_.IssueFragmentBuilder();
        builder.arg("issue_id", id);
        builder.arg("bound", b);
        IssueFragment tFragment = builder.build();
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_panel, tFragment)
                .addToBackStack("issue")
                .commit();
    }

    @Override
    public void showIssuesFragment(CategoryData parent, EBCategory child) {
        MainActivity activity = (MainActivity) getActivity();
        // The parent link is cleared before the host activity shows the child; the host must be
        // MainActivity or the cast throws ClassCastException.
        parent.parentCategory = null;
        activity.showIssuesFragment(child);
    }
    @Override
    public void showProgress() {
        _helper.showProgress(getContext());
    }

    @Override
    public void showTitlesFragment(CategoryData parent, EBCategory child) {
        MainActivity activity = (MainActivity) getActivity();
        // Same steps as showIssuesFragment, but it opens the titles screen for the child category.
        parent.parentCategory = null;
        activity.showTitlesFragment(child);
    }
}
