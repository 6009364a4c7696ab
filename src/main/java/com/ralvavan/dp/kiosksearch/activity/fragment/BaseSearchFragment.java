package com.ralvavan.dp.kiosksearch.activity.fragment;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;
import com.ralvavan.dp.kiosksearch.view.adapter.SearchAdapter;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.widgets.ImprovedSwipeRefreshLayout;
import com.ralvavan.framework.utils.widgets.recycler.BaseItemAnimator;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.fragment.UpdateCallback;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.NoContentDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for a search fragment.
 * <p>It mainly takes care of the lifecycle part, the endless scroll and the display of the query results.</p>
 */
public abstract class BaseSearchFragment extends Fragment implements UpdateCallback {

    /**
     * Number of screens worth of items requested per query (endless scroll functionality).
     */
    private static final int SCREENS = 2;

    /**
     * Handler used to delay stopping the spinner when refreshing data.
     */
    private static final Handler sHandler = new Handler();
    /**
     * {@link SearchAdapter} giving the link between the retrieved elements and the way they are displayed on screen.
     */
    protected SearchAdapter _adapter;

    /**
     * Root {@link ViewGroup} for this fragment.
     */
    protected ViewGroup _container;

    /**
     * Number of elements it would theoretically take to fill the screen then display the refresh footer as well as new items.
     */
    protected int _limit;

    /**
     * {@link RecyclerView.LayoutManager} of the {@code _contentRecycler}.
     */
    protected RecyclerView.LayoutManager _layoutManager;

    /**
     * Endless-scroll management.
     * <p>
     * When set to {@code true}
     * means we can load more items.
     */
    protected boolean _moreToLoad = true;

    /**
     * Saved state of the previously updated {@link RecyclerView}.
     */
    protected Parcelable _recyclerState;

    /**
     * {@link RecyclerView} actually showing items.
     */
    protected RecyclerView _contentRecycler;

    /**
     * {@link ImprovedSwipeRefreshLayout} managing refreshing of elements.
     */
    protected ImprovedSwipeRefreshLayout _swipeRefreshLayout;

    /**
     * Implementation of the {@link LinearLayoutManager} allowing to override some scrolling functionality.
     */
    protected static class SearchLayoutManager extends LinearLayoutManager {

        /**
         * Base value used to compute the scroll speed per pixel.
         */
        private static final float DURATION = 1000.0f;
        /**
         * {@link Context}.
         */
        private Context _context;

        /**
         * Default constructor.
         *
         * @param context Current context, will be used to access resources.
         */
        public SearchLayoutManager(Context context) {
            super(context);
            _context = context;
        }

        /**
         * Constructor that allows for an advanced configuration at creation time.
         *
         * @param context       Current context, used to get resources.
         * @param orientation   {@link LinearLayoutManager} are either horizontal or vertical. One or the other.
         * @param reverseLayout When set to {@code true} layouts from end to start.
         */
        public SearchLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
            _context = context;
        }

