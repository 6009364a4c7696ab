/*
 * Shows every issue of one title or one category in a grid, grouped into headed sections by
 * publication week, month or year, or by first letter. onCreate builds the views, then updateUI
 * reads the item ID and class from the intent and starts either the title retrieval or the
 * category retrieval. Their callbacks set the cover ratio, the sorter type from metadata and the
 * screen title, and pass the issue list to sortNewDataset. That method builds the cell items and
 * both adapters on a background thread and attaches them on the UI thread. The inner sorters read
 * issues by position from _dataset, so _dataset and the wrapped adapter must hold the same list,
 * and every sorter's order depends on the shared _orderAsc flag.
 */
package com.ralvavan.storekit.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SocialSharingData;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationInterface;
import com.ralvavan.framework.utils.adapters.CollapsableSortingAdapter;
import com.ralvavan.framework.utils.widgets.recycler.BaseItemAnimator;
import com.ralvavan.framework.utils.widgets.recycler.SectionableRecyclerView;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.broadcast.SKNetworkBroadcastReceiver;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.CellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.util.StoreKitParams;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.cellview.IssueCellView;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.NoContentDTO;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Extends the collapsable base activity with a grid whose content is a StoreKitGenericAdapter of
 * issue cells, wrapped in a CollapsableSortingAdapter that adds the section headers.
 */
public class SeeAllActivity extends StoreKitCollapsableActivity {

    /**
     * Sorter types.
     */
    public enum SorterType {
        /**
         * newSorterFromType turns each constant into a sorter; parseSorterTypeFromMetadatas maps
         * periodicity metadata onto WEEKLY, MONTHLY or YEARLY and otherwise falls back to
         * ALPHABETICALLY.
         */
        ALPHABETICALLY, WEEKLY, MONTHLY, YEARLY
    }

    /**
     * Must hold a non-empty ID; updateUI throws when it is missing or empty.
     */
    public static final String EXTRA_ITEM_ID = "EXTRA_ITEM_ID";
    /**
     * Holds a Class object that must equal Title.class or Category.class; any other class, or none
     * at all, makes updateUI throw.
     */
    public static final String EXTRA_ITEM_CLASS = "EXTRA_ITEM_CLASS";

    /**
     * Optional SorterType; updateUI assigns it, but a successful title or category callback also
     * overwrites the type from metadata, so whichever runs later decides.
     */
    public static final String EXTRA_SORTER_TYPE = "extraSorter";

    /**
     * Read once in onCreate and used only by the share menu item.
     */
    private SocialSharingData _socialSharingData;
    /**
     * Sorting wrapper that is attached to the recycler; sortNewDataset replaces it on every load,
     * and changeSorter needs it to exist.
     */
    protected CollapsableSortingAdapter<StoreKitGenericAdapter.GenericViewHolder> _adapter;
    protected SectionableRecyclerView _recycler;
    protected ProgressBar _progressBar;
    protected BaseListNoContentItemView _error;
    protected Toolbar _toolbar;
    protected GridLayoutManager _layoutManager;

    protected StoreKitGenericAdapter _wrappedAdapter;
    protected List<StoreKitItem> _dataset = new ArrayList<>();
    /**
     * Read when a new dataset is sorted; set by the metadata callbacks, by the sorter extra and by
     * changeSorter.
     */
    protected SorterType _currentSorterType = SorterType.ALPHABETICALLY;
    /**
     * Read by every sorter on each comparison; the callbacks OR it with their own test, so once
     * true it stays true.
     */
    protected boolean _orderAsc = true;
    /**
     * Cover aspect ratio handed to the cell builder; stays 0 until a title or category callback
     * reads it from metadata.
     */
    protected float _ratio = 0f;

