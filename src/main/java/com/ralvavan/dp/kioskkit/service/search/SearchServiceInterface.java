/*
 * Search over issues and pages with query objects, plus a list of recent queries. The recent-query
 * getters answer through OnRecentSearchListener, one of them taking a starting query string. The
 * searches and the list of searchable fields take flags and answer through Callback.
 * saveRecentQuery takes a non-null item, and clearRecentCachedQueries targets the stored recent
 * queries.
 */
package com.ralvavan.dp.kioskkit.service.search;

import android.support.annotation.NonNull;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.query.search.SearchIssueQuery;
import com.ralvavan.dp.connection.model.query.search.SearchPageQuery;
import com.ralvavan.dp.connection.model.search.SearchIssuesResponse;
import com.ralvavan.dp.connection.model.search.SearchPagesResponse;
import java.util.List;

public interface SearchServiceInterface {
    interface OnRecentSearchListener {
        void onItemRetrieved(List<SearchRecentItem> recentItems);
    }

    void clearRecentCachedQueries();

    void getRecentQueries(OnRecentSearchListener onRecentSearchListener);

    void getRecentQueries(String startingQuery, OnRecentSearchListener onRecentSearchListener);

    void retrieveSearchableFields(int flags, Callback<List<String>> callback);

    void saveRecentQuery(@NonNull SearchRecentItem query);

    void searchIssues(int flags, SearchIssueQuery searchIssueQuery, Callback<SearchIssuesResponse> callback);

    void searchPages(int flags, SearchPageQuery searchPageQuery, Callback<SearchPagesResponse> callback);
}
