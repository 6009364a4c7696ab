/*
 * Loads a store model by key and locale through a store-model controller and shows its store
 * elements in a vertical RecyclerView, with a sticky-header decoration and per-item parallax
 * animation on scroll. The factory methods put the key, the title flag and an optional language
 * code into the arguments. onCreate reads them, onCreateView builds the list, and onResume
 * registers listeners and calls update(), which starts the load. displayStoreModel or
 * displayOnError then switch between the list and the no-content view, hide the progress bar and
 * refresh the title and the menu. When the language-selection flag is on, the model's locales fill
 * an action-bar language picker. Subscription and restore callbacks re-bind the visible rows, and
 * the fragment state round-trips through onSaveInstanceState and initFromInstanceState.
 */
package com.ralvavan.storekit.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;
import com.ralvavan.framework.utils.graphics.drawable.DrawableUtils;
import com.ralvavan.framework.utils.square.BusProvider;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.storemodel.StoreModelLocaleArrayAdapter;
import com.ralvavan.storekit.controller.interfaces.StoreModelControllerInterface;
import com.ralvavan.storekit.controller.interfaces.parallax.StoreKitItemParallaxed;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.AbsStoreElementView;
import com.ralvavan.storekit.view.StoreElementAdapter;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.NoContentDTO;
import com.ralvavan.storekit.view.itemdecoration.sticky.StickyHeaderContainer;
import com.ralvavan.storekit.view.itemdecoration.sticky.StickyHeaderDecoration;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewVertical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Used to display a {@link StoreModel}
 * <p>
 * Parameters of the fragment : instance of a {@link StoreModel} (String parameter : storeModelKey)
 * <p/>
 */
public class StoreModelFragment extends Fragment implements SubscriptionPresentationInterface.SubscriptionPresentationListener, SubscriptionPresentationInterface.SubscriptionConsumer, RestorePresentationInterface.RestorePresentationListener, RestorePresentationInterface.RestoreConsumer, UpdateCallback {

    /**
     * Public argument keys: the key of the store model to load, and an optional language code that
     * update() applies as the locale before every load.
     */
    public static final String ARG_STOREMODEL_KEY = "ARG_STOREMODEL_KEY";
    public static final String ARG_STORE_MODEL_LANG = "argStoreModelLang";

    /**
     * Keys used in the arguments and the saved state. ARG_STOREMODEL_LOCALE holds only the
     * language code of _currentLocale, so any country part is dropped on restore.
     */
    private static final String ARG_STOREMODEL_LOCALE = "ARG_STOREMODEL_LOCALE";
    private static final String ARG_STOREMODEL_CHANGE_TITLE = "ARG_STOREMODEL_CHANGE_TITLE";
    private static final String ARG_LAYOUT_MANAGER = "ARG_LAYOUT_MANAGER";
    private static final String ARG_STOREMODEL_NAME = "ARG_STOREMODEL_NAME";
    private static final String ARG_STOREMODEL_HAS_LANGUAGE_SWITCH = "ARG_STOREMODEL_HAS_LANGUAGE_SWITCH";
    private static final String ARG_STOREMODEL_AVAILABLE_LOCALE_LIST = "ARG_STOREMODEL_AVAILABLE_LOCALE_LIST";