        /**
         * Life-Cycle constructor.
         *
         * @param context      Current context, will be used to access resources.
         * @param attrs        AttributeSet of the Manager.
         * @param defStyleAttr Default style of the Manager.
         * @param defStyleRes  Style of the Manager.
         */
        public SearchLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            _context = context;
        }

        /**
         * The scroll speed comes from the current vertical offset, so the scroll back takes about
         * the same time from any depth. For example, an offset of 2000 px gives 1000 / 2000 = 0.5
         * ms per pixel, so roughly 1000 ms to cover those 2000 px.
         */
        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int targetPosition) {
            // The current scroll offset drives the speed, so the scroll lasts about the same whatever the distance.
            final int verticalSnapPreference = computeVerticalScrollOffset(state);

            // Smoothly scroll
            RecyclerView.SmoothScroller linearSmoothScroller =
                    new LinearSmoothScroller(_context) {
                        @Override
                        public PointF computeScrollVectorForPosition(int targetPosition) {
                            // Direction vectors come from the enclosing LinearLayoutManager, so
                            // the scroller follows its orientation and reverse-layout settings.
                            return SearchLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                        }

                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            return verticalSnapPreference > 0
                                    ? DURATION / verticalSnapPreference
                                    : super.calculateSpeedPerPixel(displayMetrics);
                        }
                    };
            linearSmoothScroller.setTargetPosition(targetPosition);
            startSmoothScroll(linearSmoothScroller);
        }
    }

    /**
     * {@link Runnable} used to stop the spinner.
     * <p>It is delayed to prevent the refreshing to feel too fast.</p>
     */
    private final Runnable _taskStopSpinner = new Runnable() {

        public void run() {
            if (_swipeRefreshLayout != null) {
                _swipeRefreshLayout.setRefreshing(false);
            }
        }
    };
    /**
     * {@link com.ralvavan.storekit.view.generic.BaseListNoContentItemView} displayed on error.
     */
    private BaseListNoContentItemView _error;

    /**
     * Computes the number of items to request per query, based on how many items fit on the screen.
     *
     * @return A number of items.
     */
    protected int getLimit() {
        // A value of zero means not computed yet. After the first call the result is cached for
        // the fragment's lifetime.
        if (_limit != 0) {
            return _limit;
        }
        final int itemHeightPx = getResources().getDimensionPixelOffset(R.dimen.search_issue_height), deviceHeightPx;
        final Point point = new Point();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(point);
        // Taking the larger side makes the limit the same in portrait and landscape, so rotation
        // never changes the page size.
        deviceHeightPx = Math.max(point.x, point.y);
        // Number of items fitting on the largest screen dimension, times the number of screens to load.
        _limit = (int) Math.ceil((deviceHeightPx / (float) itemHeightPx) * SCREENS);
        return _limit;
    }

    /**
     * Shows the results of a query, or the error view when the list is null or empty. In the empty
     * case the adapter is also cleared.
     */
    protected void internalUpdate(List<DisplayableItem> list, ConnectionError error) {
        // Pending stops are removed first, so the swipe spinner always stops 1000 ms after the
        // latest result rather than after an earlier one.
        sHandler.removeCallbacks(_taskStopSpinner);
        sHandler.postDelayed(_taskStopSpinner, 1000);
        setProgressBar(false);
        if (list != null && !list.isEmpty()) {
            _error.setVisibility(View.GONE);
            _adapter.update(list);
        } else {
            NoContentDTO noContentDTO = new NoContentDTO(error);
            noContentDTO.setNoContentErrorText(getResources().getString(R.string.search_error_offline));
            _error.setVisibility(View.VISIBLE);
            _error.updateModel(noContentDTO);
            // Clearing the adapter keeps old results from showing behind the error view.
            _adapter.update(new ArrayList<DisplayableItem>());
        }
    }

    /**
     * Initializes the adapter.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs inside super.onCreate of subclasses, before their own onCreate body. buildAdapter
        // must not rely on fields those bodies set, such as the controller or query. Building it
        // here lets the adapter outlive view recreation.
        _adapter = buildAdapter();
    }

    /**
     * Inflate the {@link View} associated to the {@link RecyclerView} and configure the endless scroll.
     *
     * @param inflater           LayoutInflater used to create the {@link View}.
     * @param container          {@link ViewGroup} in which the fragment will display its UI.
     * @param savedInstanceState For restoring the position of the manager once its view has been recreated.
     * @return A new view containing the contentRecycler.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Everything below depends on this order. _error must be found before setProgressBar or
        // any query callback uses it. _layoutManager and _swipeRefreshLayout must exist before
        // configureEndlessScroll.
        _container = (ViewGroup) inflater.inflate(R.layout.fragment_search, container, false);

        _contentRecycler = (RecyclerView) _container.findViewById(R.id.search_content_view);
        _contentRecycler.setItemAnimator(new BaseItemAnimator() {
            @Override
            protected ViewPropertyAnimatorCompat animAdd(View view, ViewPropertyAnimatorCompat animation) {
                return animation
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                        .setInterpolator(new DecelerateInterpolator())
                        .translationY(0.0F)
                        .alpha(1.0F);
            }

            @Override
            protected void startAdd(View holder) {
                // New items start half their height above their slot and transparent. animAdd then
                // slides them to 0 and fades them in.
                holder.setTranslationY(-holder.getHeight() / 2);
                holder.setAlpha(0.0F);
            }

            @Override
            protected void endAdd(View holder) {
                // Resetting here means a reused view is never left shifted or transparent.
                holder.setTranslationY(0.0F);
                holder.setAlpha(1.0F);
            }
        });
        _contentRecycler.setAdapter(_adapter);
        // configureEndlessScroll casts this manager to LinearLayoutManager, so it must stay a
        // LinearLayoutManager subclass.
        _layoutManager = new SearchLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        _contentRecycler.setLayoutManager(_layoutManager);
        _error = (BaseListNoContentItemView) _container.findViewById(R.id.no_content_view);

        _swipeRefreshLayout = (ImprovedSwipeRefreshLayout) _container.findViewById(R.id.search_swipe_container);
        configureEndlessScroll();

        // On restore, reload everything up to the saved offset; otherwise load the first page if nothing is shown yet.
        if (savedInstanceState != null) {
            setProgressBar(true);
            // Kept so executeAllQueries can put the scroll position back once the reloaded list is
            // in place.
            _recyclerState = savedInstanceState.getParcelable("recyclerState");
            executeAllQueries();
        } else if (_adapter.getItemCount() == 0) {
            setProgressBar(true);
            executeNextQuery();
        }

        ViewCompat.setElevation(_contentRecycler, Pixels.convertDipsToPixels(5));
        return _container;
    }

    /**
     * Create and configure the endless scroll on the recyclerView.
     */
    private void configureEndlessScroll() {
        _swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.spinner_colors));
        _swipeRefreshLayout.setEnabled(true);
        // The second argument is half the page size, rounded up. For example, a limit of 16 gives
        // 8.
        _swipeRefreshLayout.setSwipeCallback(new ImprovedSwipeRefreshLayout.BaseOnSwipeCallback((LinearLayoutManager) _layoutManager, (int) Math.ceil(getLimit() / 2.0)) {

            @Override
            public boolean shouldLoad() {
                // Loading more is blocked until the last query reported more data.
                return _moreToLoad && super.shouldLoad();
            }

            @Override
            public void onLoad() {
                // Cleared before the query so further scroll events cannot start a second load.
                // The query callback sets it again from moreDataAvailable.
                _moreToLoad = false;
                executeNextQuery();
                _swipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Saves the state of the layout manager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The layout manager only exists once onCreateView has run, so state may be saved before
        // any view was created.
        if (_layoutManager != null) {
            outState.putParcelable("recyclerState", _layoutManager.onSaveInstanceState());
        }
    }

    /**
     * Shows the progressbar UI.
     *
     * @param mustBeDisplayed if true will display the progress bar
     */
    public void setProgressBar(boolean mustBeDisplayed) {
        StoreKitViewUtil.setProgressBar(_container, mustBeDisplayed);

        if (mustBeDisplayed) {
            // The error view is hidden whenever the progress bar shows, so both are never visible
            // together.
            _error.setVisibility(View.GONE);
        }
    }

    /**
     * Runs all the queries needed to retrieve the data rendered by this class.
     */
    @Override
    public void update() {
        // Skipped while the fragment is not attached, since resources and views are used below.
        if (isAdded()) {
            // With nothing on screen the full progress bar is used. Otherwise the swipe spinner
            // shows over the existing items.
            if (_adapter.getItemCount() == 0) {
                setProgressBar(true);
            } else {
                _swipeRefreshLayout.setRefreshing(true);
            }
            executeAllQueries();
        }
    }

    /**
     * Returns the custom adapter for the fragment.
     *
     * @return Custom {@link SearchAdapter}.
     */
    abstract SearchAdapter buildAdapter();

    /**
     * Executes to launch all the queries and use the results to refresh the whole dataset.
     */
    abstract void executeAllQueries();

    /**
     * Executes the succeeding query after a scroll.
     */
    abstract void executeNextQuery();
}
