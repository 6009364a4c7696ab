/*
 * Declares the title operations: fetching titles by bundle id, by category, by search term, with
 * purchases, or all of them, fetching a title's issues, and keeping a favourite flag per title.
 * Each retrieval answers through a Callback. Each takes a cachePolicy, except the search, which
 * takes a maximum number of results.
 */
package com.ralvavan.dp.kioskwidgets.manager.title;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;
import java.util.Date;
import java.util.List;

public interface TitleManagerInterface {

    void initialize(Context context);

    void invalidateCaches();

    void invalidateQueriesCache();

    void invalidateRequestCache();

    /**
     * isFavorite takes a productID, while setFavorite takes a bundleID.
     */
    boolean isFavorite(@NonNull String productID);

    void retrieveIssueAndSourcesForTitleID(@NonNull String titleID, int cachePolicy, @NonNull Callback<List<Issue>> cb);

    /**
     * since may be null, and here the title is named by super_auid instead of titleID.
     */
    void retrieveLatestIssuesForTitleID(@NonNull String super_auid, @Nullable Date since, int cachePolicy, @NonNull Callback<List<Issue>> cb);

    void retrieveTitleByBundleID(@NonNull String bundleID, int cachePolicy, @NonNull Callback<Title> cb);

    /**
     * offset and pageSize page the list, and the two-argument overload has no paging.
     */
    void retrieveTitles(int cachePolicy,int offset,int pageSize, @NonNull Callback<List<Title>> cb);

    void retrieveTitles(int cachePolicy, @NonNull Callback<List<Title>> cb);

    void retrieveTitlesByBundleIDs(@NonNull List<String> listOfBundleIDs, int cachePolicy,boolean sortByAlpha,int offset, int pageSize, @NonNull Callback<List<Title>> cb);

    void retrieveTitlesBySearchTerm(@NonNull String searchTerm, int maximumNumberOfResults, @NonNull Callback<List<Title>> cb);

    void retrieveTitlesInCategoryID(@NonNull String categoryID, int cachePolicy,int offset, int pageSize, @NonNull Callback<List<Title>> cb);

    void retrieveTitlesInCategoryID(@NonNull String categoryID, int cachePolicy, @NonNull Callback<List<Title>> cb);

    void retrieveTitlesWithPurchases(int cachePolicy,int offset,int pageSize, @NonNull Callback<List<Title>> cb);

    void setFavorite(@NonNull String bundleID, boolean value);

    void setTitleService(TitleServiceInterface titleService);
}

