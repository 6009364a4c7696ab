/*
 * Loads recent search queries from the search service and shows at most ten of them in the view.
 * It also stores each submitted query with the time it was saved. The service is taken from the
 * application's kiosk service factory when the presenter is built. Results come back through a
 * listener callback, and the view is used only if it is not null.
 */
package com.ralvavan.dp.kiosksearch.controller.recent;

import com.ralvavan.dp.kioskkit.service.search.SearchRecentItem;
import com.ralvavan.dp.kioskkit.service.search.SearchServiceInterface;
import com.ralvavan.storekit.StoreKitApplication;

import java.util.List;

public class SearchRecentPresenterImpl implements SearchRecentPresenter
{

    private SearchRecentActivityView _view;
    private SearchServiceInterface _searchService;

    /**
     * Upper limit on how many recent queries are passed to the view, whatever the service returns.
     */
    private static final int MAX_ITEM = 10;

    public SearchRecentPresenterImpl(SearchRecentActivityView _view)
    {
        _searchService = StoreKitApplication.getInstance().getKioskKitServiceFactory().getSearchService();
        this._view = _view;
    }

    @Override
    public void createRecentList()
    {
        // Passes an empty query to the filtered overload.
        createRecentList("");
    }

    @Override
    public void createRecentList(String query)
    {
        _searchService.getRecentQueries(query, new SearchServiceInterface.OnRecentSearchListener()
        {
            @Override
            public void onItemRetrieved(List<SearchRecentItem> intermRecentItems)
            {
                if (_view != null)
                {
                    // subList gives the first min(size, 10) entries, so 3 results show all 3 and
                    // 25 results show the first 10.
                    List<SearchRecentItem> searchRecentItems = intermRecentItems.subList(0, Math.min(intermRecentItems.size(), MAX_ITEM));
                    _view.showRecentList(searchRecentItems);
                }
            }
        });
    }


    @Override
    public void saveRecentQuery(String query)
    {
        // The query is saved with the current time in milliseconds as its timestamp.
        _searchService.saveRecentQuery(new SearchRecentItem(query, System.currentTimeMillis()));
    }

}