    /**
     * Inflates the layout into the base container and sets up the grid, its section names and its
     * animations; must run before updateUI, which toggles these views.
     */
    private void buildUI() {
        View.inflate(this, R.layout.activity_see_all, getContainer());

        _recycler = (SectionableRecyclerView) findViewById(R.id.recycler);
        // Section names come from the sorting adapter's header for the wrapper position, so they
        // follow whichever sorter is active.
        _recycler.setSectionProvider(new SectionableRecyclerView.SectionProvider() {
            @Override
            public String getSectionName(int position) {
                return _adapter.getHeaderForWrapperPosition(position);
            }
        });
        // The span count comes from resources, so it can differ by configuration;
        // onConfigurationChanged updates it later.
        _recycler.setLayoutManager(_layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.storekit_detailview_category_grid_span)));
        _recycler.setItemAnimator(new BaseItemAnimator() {
            @Override
            protected ViewPropertyAnimatorCompat animAdd(View view, ViewPropertyAnimatorCompat anim) {
                // Added items start half their height lower and transparent (see startAdd), then
                // slide up and fade in.
                return anim.translationY(0).alpha(1);
            }

            @Override
            protected ViewPropertyAnimatorCompat animRemove(View view, ViewPropertyAnimatorCompat anim) {
                // Removed items slide down by half their height while fading out; endRemove leaves
                // alpha at 0, and onBindViewHolder resets it when the view is reused.
                return anim.translationY(view.getHeight() / 2).alpha(0);
            }

            @Override
            protected void endAdd(View view) {
                view.setTranslationY(0);
                view.setAlpha(1);
            }

            @Override
            protected void endRemove(View view) {
                view.setTranslationY(0);
                view.setAlpha(0);
            }

            @Override
            protected void startAdd(View view) {
                view.setTranslationY(view.getHeight() / 2);
                view.setAlpha(0);
            }

            @Override
            protected void startRemove(View view) {
                view.setTranslationY(0);
                view.setAlpha(1);
            }
        });
        _progressBar = (ProgressBar) findViewById(R.id.progressbar);
        _error = (BaseListNoContentItemView) findViewById(R.id.no_content_view);
        // Placeholder title until a callback supplies the real name.
        setTitle(R.string.loading);
    }

    /**
     * Re-sorts the current adapter with a new sorter on a background thread while progress shows;
     * _currentSorterType changes only after sorting ends, and the menu is then invalidated so it
     * can be rebuilt.
     */
    private void changeSorter(final SorterType newSorterType) {
        // sort new data set

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                showProgress(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // _adapter must already exist, which holds only after sortNewDataset has run.
                _adapter.setSorter(newSorterFromType(newSorterType));
                _adapter.sort();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                _currentSorterType = newSorterType;
                showProgress(false);
                supportInvalidateOptionsMenu();
            }
        }.execute();
    }

    /**
     * Each call returns a new sorter instance with its own Calendar and formatter.
     */
    private CollapsableSortingAdapter.Sorter newSorterFromType(SorterType sorterType) {
        switch (sorterType) {
            // Reached only by a constant not listed below; a null type throws NullPointerException
            // at the switch itself.
            default:
                throw new RuntimeException("unreachable");
            case ALPHABETICALLY:return new AlphabeticalSorter();
            case WEEKLY: return new WeekSorter();
            case MONTHLY: return new MonthSorter();
            case YEARLY:return new YearSorter();
        }
    }

    /**
     * Loads a category and its issues; only categoryGot and issuesGot act, while the subcategory
     * and title callbacks do nothing.
     */
    private void initForCategory(String categoryId) {
        StoreKitApplication.getInstance().getKioskKitPresentationFactory().getCategoryPresentation().retrieveCategoryAndItems(categoryId, 259, new CategoryPresentationInterface.CategoryAndItemsListener() {

            @Override
            public void categoryGot(Category category, int flag, ConnectionError connectionError) {
                if (ConnectionError.isSuccess(connectionError)) {
                    // Tested against the sorter type in effect before the metadata below is
                    // parsed.
                    _orderAsc = _currentSorterType == SorterType.ALPHABETICALLY || _orderAsc;
                    _ratio = StoreKitViewUtil.getRatioDimensions(category.getMetaDatas());
                    // On success this replaces any sorter type given as an intent extra.
                    _currentSorterType = parseSorterTypeFromMetadatas(category.getMetaDatas());

                    setTitle(category.getName());
                }
                else {
                    // A failure replaces the screen with the error view only when no category came
                    // back and nothing is shown yet.
                    if (category == null && _dataset.isEmpty()) {
                        showError(connectionError);
                    }
                }
            }

            @Override
            public void subCategoriesGot(Category category, List<Category> list, int flag, ConnectionError connectionError) {
            }

            @Override
            public void titlesGot(Category category, List<Title> list, int flag, ConnectionError connectionError) {
            }

            @Override
            public void issuesGot(Category category, List<IssueKiosk> list, int flag, ConnectionError connectionError) {
                // Tests one bit of the callback flag; when it is set and the list is null or
                // empty, the call is ignored and the current display stays.
                final boolean forceUpdate = (flag & 0x10000) != 0;
                if (!CollectionUtils.isNotEmpty(list) && forceUpdate) {
                    return;
                }
                if (ConnectionError.isSuccess(connectionError)) {
                    // A successful but empty result still shows the no-content view, built from
                    // the success error value.
                    if (list == null || list.isEmpty()) {
                        showError(connectionError);
                        return;
                    }
                    sortNewDataset(list);
                }
                else if (_dataset.isEmpty()) {
                    // Reached on failure: issues already shown are kept, and the error view
                    // replaces only an empty screen.
                    showError(connectionError);
                }
            }
        });
    }

    /**
     * Loads the title first and requests its issues only after that succeeds, so the ratio and
     * sorter type from the title metadata are set before sortNewDataset reads them.
     */
    private void initForTitle(final String titleID) {
        final TitleManagerInterface titleManagerInterface = StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager();
        final IssueManagerInterface issueManagerInterface = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();

        titleManagerInterface.retrieveTitleByBundleID(titleID, 259, new Callback<Title>() {
            @Override
            public void callback(@Nullable Title title, int flag, @NonNull ConnectionError connectionError) {

                if (title != null && ConnectionError.isSuccess(connectionError)) {
                    _currentSorterType = parseSorterTypeFromMetadatas(title.getMetaDatas());
                    // Unlike the category path, this tests the type just parsed from metadata.
                    _orderAsc = _currentSorterType == SorterType.ALPHABETICALLY || _orderAsc;
                    _ratio = StoreKitViewUtil.getRatioDimensions(title.getMetaDatas());
                    setTitle(title.getName());

                    issueManagerInterface.retrieveIssueKioskListForTitle(titleID, 259, new Callback<List<IssueKiosk>>() {
                        @Override
                        public void callback(@Nullable List<IssueKiosk> issueKiosks, int flag, @NonNull ConnectionError connectionError) {
                            // Same rule as the category path: a null or empty list with this flag
                            // bit set is ignored.
                            final boolean forceUpdate = (flag & 0x10000) != 0;
                            if (!CollectionUtils.isNotEmpty(issueKiosks) && forceUpdate) {
                                return;
                            }
                            if (ConnectionError.isSuccess(connectionError)) {
                                if (issueKiosks == null || issueKiosks.isEmpty()) {
                                    showError(connectionError);
                                    return;
                                }
                                sortNewDataset(issueKiosks);
                            }
                            else if (_dataset.isEmpty()) {
                                showError(connectionError);
                            }
                        }
                    });
                }
                else if (_dataset.isEmpty()) {
                    // A failed or null title shows the error only when nothing is displayed, and
                    // the issue list is then never requested.
                    showError(connectionError);
                }
            }
        });
    }

    /**
     * Hides the grid and the spinner and shows the no-content view built from the given error,
     * which is a success value when a list came back empty.
     */
    private void showError(ConnectionError connectionError) {
        _recycler.setVisibility(View.GONE);
        _progressBar.setVisibility(View.GONE);
        NoContentDTO noContentDTO = new NoContentDTO(connectionError);
        _error.updateModel(noContentDTO);
        _error.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps between grid and spinner and hides the error view either way, so a later successful
     * load clears an earlier error.
     */
    private void showProgress(boolean isInProgress) {
        _recycler.setVisibility(isInProgress ? View.GONE : View.VISIBLE);
        _progressBar.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
        _error.setVisibility(View.GONE);
    }

    /**
     * Builds the cell items and a new pair of adapters, sorted by the current sorter type, off the
     * UI thread; only attaching the adapter and hiding progress happen on the UI thread.
     */
    private void sortNewDataset(final List<? extends Issue> issues) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // create new data set

                List<StoreKitItem> dataset = new ArrayList<>();
                StoreKitCellViewDTOBuilder storeKitCellViewDTOBuilder = new StoreKitCellViewDTOBuilder(SeeAllActivity.this);
                // Set before any DTO is built; it holds the ratio read by the callback that
                // supplied the issues.
                storeKitCellViewDTOBuilder.setRatio(_ratio);
                for (Issue issue : issues) {
                    CellViewDTO cellViewDTO = storeKitCellViewDTOBuilder.buildIssueDTO(issue);
                    // The sorters cast getData back to IssueCellViewDTO, so every item built here
                    // must hold an issue DTO.
                    dataset.add(new StoreKitItem(cellViewDTO.getId(), cellViewDTO, 52));
                }

                // The list is replaced rather than refilled in place, so an attached adapter keeps
                // its own list. The sorters read items by position from _dataset, and the wrapped
                // adapter is built on this same list.
                _dataset = dataset;

                _wrappedAdapter = new StoreKitGenericAdapter(_dataset,
                        new StoreKitGenericAdapter.GenericAdapterFactory() {
                            @Override
                            public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup parent, int viewType) {
                                // Every row inflates an issue cell, whatever the view type.
                                IssueCellView issueCellView = (IssueCellView) LayoutInflater.from(SeeAllActivity.this).inflate(R.layout.sk_cellview_issue, parent, false);
                                return new StoreKitGenericAdapter.GenericViewHolder<>(issueCellView);
                            }
                        }
                );


                // sorting, wrapping

                _adapter = new CollapsableSortingAdapter<StoreKitGenericAdapter.GenericViewHolder>(_wrappedAdapter) {

                    @Override
                    public int getMaximumSpanSize() {
                        // Reads the span count live, so it tracks changes made by
                        // onConfigurationChanged.
                        return _layoutManager.getSpanCount();
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        super.onBindViewHolder(holder, position);
                        /*
                         * reset the state the item animator may have left on the view
                         */
                        holder.itemView.setAlpha(1);
                        holder.itemView.setTranslationY(0);
                    }

                };

                // Uses _currentSorterType as it stands when this background work runs.
                _adapter.setSorter(newSorterFromType(_currentSorterType));
                _adapter.sort();
                // Replaces any earlier span lookup on the shared layout manager with one supplied
                // by the new sorting adapter.
                _layoutManager.setSpanSizeLookup(_adapter.newSpanner());


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Attaching on the UI thread replaces any adapter from an earlier load.
                _recycler.setAdapter(_adapter);
                showProgress(false);
            }
        }.execute();
    }

    /**
     * Initialize the UI
     * Manage the intent to retrieve the extras parameter
     */
    private void updateUI() {
        // Runs again on each network update, starting a fresh retrieval from the same extras.
        Bundle extras = getIntent().getExtras();
        String itemID = extras.getString(EXTRA_ITEM_ID);
        Class classObject = (Class) getIntent().getSerializableExtra(EXTRA_ITEM_CLASS);

        // Progress shows before the extras are checked, so the spinner is up when either retrieval
        // starts.
        showProgress(true);
        if (TextUtils.isEmpty(itemID)
                || classObject == null) {
            throw new RuntimeException("Item ID or Class were not provided as extras");
        }

        // Only an exact class match is accepted; a subclass of Title or Category reaches the
        // exception.
        if (Title.class.equals(classObject)) {
            initForTitle(itemID);
        } else if (Category.class.equals(classObject)) {
            initForCategory(itemID);
        } else {
            throw new RuntimeException("No title nor category ID passed as extra to See All activity");
        }

        if (extras.containsKey(EXTRA_SORTER_TYPE)) {
            // Assigned after the retrieval has started; a callback that succeeds later replaces it
            // with the metadata value.
            _currentSorterType = (SorterType) getIntent().getExtras().getSerializable(EXTRA_SORTER_TYPE);
        }
    }

    @Override
    protected SKNetworkBroadcastReceiver createBroadcastReceiver() {
        // Each network update reruns updateUI, which reloads the item and replaces the dataset and
        // adapters.
        return new SKNetworkBroadcastReceiver(this) {

            @Override
            public void onUpdate(Context context, Intent intent) {
                updateUI();
            }

            @Override
            public View getContainer() {
                // Gives the receiver the base activity's coordinator layout as its container view.
                return _coordinatorLayout;
            }
        };
    }

    @Override
    protected boolean hasSearchMenu() {
        return StoreKitParams.isSearchEnable(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout manager exists only after buildUI, hence the null check; the span is reset
        // only when the resource value changed.
        if (_layoutManager != null) {
            int newSpan = getResources().getInteger(R.integer.storekit_detailview_category_grid_span);
            if (_layoutManager.getSpanCount() != newSpan) {
                _layoutManager.setSpanCount(newSpan);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before the UI is built so the share action has its data; buildUI must precede
        // updateUI because updateUI uses the views that buildUI finds.
        _socialSharingData = ConnectionHelper.getInstance(this).getSocialSharingData();
        buildUI();
        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.see_all_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (R.id.menu_share == id) {
            // Shares the application URL for the GOOGLE type with no view and position 0; every
            // item, this one included, still reaches the base handler.
            StoreKitViewUtil.shareByViewType(this, null, 0, _socialSharingData.getApplicationUrl(SocialSharingData.ApplicationType.GOOGLE));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Groups issues by calendar week of publication; with _orderAsc true, both sections and items
     * run oldest first.
     */
    class WeekSorter implements CollapsableSortingAdapter.Sorter {
        /**
         * Shared by getBucket and getHeaderText, which each reset it before use.
         */
        final Calendar _cal = Calendar.getInstance();
        final DateFormat _dayFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

        @Override
        public int bucketCompare(int bucket1, int bucket2) {
            return _orderAsc ? bucket1 - bucket2 : bucket2 - bucket1;
        }

        final Date getIssuePublicationDate(int itemPosition) {
            StoreKitItem storeKitItem = _dataset.get(itemPosition);
            IssueCellViewDTO cellViewDTO = (IssueCellViewDTO) storeKitItem.getData();
            return cellViewDTO.getIssueKiosk().getPublicationDate();
        }

        @Override
        public int getBucket(int itemPosition) {
            Date publicationDate = getIssuePublicationDate(itemPosition);
            _cal.setTime(publicationDate);
            int week = _cal.get(Calendar.WEEK_OF_YEAR);
            int year = _cal.get(Calendar.YEAR);
            // Calendar can report week 1 for a late December date, or week 52 or 53 for an early
            // January date, so the year is shifted to the year that week belongs to. If 31
            // December 2018 falls in week 1, the bucket becomes 1 + 2019 * 100 = 201901, not
            // 201801.
            if (week == 1 && _cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
                year++;
            } else if (week >= 52 && _cal.get(Calendar.MONTH) == Calendar.JANUARY) {
                year--;
            }
            // Weeks stay below 100, so buckets sort chronologically; week 7 of 2020 gives 202007.
            return week + year * 100;
        }

        @Nullable
        @Override
        public String getHeaderText(int bucket) {
            // Decodes the bucket, so 202007 gives year 2020 and week 7; clearing the calendar
            // first stops earlier time fields from affecting the result.
            int year = bucket / 100;
            int week = bucket - year * 100;
            _cal.clear();
            _cal.set(Calendar.YEAR, year);
            _cal.set(Calendar.WEEK_OF_YEAR, week);
            // Moves to the locale's first day of that week; six days later is its last day.
            _cal.set(Calendar.DAY_OF_WEEK, _cal.getFirstDayOfWeek());
            int firstDay = _cal.get(Calendar.DAY_OF_MONTH);
            _cal.add(Calendar.DAY_OF_YEAR, 6);
            // A week from the 10th to the 16th reads 10-16 followed by the 16th's month and year,
            // so when a week crosses months only the later month shows.
            return firstDay + "" + "-" + _dayFormat.format(_cal.getTime());
        }

        @Override
        public int itemCompare(int itemPosition1, int itemPosition2) {
            Date date1 = getIssuePublicationDate(itemPosition1);
            Date date2 = getIssuePublicationDate(itemPosition2);

            return _orderAsc ? date1.compareTo(date2) : date2.compareTo(date1);
        }
    }

    /**
     * Groups issues by month; with _orderAsc true, sections and items run newest first, the
     * reverse of WeekSorter and AlphabeticalSorter.
     */
    class MonthSorter implements CollapsableSortingAdapter.Sorter {
        final Calendar _cal = Calendar.getInstance();
        final DateFormat _dayFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

        @Override
        public int bucketCompare(int bucket1, int bucket2) {
            return _orderAsc ? bucket2 - bucket1 : bucket1 - bucket2;
        }

        final Date getIssuePublicationDate(int itemPosition) {
            StoreKitItem storeKitItem = _dataset.get(itemPosition);
            IssueCellViewDTO cellViewDTO = (IssueCellViewDTO) storeKitItem.getData();
            return cellViewDTO.getIssueKiosk().getPublicationDate();
        }

        @Override
        public int getBucket(int itemPosition) {
            Date publicationDate = getIssuePublicationDate(itemPosition);
            _cal.setTime(publicationDate);
            // Calendar months count from 0, so March 2021 gives 2 + 2021 * 100 = 202102.
            return _cal.get(Calendar.MONTH) + _cal.get(Calendar.YEAR) * 100;
        }

        @Nullable
        @Override
        public String getHeaderText(int bucket) {
            int year = bucket / 100;
            // 202102 decodes to year 2021 and month 2, which set treats as March, so the header
            // shows March 2021 in default-locale words.
            int month = bucket - year * 100;
            _cal.clear();
            _cal.set(year, month, 1);
            return _dayFormat.format(_cal.getTime());
        }

        @Override
        public int itemCompare(int itemPosition1, int itemPosition2) {
            Date date1 = getIssuePublicationDate(itemPosition1);
            Date date2 = getIssuePublicationDate(itemPosition2);

            // Later dates come first when _orderAsc is true, matching bucketCompare above.
            return _orderAsc ? date2.compareTo(date1) : date1.compareTo(date2);
        }
    }

    /**
     * Groups issues by publication year, ordered like MonthSorter: newest first when _orderAsc is
     * true.
     */
    class YearSorter implements CollapsableSortingAdapter.Sorter {
        final Calendar _cal = Calendar.getInstance();
        final DateFormat _dayFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

        @Override
        public int bucketCompare(int bucket1, int bucket2) {
            return _orderAsc ? bucket2 - bucket1 : bucket1 - bucket2;
        }

        final Date getIssuePublicationDate(int itemPosition) {
            StoreKitItem storeKitItem = _dataset.get(itemPosition);
            IssueCellViewDTO cellViewDTO = (IssueCellViewDTO) storeKitItem.getData();
            return cellViewDTO.getIssueKiosk().getPublicationDate();
        }

        @Override
        public int getBucket(int itemPosition) {
            Date publicationDate = getIssuePublicationDate(itemPosition);
            _cal.setTime(publicationDate);
            return _cal.get(Calendar.YEAR);
        }

        @Nullable
        @Override
        public String getHeaderText(int bucket) {
            _cal.clear();
            // Only the year is formatted, so the month and day given here never show.
            _cal.set(bucket, 1, 1);
            return _dayFormat.format(_cal.getTime());
        }

        @Override
        public int itemCompare(int itemPosition1, int itemPosition2) {
            Date date1 = getIssuePublicationDate(itemPosition1);
            Date date2 = getIssuePublicationDate(itemPosition2);

            return _orderAsc ? date2.compareTo(date1) : date1.compareTo(date2);
        }
    }

    /**
     * Groups issues by the first character of their name and orders them by name.
     */
    class AlphabeticalSorter implements CollapsableSortingAdapter.Sorter {

        final String getIssueName(int itemPosition) {
            StoreKitItem storeKitItem = _dataset.get(itemPosition);
            IssueCellViewDTO cellViewDTO = (IssueCellViewDTO) storeKitItem.getData();
            return cellViewDTO.getIssueKiosk().getName();
        }

        @Override
        public int bucketCompare(int bucket1, int bucket2) {
            return _orderAsc ? bucket1 - bucket2 : bucket2 - bucket1;
        }

        @Override
        public int getBucket(int itemPosition) {
            String issueName = getIssueName(itemPosition);
            // Uses a code point, not a char, so a supplementary character forms one bucket; a null
            // or empty name goes to bucket 0. Case matters: Apple gives 65 and apple gives 97, two
            // sections.
            return TextUtils.isEmpty(issueName) ? 0 : issueName.codePointAt(0);
        }

        @Nullable
        @Override
        public String getHeaderText(int bucket) {
            // Turns the code point back into a header string, so 65 gives A.
            return new String(Character.toChars(bucket));
        }

        @Override
        public int itemCompare(int itemPosition1, int itemPosition2) {
            String name1 = getIssueName(itemPosition1);
            String name2 = getIssueName(itemPosition2);

            // String.compareTo orders by UTF-16 code units, so uppercase names sort before
            // lowercase ones.
            return _orderAsc ? name1.compareTo(name2) : name2.compareTo(name1);
        }
    }

    /**
     * Maps the periodicity entry of title or category metadata to a sorter type, ignoring case.
     * Missing metadata, a missing entry or any other value gives ALPHABETICALLY; the exception
     * built in those cases is only printed, never thrown.
     */
    public static SorterType  parseSorterTypeFromMetadatas(Map<String, Object> props) {
        SorterType sorterType = SorterType.ALPHABETICALLY;

        RuntimeException expt = null;
        if (props != null) {

            Object periodicity = props.get("periodicity");
            if (periodicity != null) {

                // A value that is not a String throws ClassCastException here, which nothing in
                // this method catches.
                String periodicityStr = (String) periodicity;

                if (periodicityStr.equalsIgnoreCase("weekly")) {
                    sorterType = SorterType.WEEKLY;

                } else if (periodicityStr.equalsIgnoreCase("monthly")) {
                    sorterType = SorterType.MONTHLY;

                } else if (periodicityStr.equalsIgnoreCase("Annual")) {
                    // ANNUAL or annual gives YEARLY, while yearly matches nothing and falls back.
                    sorterType = SorterType.YEARLY;
                }

                else {
                    expt = new RuntimeException("Unexpected periodicity type");
                }
            } else {
                expt = new RuntimeException("Unexpected periodicity value");
            }

        } else {

            expt = new RuntimeException("No metadata");
        }

        if (expt != null) {
            expt.printStackTrace();
        }

        return sorterType;
    }
}