    /**
     * Context of the inflated layout, set in onCreateView. The menu callbacks read resources
     * through it and cast it to AppCompatActivity to reach the action bar, so they rely on
     * onCreateView having run first.
     */
    private Context _context;
    /**
     * Controller taken from the factory in onCreateView. Both update() and the language picker
     * load models through it.
     */
    protected StoreModelControllerInterface _controller;
    protected String _storeModelKey;
    /**
     * Last non-null model handed to displayStoreModel. trackLanguageSwitchEvent attaches it to the
     * tracking event.
     */
    protected StoreModel _storeModel;
    /**
     * When true, the action-bar title follows the model's display name, or shows the error title
     * when the no-content view is displayed. It defaults to true and is overwritten by the
     * arguments, the XML attribute or the saved state.
     */
    protected boolean _autoChangeActionBarTitleEnable = true;
    /**
     * The adapter and the layout manager are created only when null, so they outlive the view. A
     * recreated view therefore shows the previous rows at once, and onCreateView skips the
     * progress bar when the adapter already has items.
     */
    protected StoreElementAdapter _storeElementAdapter;
    protected RecyclerViewVertical _storeElementRecyclerView;
    protected LinearLayoutManager _layoutManager;
    protected ViewGroup _containerView;
    /**
     * Language code of the last model loaded from the language picker. A switch is tracked only
     * when a newly loaded code differs from it. It starts null, so the first model loaded from the
     * picker counts as a change when its code is non-null.
     */
    private String _analyticsStoreModelLanguage;
    /**
     * Language code from ARG_STORE_MODEL_LANG. When it is non-empty, every update() resets
     * _currentLocale to it, including the update() that runs in each onResume.
     */
    protected String _localeFromDeepLink;
    /**
     * Invalidates the sticky headers whenever the adapter reports a data change. It is registered
     * in onCreateView and unregistered in onDestroyView, because the adapter outlives the view and
     * the decoration it refers to.
     */
    private RecyclerView.AdapterDataObserver _stickyHeaderObserver;

    /**
     * Data for no content
     */
    protected BaseListNoContentItemView _listNoContentItemView;

    /**
     * name of the model
     */
    protected String _storeModelName;

    /**
     * Optional listener told the key and display name after each successful load, or the key, a
     * null name and the error after a failed load that leaves the list empty.
     */
    private StoreModelNameListener _storeModelNameListener;

    /**
     * boolean to know if there are available localisations for this storeModel
     */
    protected boolean _hasLocalisationsSwitch;

    /**
     * Available languages for this store model
     */
    protected List<Locale> _availableLanguageList = new ArrayList<Locale>();

    /**
     * Stores current selected language
     */
    protected Locale _currentLocale = Locale.getDefault();

    /**
     * Both presentations are taken from the factory in onCreate. This fragment is registered as
     * their listener only between onResume and onPause.
     */
    protected SubscriptionPresentationInterface _subscriptionPresentation;

    protected RestorePresentationInterface _restorePresentation;

    /**
     * Can be set at any time; it takes effect from the next completed load.
     */
    public void setStoreModelNameListener(StoreModelNameListener storeModelNameListener) {
        _storeModelNameListener = storeModelNameListener;
    }

    /**
     * Factory method for this fragment with a StoreModelFragment.
     *
     * @param storeModelKey Parameter 1.
     * @return A new instance of fragment StoreModelFragment.
     */
    public static StoreModelFragment newInstance(String storeModelKey) {
        // Delegates with automatic title change enabled.
        return newInstance(storeModelKey, true);
    }

