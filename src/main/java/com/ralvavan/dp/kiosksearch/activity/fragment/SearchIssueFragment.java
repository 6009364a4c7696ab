package com.ralvavan.dp.kiosksearch.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kiosksearch.controller.content.SearchIssueControllerImpl;
import com.ralvavan.dp.kiosksearch.controller.content.SearchIssueControllerInterface;
import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;
import com.ralvavan.dp.kiosksearch.view.adapter.SearchAdapter;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.SearchCounterDelegate;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.SearchIssueDelegate;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.SearchLimitReachDelegate;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchIssueItem;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.manager.AdapterDelegateManager;
import com.ralvavan.storekit.StoreKitApplication;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Search results listing issues that match the query, loaded page by page.
 */
public class SearchIssueFragment extends BaseSearchFragment{

    /**
     * Callback of for the click on issue.
     */
    private OnIssueClickedListener _callback;

    /**
     * Controller for the search in the DB of issue.
     */
    private SearchIssueControllerInterface _controller;

    /**
     * the current offset on the data loaded in the db.
     */
    private int _currentEndOffset;

    /**
     * Search text read from the "query" argument set by newInstance.
     */
    private String _query;

    /**
     * Creates a new instance of the class.
     *
     * @param query Query to associate with the fragment.
     * @return The created instance.
     */
    public static SearchIssueFragment newInstance(String query) {
        Bundle args = new Bundle();
        args.putString("query", query);
        SearchIssueFragment fragment = new SearchIssueFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the custom adapter for the fragment.
     *
     * @return Custom {@link com.ralvavan.dp.kiosksearch.view.adapter.SearchAdapter}.
     */
    @Override
    SearchAdapter buildAdapter() {

        /*
         * Define the issue click listener.
         */
        final SearchIssueDelegate.OnSearchIssueClickListener searchIssueClickListener = new SearchIssueDelegate.OnSearchIssueClickListener() {
            @Override
            public void onIssueClick(SearchIssueItem searchIssueItem) {
                // Handling of a click on an issue.

                // Save the current position before clicking item.
                _recyclerState = _layoutManager.onSaveInstanceState();

                // Issues with pages go to the host activity. Issues without pages open the detail
                // screen instead.
                if (searchIssueItem.getPageCount() > 0) {
                    // We have all the information required to open the reader and display the issue.
                    // Callback to the parent activity with the clicked issue.
                    if (_callback != null) {
                        // Only set when the host activity implements OnIssueClickedListener.
                        // Otherwise this click does nothing.
                        _callback.onIssueClicked(searchIssueItem);
                    }
                } else {
                    // We can directly open the detail of the issue and let it deal with display.
                    // Get issue's id
                    String issueId = searchIssueItem.getId();

                    // Create intent to open detail activity with entity (issue) to display
                    final Intent itemDetailIntent = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(getContext());
                    itemDetailIntent.putExtra("EXTRA_ITEM_ID", issueId);
                    itemDetailIntent.putExtra("EXTRA_ITEM_CLASS", Issue.class);

                    // Start detail activity
                    ((AppCompatActivity) getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    getContext().startActivity(itemDetailIntent);
                }
            }
        };

        View.OnClickListener limitReachedClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit-reached item sends the user back to the top through
                // SearchLayoutManager's smooth scroll.
                _contentRecycler.smoothScrollToPosition(0);
            }
        };

        return new SearchAdapter() {
            @Override
            protected void setDelegate(AdapterDelegateManager<DisplayableItem> manager) {
                manager.addDelegate(new SearchCounterDelegate())
                        .addDelegate(new SearchIssueDelegate(searchIssueClickListener))
                        .addDelegate(new SearchLimitReachDelegate(limitReachedClicked));
            }
        };
    }

    /**
     * Creates the controller, reads the query from the arguments and restores the current offset.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _controller = new SearchIssueControllerImpl(getContext());
        // Requires the fragment to be created through newInstance. Otherwise getArguments() has no
        // "query" entry.
        _query = getArguments().getString("query");

        if (savedInstanceState != null) {
            // Restored here because onCreate runs before onCreateView, which replays all queries
            // up to this offset on restore.
            _currentEndOffset = savedInstanceState.getInt("currentOffset");
        }

    }

    /**
     * Saves the current offset in order to restore state later.
     *
     * @param outState The bundle to fill with state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated fragment would reload only from offset zero.
        outState.putInt("currentOffset", _currentEndOffset);
    }

    /**
     * Executes to launch all the queries and use the results to refresh the whole dataset.
     */
    @Override
    void executeAllQueries() {
        // Reloads everything up to _currentEndOffset. That offset is only read here and is
        // advanced by executeNextQuery.
        _controller.getAllIssues(_query, getLimit(), _currentEndOffset, new SearchIssueControllerInterface.SearchIssueListener() {
            @Override
            public void onSearchItemsRetrieved(@NotNull List<DisplayableItem> displayableItems, boolean moreDataAvailable, int currentStartOffset, @NotNull ConnectionError connectionError) {
                _moreToLoad = moreDataAvailable;
                internalUpdate(displayableItems, connectionError);

                // Restored after the list is filled, so the saved position has items to land on.
                _layoutManager.onRestoreInstanceState(_recyclerState);
            }
        });
    }

    /**
     * Executes the succeeding query after a scroll.
     */
    @Override
    void executeNextQuery() {
        _controller.nextSearchIssues(_query, getLimit(), new SearchIssueControllerInterface.SearchIssueListener() {
            @Override
            public void onSearchItemsRetrieved(@NotNull List<DisplayableItem> displayableItems, boolean moreDataAvailable, int currentStartOffset, @NotNull ConnectionError connectionError) {
                _moreToLoad = moreDataAvailable;
                // The offset reported by the controller is kept so a later full reload reaches the
                // same depth.
                _currentEndOffset = currentStartOffset;
                internalUpdate(displayableItems, connectionError);
            }
        });
    }

    /**
     * Callback for when the user clicks on an issue in this fragment.
     */
    public interface OnIssueClickedListener {
        void onIssueClicked(SearchIssueItem issue);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener leaves _callback null, and clicks on issues
        // with pages are ignored.
        if (context instanceof OnIssueClickedListener) {
            _callback = (OnIssueClickedListener) context;
        }
    }
}
