/*
 * Title operations: fetching titles in several ways, fetching the issues of a title, and a
 * favourite flag per title id. Fetches take an int of flags and answer through a non-null
 * Callback, and paged ones add limit and offset. isFavorite and setFavorite return or take their
 * value directly, with no callback.
 */
package com.ralvavan.dp.kioskkit.service.title.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.Date;
import java.util.List;

public interface TitleServiceInterface {
    void invalidateCaches();

    void invalidateQueriesCache();

    void invalidateRequestCache();

    boolean isFavorite(@NonNull String titleId);

    void retrieveIssueAndSourcesForTitleID(@NonNull String titleID, int flags, @NonNull Callback<List<Issue>> callback);

    void retrieveLatestIssuesForTitleID(@NonNull String titleID, @Nullable Date fromDate, int flags, @NonNull Callback<List<Issue>> callback);

    void retrieveTitleByBundleID(@NonNull String bundleID, int flags, @NonNull Callback<Title> callback);

    void retrieveTitles(int flags, int limit, int offset, @NonNull Callback<List<Title>> callback);

    /**
     * Batched fetch over the given bundle ids: maxNbItemsPerRequest and startingItemIndex set the
     * page, and withPurchases is a flag passed along with them.
     */
    void retrieveTitlesByBundleIDs(@NonNull List<String> bundleIDs, boolean withPurchases, int maxNbItemsPerRequest, int startingItemIndex, int flags, @NonNull Callback<List<Title>> callback);

    void retrieveTitlesBySearchTerm(@NonNull String searchTherm, int flags, @NonNull Callback<List<Title>> callback);

    void retrieveTitlesInCategory(@NonNull String categoryId, int flags, int limit, int offset, @NonNull Callback<List<Title>> callback);

    void retrieveTitlesInCategory(@NonNull String categoryId, int flags, @NonNull Callback<List<Title>> callback);

    void retrieveTitlesWithPurchases(int flags, int limit, int offset, @NonNull Callback<List<Title>> callback);

    void setFavorite(@NonNull String titleId, boolean favorite);
}
