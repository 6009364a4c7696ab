package com.ralvavan.dp.kiosksearch.activity.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kiosksearch.controller.content.SearchPageControllerImpl;
import com.ralvavan.dp.kiosksearch.controller.content.SearchPageControllerInterface;
import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;
import com.ralvavan.dp.kiosksearch.view.adapter.SearchAdapter;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.SearchCounterDelegate;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.SearchHeaderDelegate;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.SearchLimitReachDelegate;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.SearchPageDelegate;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.manager.AdapterDelegateManager;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.StoreKitDeepLinkHandlerInterface;

import java.util.List;

/**
 * Fragment for a query on pages. Since we need the context of where the research should be applied (which issue, which zave, which reader),
 * said context is passed in the fragment arguments.
 */
public class SearchPageFragment extends BaseSearchFragment {

    /**
     * Controller for the search in the DB of pages.
     */
    private SearchPageControllerInterface _controller;

    /**
     * the current offset on the data loaded in the db.
     */
    private int _currentEndOffset;

    /**
     * Reference to the StoreKitDeepLinkHandlerInterface used to redirect the user to the good page.
     */
    private final StoreKitDeepLinkHandlerInterface _deeplinkHandler = StoreKitApplication.getInstance().getDeepLinkHandler();

    /**
     * Query text and search scope, read from the arguments set by newInstance.
     */
    private String _query;
    private String _issueId;
    private String _zaveId;
    private String _readerId;

    /**
     * Instantiate the fragment with a viable query and the context in which the query should be restricted.
     *
     * @param query    Query to apply to the fragment.
     * @param issueId  Id of the issue to restrict the query.
     * @param zaveId   Id of the zave to restrict the query.
     * @param readerId Id of the reader to restrict the query.
     * @return A newly created instance of the fragment, with passed parameters in its arguments.
     */
    public static SearchPageFragment newInstance(String query, String issueId, String zaveId, String readerId) {
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putString("issueId", issueId);
        args.putString("zaveId", zaveId);
        args.putString("readerId", readerId);
        SearchPageFragment fragment = new SearchPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    SearchAdapter buildAdapter() {

        final View.OnClickListener limitReachedClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _contentRecycler.smoothScrollToPosition(0);
            }
        };

        /*
         * Returns the custom adapter for the fragment.
         *
         */
        return new SearchAdapter() {
            @Override
            protected void setDelegate(AdapterDelegateManager<DisplayableItem> manager) {

                // Instantiating the delegates to use in the adapter.
                manager
                        .addDelegate(new SearchPageDelegate(new SearchPageDelegate.OnPageClickListener() {
                            // Not read by this listener.
                            boolean isCompleted = true;

                            @Override
                            public void onPageClick(String pageIndex) {
                                String webLink = pageIndex;
                                // A leading slash is dropped so the link has exactly two slashes
                                // after the scheme. For example, "/issue/3" becomes
                                // "<scheme>://issue/3". Null or empty values are left as they are.
                                if (!TextUtils.isEmpty(pageIndex) && pageIndex.startsWith("/")) {
                                    webLink = pageIndex.substring(1, pageIndex.length());
                                }
                                String deepLink = getResources().getString(R.string.afsmt_app_scheme) + "://" + webLink;
                                // The deep link is sent to the same handler that onPause cancels.
                                _deeplinkHandler.handleDeepLink(getActivity(), Uri.parse(deepLink), null, null);
                            }
                        }))
                        .addDelegate(new SearchCounterDelegate())
                        .addDelegate(new SearchLimitReachDelegate(limitReachedClicked))
                        .addDelegate(new SearchHeaderDelegate());
            }
        };
    }

    /**
     * Creates the controller, reads the query context from the arguments and restores the current offset.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _controller = new SearchPageControllerImpl(getContext());

        // All four values come from newInstance. A fragment created any other way gets no
        // arguments to read.
        _query = getArguments().getString("query");
        _issueId = getArguments().getString("issueId");
        _zaveId = getArguments().getString("zaveId");
        _readerId = getArguments().getString("readerId");

        if (savedInstanceState != null) {
            // Restored before onCreateView, so executeAllQueries can reload up to the saved depth.
            _currentEndOffset = savedInstanceState.getInt("currentOffset");
        }

        // Called on every creation, restored or not. The controller's page start offset is reset,
        // while _currentEndOffset keeps the saved reload depth.
        _controller.resetPageStartOffset();
    }

    /**
     * Executes to launch all the queries and use the results to refresh the whole dataset.
     */
    @Override
    void executeAllQueries() {
        // The full reload does not change _currentEndOffset. Only executeNextQuery advances it.
        _controller.getAllPages(_query, _issueId, _zaveId, _readerId, getLimit(), _currentEndOffset, new SearchPageControllerInterface.SearchPageListener() {
            @Override
            public void onSearchPagesRetrieved(@NonNull List<DisplayableItem> displayableItems, boolean moreDataAvailable, int currentEndOffset, @NonNull ConnectionError connectionError) {
                _moreToLoad = moreDataAvailable;
                internalUpdate(displayableItems, connectionError);

                // The saved scroll position is applied once the reloaded items are in the adapter.
                _layoutManager.onRestoreInstanceState(_recyclerState);
            }
        });
    }

    /**
     * Executes the succeeding query after a scroll.
     */
    @Override
    void executeNextQuery() {
        _controller.nextSearchPages(_query, _issueId, _zaveId, _readerId, getLimit(), new SearchPageControllerInterface.SearchPageListener() {
            @Override
            public void onSearchPagesRetrieved(@NonNull List<DisplayableItem> displayableItems, boolean moreDataAvailable, int currentEndOffset, @NonNull ConnectionError connectionError) {
                _moreToLoad = moreDataAvailable;
                // Stored so a later full reload, for example after recreation, fetches up to this
                // offset.
                _currentEndOffset = currentEndOffset;
                internalUpdate(displayableItems, connectionError);
            }
        });
    }

    /**
     * Saves the current offset in order to restore state later.
     *
     * @param outState The bundle to fill with state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentOffset", _currentEndOffset);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Deep-link handling started from a page click is cancelled as soon as the fragment
        // pauses.
        _deeplinkHandler.cancel();
    }
}