    /**
     * Factory method for this fragment with a StoreModelFragment.
     *
     * @param storeModelKey Parameter 1.
     * @param locale        the locale to load
     * @return A new instance of fragment StoreModelFragment.
     */
    public static StoreModelFragment newInstance(String storeModelKey, String locale) {
        // Same as the key-only factory, plus a language code that update() applies as the locale.
        StoreModelFragment frag = new StoreModelFragment();
        Bundle args = createBundleInstance(storeModelKey, locale);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Factory method for this fragment with a StoreModelFragment.
     *
     * @param storeModelKey             (Parameter 1 : the key of the StoreModel to load)
     * @param enableChangeTitleAutomaticaly (Parameter 2 : enable change of activity title when the storemodel is loaded)
     * @return A new instance of fragment StoreModelFragment.
     */
    public static StoreModelFragment newInstance(String storeModelKey, boolean enableChangeTitleAutomaticaly) {
        StoreModelFragment frag = new StoreModelFragment();
        Bundle args = createBundleInstance(storeModelKey, enableChangeTitleAutomaticaly);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Always enables the title change, then stores the language code under the public
     * ARG_STORE_MODEL_LANG key.
     */
    protected static Bundle createBundleInstance(String storeModelKey, String locale) {
        Bundle args = createBundleInstance(storeModelKey, true);
        args.putString(ARG_STORE_MODEL_LANG, locale);
        return args;
    }

    /**
     * Base bundle used by every factory: the model key and the title flag.
     */
    protected static Bundle createBundleInstance(String storeModelKey, boolean enableChangeTitleAutomaticaly) {
        Bundle args = new Bundle();
        args.putString(ARG_STOREMODEL_KEY, storeModelKey);
        args.putBoolean(ARG_STOREMODEL_CHANGE_TITLE, enableChangeTitleAutomaticaly);
        return args;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The presentations are fetched here because onResume uses them right away. When the
        // fragment is inflated from XML, it has no arguments, and the key comes from onInflate
        // instead.
        super.onCreate(savedInstanceState);

        _subscriptionPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getSubscriptionPresentation();
        _restorePresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getRestorePresentation();

        if (getArguments() != null) {
            _storeModelKey = getArguments().getString(ARG_STOREMODEL_KEY);
            // If a bundle holds the key but not ARG_STOREMODEL_CHANGE_TITLE, getBoolean returns
            // false, which turns off the default title change.
            _autoChangeActionBarTitleEnable = getArguments().getBoolean(ARG_STOREMODEL_CHANGE_TITLE);
            _localeFromDeepLink = getArguments().getString(ARG_STORE_MODEL_LANG);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The language item is added only when the resource flag is on and the loaded model
        // reports a localisation switch. The findItem check keeps a rebuilt menu from getting a
        // second copy of the item after invalidateMenu.
        if (_context.getResources().getBoolean(R.bool.afsmt_storemodel_language_selection_enable) && _hasLocalisationsSwitch) {
            if (menu.findItem(R.id.actionbar_language_menu_item_id) == null) {
                Drawable dr = _context.getResources().getDrawable(R.drawable.ic_language_white_24dp, _context.getTheme());
                if (dr != null) {
                    // With the palette enabled, the icon keeps its own colours. Otherwise it is
                    // tinted with the theme's primary opposite colour.
                    boolean enablePalette = _context.getResources().getBoolean(R.bool.app_is_palette_enable);
                    menu.add(Menu.NONE, R.id.actionbar_language_menu_item_id, Menu.CATEGORY_CONTAINER, R.string.afdpkw_clipping_menu_longclick_create_directory)
                            .setIcon(enablePalette ? dr : DrawableUtils.changeTint(dr, StoreKitApplication.getInstance().getKioskTheme().getPrimaryOppositeColor()))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreModelController();
        _containerView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_storemodel, container, false);

        // Needed so the system calls this fragment's options-menu callbacks.
        setHasOptionsMenu(true);

        _context = _containerView.getContext();

        _listNoContentItemView = (BaseListNoContentItemView) _containerView.findViewById(R.id.store_element_no_content_view);

        // The saved scroll position is applied only to a newly created manager. A retained manager
        // already holds its position, which is also why onSaveInstanceState skips it for retained
        // instances.
        if (_layoutManager == null) {
            _layoutManager = new LinearLayoutManager(getActivity());
            _layoutManager.setRecycleChildrenOnDetach(true);
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(ARG_LAYOUT_MANAGER)) {
                    _layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(ARG_LAYOUT_MANAGER));
                }
            }
        }

        if (_storeElementAdapter == null) {
            _storeElementAdapter = new StoreElementAdapter(getActivity());
        }

        RecyclerViewVertical recyclerView = (RecyclerViewVertical) _containerView.findViewById(R.id.store_element_recycler_view);
        recyclerView.setLayoutManager(_layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(_storeElementAdapter);
        _storeElementRecyclerView = recyclerView;

        // Draws section headers into the sticky container view. Index 0 puts it first among the
        // recycler's decorations.
        final StickyHeaderDecoration stickyHeaderDecoration = new StickyHeaderDecoration(_storeElementAdapter);
        stickyHeaderDecoration.setOnHeaderViewDisplayer((StickyHeaderContainer) _containerView.findViewById(R.id.store_element_header_sticky));
        _storeElementRecyclerView.addItemDecoration(stickyHeaderDecoration, 0);

        _stickyHeaderObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                stickyHeaderDecoration.invalidateHeaders();
            }
        };
        _storeElementAdapter.registerAdapterDataObserver(_stickyHeaderObserver);

        // Restores the name, the language list, the locale and the flags before the title is set
        // below. onViewStateRestored calls it again with the same bundle.
        initFromInstanceState(savedInstanceState);

        if (_autoChangeActionBarTitleEnable && _storeModelName != null && ((AppCompatActivity) _context).getSupportActionBar() != null) {
            ((AppCompatActivity) _context).getSupportActionBar().setTitle(_storeModelName);
        }

        _storeElementRecyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
            }
        });

        // The progress bar shows only while the adapter is empty; a reused adapter with rows shows
        // the list directly.
        if (_storeElementAdapter.getItemCount() == 0) {
            StoreKitViewUtil.setProgressBar(_containerView, true);
        } else {
            StoreKitViewUtil.setProgressBar(_containerView, false);
        }

        // On every scroll step, the sticky header is laid out again and the visible parallax items
        // get the scroll delta.
        _storeElementRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                stickyHeaderDecoration.onLayoutHeaders(recyclerView, null);
                StoreModelFragment.this.animateStoreElementsInRecyclerView(recyclerView, dx, dy);
            }
        });

        return _containerView;
    }

    @Override
    public void onDestroyView() {
        // The observer is unregistered so the long-lived adapter stops holding this view's
        // decoration.
        super.onDestroyView();
        if (_stickyHeaderObserver != null) {
            _storeElementAdapter.unregisterAdapterDataObserver(_stickyHeaderObserver);
            _stickyHeaderObserver = null;
        }
        if (_storeElementRecyclerView != null) {
            int firstVisibleItem = _layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = _layoutManager.findLastVisibleItemPosition();

            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                AbsStoreElementView child = (AbsStoreElementView) _layoutManager.findViewByPosition(i);
            }

            // Detaching the layout manager and the adapter frees the retained instances, so the
            // next onCreateView can attach them to a new RecyclerView.
            _storeElementRecyclerView.setLayoutManager(null);
            _storeElementRecyclerView.setAdapter(null);
            _storeElementRecyclerView = null;
        }
    }

    /**
     * Store model key parameter set by XML
     */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        // Reads the required storeModelKey attribute and the enableChangeTitleAutomaticaly
        // attribute, which defaults to true. An empty key throws IllegalArgumentException, which
        // the catch below prints, so _storeModelKey keeps its previous value. The finally block
        // recycles the TypedArray whether or not reading succeeded.
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.StoreModelFragment);
            CharSequence storeModelKeyFromAttr = a.getText(R.styleable.StoreModelFragment_storeModelKey);
            if (TextUtils.isEmpty(storeModelKeyFromAttr)) {
                throw new IllegalArgumentException("missing storeModelKey attribute");
            }
            _storeModelKey = storeModelKeyFromAttr.toString();
            _autoChangeActionBarTitleEnable = a.getBoolean(R.styleable.StoreModelFragment_enableChangeTitleAutomaticaly, true);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added here and removed in onPause, so callbacks reach the fragment only
        // while it is resumed. The two beNotifiedFrom calls pass this fragment as a consumer,
        // identified by getUniqueConsumerID.
        _restorePresentation.addListener(this);
        _subscriptionPresentation.addListener(this);

        _restorePresentation.beNotifiedFromPreviousRestoration(this);
        _subscriptionPresentation.beNotifiedFromPreviousSubscription(this);
        // Reloads the model on every resume, which also re-applies any deep-link locale.
        update();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores everything initFromInstanceState reads back. The language list is stored as
        // language codes through getLocaleList.
        outState.putString(ARG_STOREMODEL_KEY, _storeModelKey);
        outState.putString(ARG_STOREMODEL_LOCALE, _currentLocale.getLanguage());
        outState.putBoolean(ARG_STOREMODEL_CHANGE_TITLE, _autoChangeActionBarTitleEnable);
        outState.putBoolean(ARG_STOREMODEL_HAS_LANGUAGE_SWITCH, _hasLocalisationsSwitch);
        outState.putStringArrayList(ARG_STOREMODEL_AVAILABLE_LOCALE_LIST, getLocaleList());
        outState.putString(ARG_STOREMODEL_NAME, _storeModelName);
        if (!getRetainInstance()) {
            outState.putParcelable(ARG_LAYOUT_MANAGER, _layoutManager.onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        initFromInstanceState(savedInstanceState);
    }

    /**
     * A saved key is used only when no key is set yet, so the arguments and the XML attribute take
     * precedence. The name is overwritten even when the saved value is null.
     */
    public void initFromInstanceState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_STOREMODEL_KEY) && TextUtils.isEmpty(_storeModelKey)) {
                _storeModelKey = savedInstanceState.getString(ARG_STOREMODEL_KEY);
            }
            _hasLocalisationsSwitch = savedInstanceState.getBoolean(ARG_STOREMODEL_HAS_LANGUAGE_SWITCH);
            _storeModelName = savedInstanceState.getString(ARG_STOREMODEL_NAME, null);
            // Only the language code is saved, so "fr" becomes Locale("fr", ""). An empty or
            // missing code leaves the current locale unchanged.
            String savedLocale = savedInstanceState.getString(ARG_STOREMODEL_LOCALE, null);
            if (!TextUtils.isEmpty(savedLocale)) {
                _currentLocale = new Locale(savedLocale, "");
            }
            // Rebuilds _availableLanguageList from the saved codes, sorted by display name.
            parseLocaleList(savedInstanceState.getStringArrayList(ARG_STOREMODEL_AVAILABLE_LOCALE_LIST));
            if (savedInstanceState.containsKey(ARG_STOREMODEL_CHANGE_TITLE)) {
                _autoChangeActionBarTitleEnable = savedInstanceState.getBoolean(ARG_STOREMODEL_CHANGE_TITLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume, so the presentations and the bus stop calling this fragment while it
        // is paused.
        _restorePresentation.removeListener(this);
        _subscriptionPresentation.removeListener(this);
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The popup is anchored to the menu item's view, found in the activity. The click is
        // consumed even when there are no languages, in which case nothing opens.
        if (item.getItemId() == R.id.actionbar_language_menu_item_id) {
            if (_availableLanguageList != null && !_availableLanguageList.isEmpty()) {
                showLanguageListPopupWindow(((AppCompatActivity) _context).findViewById(R.id.actionbar_language_menu_item_id));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The item is shown only when there is a real choice. For example, [en] hides it, while
        // [en, fr] shows it.
        if (_context.getResources().getBoolean(R.bool.afsmt_storemodel_language_selection_enable) && _hasLocalisationsSwitch) {
            MenuItem languageMenu = menu.findItem(R.id.actionbar_language_menu_item_id);
            languageMenu.setVisible(_availableLanguageList != null && _availableLanguageList.size() > 1);
        }
    }

    /**
     * Displays the content of the StoreModel
     */
    protected void displayStoreModel(StoreModel storeModel, boolean cancelable, ConnectionError e) {
        // For a non-null model, this updates the listener, the switch flag, the rows, the name,
        // the locale and the title. For a null model, the no-content view appears only if the list
        // is empty and the error is NoConnection, NoSession or BadParameter. Otherwise the current
        // rows stay. The progress bar is always hidden and the menu refreshed.
        if (storeModel != null) {
            _storeModel = storeModel;

            if (_storeModelNameListener != null) {
                _storeModelNameListener.onStoreModelNameGot(_storeModelKey, storeModel.getDisplayName(), e);
            }

            _hasLocalisationsSwitch = storeModel.hasLocalisationsSwitch();
            List<StoreElementInterface> storeElements = storeModel.getStoreElementsInterface();

            // With no elements, the no-content view is shown, but the adapter still receives the
            // list just below.
            if (storeElements == null || storeElements.isEmpty()) {
                displayNoContentView(e);
            } else {
                hideNoContentView();
            }
            _storeElementAdapter.loadData(storeElements);
            _storeModelName = storeModel.getDisplayName();

            // Keeps only the model's language code. For example, "de" becomes Locale("de", ""),
            // which is what getSelectedPosition looks up.
            _currentLocale = new Locale(storeModel.getLocal(), "");

            ActionBar actionBar = ((AppCompatActivity) _context).getSupportActionBar();
            if (_autoChangeActionBarTitleEnable && actionBar != null) {
                actionBar.setTitle(_storeModelName);
            }
        } else if (_storeElementAdapter.getDataItemList().size() == 0 && e != null && (e.getType() == ConnectionError.ConnectionErrorType.NoConnectionError
                || e.getType() == ConnectionError.ConnectionErrorType.NoSessionError
                || e.getType() == ConnectionError.ConnectionErrorType.BadParameterError)) {
            displayNoContentView(e);
        }

        StoreKitViewUtil.setProgressBar(_containerView, false);
        invalidateMenu();
    }

    /**
     * Converts the available locales to language codes for the saved state. For example, [fr, de]
     * becomes ["fr", "de"].
     */
    private ArrayList<String> getLocaleList() {
        ArrayList<String> res = new ArrayList<>();
        for (Locale locale : _availableLanguageList) {
            res.add(locale.getLanguage());
        }
        return res;
    }

    /**
     * Replaces the list contents, then sorts by each locale's display language in the default
     * locale. For example, with an English default, ["fr", "de"] gives "French" and "German", so
     * the result is [de, fr].
     */
    private void parseLocaleList(ArrayList<String> storeModelLocale) {
        Log.v("parseLocaleList", "parseLocaleList" + storeModelLocale.size() + "   /   " + this);
        _availableLanguageList.clear();
        for (String localeStr : storeModelLocale) {
            _availableLanguageList.add(new Locale(localeStr, ""));
        }
        Collections.sort(_availableLanguageList, new Comparator<Locale>() {
            @Override
            public int compare(Locale lhs, Locale rhs) {
                String lhsLanguage = lhs.getDisplayLanguage();
                String rhsLanguage = rhs.getDisplayLanguage();
                return lhsLanguage.compareTo(rhsLanguage);
            }
        });
    }

    /**
     * @param view : parent view (actionbar) used to anchor the popup
     */
    public void showLanguageListPopupWindow(View view) {
        // Create the adapter
        StoreModelLocaleArrayAdapter adapter = new StoreModelLocaleArrayAdapter(_context);
        // Set the data source
        adapter.setData(_availableLanguageList);
        // Construct the ListPopupWindow
        final ListPopupWindow listPopupWindow = new ListPopupWindow(_context);

        // Bind the adapter and the listener to the Popup
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears any no-content view and shows the progress bar while the chosen language
                // loads.
                hideNoContentView();
                StoreKitViewUtil.setProgressBar(_containerView, true);

                // Loads the same key in the picked locale. The popup is dismissed right after the
                // request starts, without waiting for the result.
                _controller.loadStoreModel(_storeModelKey, _availableLanguageList.get(position), new StoreModelControllerInterface.StoreModelListener() {
                    @Override
                    public void onError(ConnectionError e) {
                        displayOnError(e);
                    }

                    @Override
                    public void storeModelLoaded(StoreModel storeModel, boolean cancelable, ConnectionError e) {
                        displayStoreModel(storeModel, cancelable, e);
                        if (storeModel != null) {
                            String currentAnalyticsStoreModelLanguage = storeModel.getLocal();
                            // Tracks only a real language change, compared with the last code
                            // loaded from the picker.
                            if (!currentAnalyticsStoreModelLanguage.equals(_analyticsStoreModelLanguage)) {
                                _analyticsStoreModelLanguage = currentAnalyticsStoreModelLanguage;
                                trackLanguageSwitchEvent();
                            }
                        }
                    }
                });
                listPopupWindow.dismiss();
            }
        });
        // Modal, so the popup takes input focus while it is open. The width is a fixed 150 dp,
        // converted to pixels.
        listPopupWindow.setModal(true);
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        listPopupWindow.setAnchorView(view);
        listPopupWindow.setWidth(Pixels.convertDipsToPixels(150));
        listPopupWindow.show();
        // Set after show(), because ListPopupWindow creates its list view only when shown. The
        // selection is the current locale's index, or -1 when it is not in the list.
        listPopupWindow.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listPopupWindow.setSelection(getSelectedPosition());
    }

    /**
     * Tracks the switch of the StoreModel's language by the user
     */
    public void trackLanguageSwitchEvent() {
        // The tracking controller comes from the factory at each call. The event carries a
        // reference to the last loaded model.
        ISKTracking iskTracking = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();

        iskTracking.onTrackEvent(iskTracking.createStoreModelEvent().setStoreModelRef(_storeModel).setType(9));
    }

    private void displayOnError(ConnectionError e) {
        // Acts only when no rows are shown, so an error during a reload keeps the old content. It
        // then resets the language data, shows the error view and hides the progress bar.
        if (_storeElementAdapter.getDataItemList().size() == 0) {
            if (_storeModelNameListener != null) {
                _storeModelNameListener.onStoreModelNameGot(_storeModelKey, null, e);
            }

            _hasLocalisationsSwitch = false;
            _availableLanguageList.clear();
            displayNoContentView(e);
            invalidateMenu();
            StoreKitViewUtil.setProgressBar(_containerView, false);
        }
    }

    /**
     * Hide no content view
     */
    private void hideNoContentView() {
        // Skipped once the fragment is detached. The recycler view may already be null after
        // onDestroyView, hence the check.
        if (!isDetached()) {
            if (_storeElementRecyclerView != null) {
                _storeElementRecyclerView.setVisibility(View.VISIBLE);
            }
            _listNoContentItemView.setVisibility(View.GONE);
        }
    }

    /**
     * Display a no content view with a specific error
     *
     * @param e the error
     */
    private void displayNoContentView(ConnectionError e) {
        // Chooses the message: a null or successful error shows the empty-store text. NoSession
        // shows the no-network text and attaches the error. Any other error attaches the error,
        // and BadParameter also shows the wrong-key text. The title then switches to the error
        // title.
        if (!isDetached() && !isRemoving()) {
            if (_storeElementRecyclerView != null) {
                _storeElementRecyclerView.setVisibility(View.INVISIBLE);
            }
            _listNoContentItemView.setVisibility(View.VISIBLE);

            NoContentDTO dto = new NoContentDTO();
            if (e == null || ConnectionError.isSuccess(e)) {
                dto.setNoContentErrorText(_context.getResources().getString(R.string.afsmt_empty_store_content));
            } else if (ConnectionError.ConnectionErrorType.NoSessionError == e.getType()) {
                dto.setNoContentErrorText(_context.getResources().getString(R.string.no_network__please_try_again));
                dto.setConnectionError(e);
            } else {
                dto.setConnectionError(e);
                if (ConnectionError.ConnectionErrorType.BadParameterError == e.getType()) {
                    dto.setNoContentErrorText(_context.getResources().getString(R.string.afsmt_wrong_store_model_id_from_deeplink));
                }
            }
            _listNoContentItemView.updateModel(dto);

            if (_autoChangeActionBarTitleEnable && ((AppCompatActivity) _context).getSupportActionBar() != null) {
                ((AppCompatActivity) _context).getSupportActionBar().setTitle(_context.getString(R.string.detail_activity_error_title));
            }
        }
    }

    /**
     * Uses Locale.equals, so the language and the (empty) country must both match. For example, a
     * current locale of fr in [de, fr] gives 1. The result is -1 when the locale is absent.
     */
    public int getSelectedPosition() {
        return (_availableLanguageList.indexOf(_currentLocale));
    }

    public void invalidateMenu() {
        // Requests a menu rebuild so that onCreateOptionsMenu and onPrepareOptionsMenu re-evaluate
        // the language item.
        if (((AppCompatActivity) _context).getSupportActionBar() != null) {
            ((AppCompatActivity) _context).getSupportActionBar().invalidateOptionsMenu();
        }
    }

    public String getStoreModelName() {
        return _storeModelName;
    }

    private void animateStoreElementsInRecyclerView(RecyclerView recyclerView, int dx, int dy) {
        // Walks the visible adapter positions. findViewByPosition can return null, and only views
        // implementing StoreKitItemParallaxed are animated, each with the recycler's height and
        // the scroll delta.
        int firstVisibleItem = _layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = _layoutManager.findLastVisibleItemPosition();

        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            View child = _layoutManager.findViewByPosition(i);
            if (child != null && child instanceof StoreKitItemParallaxed) {
                ((StoreKitItemParallaxed) child).animateItemInRecyclerView(recyclerView.getHeight(), dx, dy);
            }
        }
    }

    /**
     * Interface for communicating with parent view
     */
    public interface StoreModelNameListener {
        /**
         * Callback from child view
         *
         * @param storeModelKey the storeModelKey
         */
        void onStoreModelNameGot(@NonNull String storeModelKey, @Nullable String storeModelName, @Nullable ConnectionError ce);
    }

    @Override
    public void onSubscribe(@Nullable Product product, @Nullable String errorMessage, @NonNull PurchaseCallbackType type) {
        // Only a successful purchase refreshes the rows; errors and other callback types are
        // ignored.
        if (_storeElementAdapter != null && PurchaseCallbackType.SUCCESS.equals(type)) {
            forceRefreshItems();
        }
    }

    @Override
    public void onNotifySubscriptionOccurred() {
        if (_storeElementAdapter != null) {
            forceRefreshItems();
        }
    }

    @Override
    public String getUniqueConsumerID() {
        // Class simple name followed by the key. For example, the key "home" gives
        // "StoreModelFragmenthome".
        return getClass().getSimpleName().concat(_storeModelKey);
    }

    private void forceRefreshItems() {
        // Re-binds each currently attached child with its own model, so the rows redraw their
        // purchase state. Views cached off-screen are not touched, and every child is cast to
        // StoreElementViewHolder.
        for (int i = 0; i < _storeElementRecyclerView.getChildCount(); i++) {
            StoreElementAdapter.StoreElementViewHolder holder = (StoreElementAdapter.StoreElementViewHolder) _storeElementRecyclerView.getChildViewHolder(_storeElementRecyclerView.getChildAt(i));
            holder.getStoreElementView().updateModel(holder.getStoreElementView().getModel());
        }
    }

    @Override
    public void onNotifyRestoreOccurred() {
        // A restore refreshes the visible rows in the same way as a subscription.
        if (_storeElementAdapter != null) {
            forceRefreshItems();
        }
    }

    @Override
    public void onPurchasesRestored(ConnectionError error) {
        if (_storeElementAdapter != null) {
            forceRefreshItems();
        }
    }

    @Override
    public void update() {
        // A deep-link locale replaces any locale that was picked or restored, on every call.
        if (!TextUtils.isEmpty(_localeFromDeepLink)) {
            _currentLocale = new Locale(_localeFromDeepLink);
        }
        // The progress bar and the hidden no-content view apply only when there is nothing to show
        // yet. A refresh with rows present keeps the list and hides the progress bar.
        boolean showProgress = _storeElementAdapter.getItemCount() == 0;
        if (showProgress) {
            hideNoContentView();
        }
        StoreKitViewUtil.setProgressBar(_containerView, showProgress);
        // Load flow: errors go to displayOnError and results to displayStoreModel. After a
        // non-null model, when language selection is enabled, the model's locale list is fetched
        // by its key. Errors from that second call are ignored.
        _controller.loadStoreModel(_storeModelKey, _currentLocale, new StoreModelControllerInterface.StoreModelListener() {

            @Override
            public void onError(ConnectionError e) {
                displayOnError(e);
            }

            @Override
            public void storeModelLoaded(final StoreModel storeModel, boolean cancelable, ConnectionError moreInfo) {
                displayStoreModel(storeModel, cancelable, moreInfo);

                if (storeModel != null && _context.getResources().getBoolean(R.bool.afsmt_storemodel_language_selection_enable)) {
                    _controller.loadStoreModelList(storeModel.getKey(), new StoreModelControllerInterface.LocalizationListener() {

                        @Override
                        public void onError(ConnectionError e) {
                        }

                        @Override
                        public void storeModelListWithKeyLoaded(List<Locale> storeModelLocale, ConnectionError ce) {
                            // Takes the controller's list object itself and sorts it in place by
                            // display language, then refreshes the menu so the language item can
                            // show.
                            _availableLanguageList = storeModelLocale;
                            Collections.sort(_availableLanguageList, new Comparator<Locale>() {
                                @Override
                                public int compare(Locale lhs, Locale rhs) {
                                    String lhsLanguage = lhs.getDisplayLanguage();
                                    String rhsLanguage = rhs.getDisplayLanguage();
                                    return lhsLanguage.compareTo(rhsLanguage);
                                }
                            });
                            invalidateMenu();
                        }
                    });
                }
            }
        });


        // Runs right after the load request starts, re-binding the rows already on screen.
        forceRefreshItems();
    }

}
