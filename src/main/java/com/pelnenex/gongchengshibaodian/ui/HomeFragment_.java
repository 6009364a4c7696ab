/*
 * Subclass that injects HomeFragment's fields and binds its views, following the fragment
 * lifecycle. onCreate loads resources, prefs, clients, the memory cache and the group delegate,
 * then calls init(), all before the superclass onCreate runs. onCreateView inflates the home
 * layout unless the superclass supplies a view. onViewCreated binds every view field, wires four
 * click handlers and calls initUI(), and onDestroyView nulls the fields again. The three
 * build-model handlers re-post the superclass handlers onto the main thread, and builder() creates
 * this subclass so that injection happens.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenex.gongchengshibaodian.EBApp_;
import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.net.SingletonCCClient_;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient_;
import com.pelnenex.gongchengshibaodian.ui.model.AppMemoryCache;
import com.pelnenex.gongchengshibaodian.ui.model.CategoryData;
import com.pelnenex.gongchengshibaodian.ui.shared.ContextGroupDelegate;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;
import com.wang.avi.AVLoadingIndicatorView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class HomeFragment_
    extends HomeFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedInstances = new HashMap<>();
    private View rootView_;

    /**
     * Create the fragment through this builder; a plain HomeFragment would never run init_ or the
     * view binding.
     */
    public static HomeFragmentBuilder builder() {
        return new HomeFragmentBuilder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes registerOnViewChangedListener in init_ attach
        // to it; the previous notifier is restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // By onCreate the fragment is attached, so getActivity() inside init_ returns the host
        // activity.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass takes precedence; the fragment_home_2 layout is only the
        // fallback.
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView_ = inflater.inflate(R.layout.fragment_home_2, container, false);
        }
        // The root is kept in rootView_ so that internalFindViewById can search it once
        // onViewCreated fires.
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference so the destroyed hierarchy is not kept alive. internalFindViewById() then
        // returns null until a new view exists.
        rootView_ = null;
        _failedPanel = null;
        _loadingIndicator = null;
        _loadingPanel = null;
        _myLoadingIndicator = null;
        _myLoadingPanel = null;
        _allListView = null;
        _myListView = null;
        _tabMajor = null;
        _tabAll = null;
        _tabMajorLabel = null;
        _tabAllLabel = null;
        _bannerImgView = null;
        _emptyMajorPanel = null;
        _emptyMajorLabel = null;
        _myListPanel = null;
        _failedMajorPanel = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here, after the view exists, because internalFindViewById() looks views up in rootView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null instead of throwing when there is no view, so onViewChanged() leaves fields null and
        // skips listeners.
        return ((rootView_ == null)?((T) null):((T) rootView_.findViewById(id)));
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Panels and tabs are kept as plain View and need no cast. The typed widgets are cast and
        // fail with ClassCastException if the layout holds another type.
        _failedPanel = finder.internalFindViewById(R.id.failed_panel);
        _loadingIndicator = ((AVLoadingIndicatorView) finder.internalFindViewById(R.id.loading_indicator));
        _loadingPanel = finder.internalFindViewById(R.id.loading_panel);
        _myLoadingIndicator = ((AVLoadingIndicatorView) finder.internalFindViewById(R.id.my_loading_indicator));
        _myLoadingPanel = finder.internalFindViewById(R.id.my_loading_panel);
        _allListView = ((RecyclerView) finder.internalFindViewById(R.id.all_list_view));
        _myListView = ((RecyclerView) finder.internalFindViewById(R.id.my_list_view));
        _tabMajor = finder.internalFindViewById(R.id.tab_major);
        _tabAll = finder.internalFindViewById(R.id.tab_all);
        _tabMajorLabel = ((TextView) finder.internalFindViewById(R.id.tab_major_label));
        _tabAllLabel = ((TextView) finder.internalFindViewById(R.id.tab_all_label));
        _bannerImgView = ((ImageView) finder.internalFindViewById(R.id.banner_image));
        _emptyMajorPanel = finder.internalFindViewById(R.id.empty_major_panel);
        _emptyMajorLabel = ((TextView) finder.internalFindViewById(R.id.empty_major_label));
        _myListPanel = finder.internalFindViewById(R.id.my_list_panel);
        _failedMajorPanel = finder.internalFindViewById(R.id.failed_major_panel);
        View view_btnComplete = finder.internalFindViewById(R.id.btn_my_list_reload);
        View view_btnReload = finder.internalFindViewById(R.id.btn_reload);
        // btn_my_list_reload calls onReloadMyListClicked and btn_reload calls onReloadClicked; a
        // view missing from the layout gets no listener.
        if (view_btnComplete!= null) {
            view_btnComplete.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HomeFragment_.this.onReloadMyListClicked();
                }

            }
            );
        }
        if (view_btnReload!= null) {
            view_btnReload.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HomeFragment_.this.onReloadClicked();
                }

            }
            );
        }
        // The tab fields double as click targets, so the tabs respond only when the layout
        // contains them.
        if (_tabMajor!= null) {
            _tabMajor.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HomeFragment_.this.onTabMajorClicked();
                }

            }
            );
        }
        if (_tabAll!= null) {
            _tabAll.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HomeFragment_.this.onTabAllClicked();
                }

            }
            );
        }
        // Runs after all fields and listeners are set, and again each time a new view hierarchy is
        // created after onDestroyView.
        initUI();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = getActivity().getResources();
        _prefs = new AppPrefs(getActivity());
        this._msg_empty_major = resources_.getString(R.string.message_empty_major);
        this._msg_empty_major_not_sign_in = resources_.getString(R.string.message_empty_major_not_sign_in);
        this._lineDivider = ContextCompat.getDrawable(getActivity(), com.ralvavan.kiosk.R.drawable.line_divider);
        this._app = EBApp_.getInstance();
        this._helper = ResourceHelper.getInstance(getActivity());
        this._client = SingletonEBClient_.getInstance_(getActivity());
        this._ccClient = SingletonCCClient_.getInstance_(getActivity());
        this._mc = AppMemoryCache.getInstance(getActivity());
        this._groupDelegate = ContextGroupDelegate.create(getActivity(), this);
        // init() comes last so it sees every injected field; it runs once per fragment instance,
        // before any view exists.
        init();
    }

    /**
     * UiThreadExecutor posts the Runnable to the main looper, so callers on any thread can use
     * this handler. The superclass handler then runs later on the main thread, even when the
     * caller is already on it, and category is final so the Runnable can capture it.
     */
    @Override
    void handleBuildMyModelDone(final CategoryData category) {
        // The superclass handler does not run directly. It runs only when UiThreadExecutor.runTask invokes this
        // Runnable, which gets an empty string and a zero delay argument.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HomeFragment_.super.handleBuildMyModelDone(category);
            }

        }
        , 0L);
    }

    /**
     * Same re-posting for the error handler, which carries no data.
     */
    @Override
    void handleBuildMyModelError() {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HomeFragment_.super.handleBuildMyModelError();
            }

        }
        , 0L);
    }

    /**
     * Same re-posting for the retry handler.
     */
    @Override
    void handleBuildMyModelRetry() {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HomeFragment_.super.handleBuildMyModelRetry();
            }

        }
        , 0L);
    }

    public static class HomeFragmentBuilder
        extends org.androidannotations.api.builder.FragmentBuilder<HomeFragmentBuilder, HomeFragment>
    {


        /**
         * Passes the builder's accumulated arguments to a fresh HomeFragment_, which has not been
         * added yet, so setArguments is allowed.
         */
        public HomeFragment build() {
            HomeFragment_ fragment_ = new HomeFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
