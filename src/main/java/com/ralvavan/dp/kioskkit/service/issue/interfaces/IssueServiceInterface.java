/*
 * Issue operations: buying an issue from a Context, requesting an issue's source for an
 * orientation, fetching issues, managing reading history entries, and saving an issue. Issues can
 * be fetched by id, category, title, search term, user library or purchases. Fetches take an int
 * of flags and report through a non-null Callback; paged variants add limit and offset, and
 * several accept an optional metadata map. Three invalidate methods target the query, request and
 * reading history caches.
 */
package com.ralvavan.dp.kioskkit.service.issue.interfaces;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.query.IssueCategoryQuery;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IssueServiceInterface {
    /**
     * The Context parameter is named activity; the properties map and the purchase listener are
     * both optional.
     */
    void buyIssue(@NonNull Context activity, @NonNull Issue issue, @Nullable Map<String, Object> argsProperties, @Nullable KioskKitPurchaseListener listener);

    void deleteReadingHistoryEntries(@NonNull List<String> ids);

    void invalidateQueriesCache();

    void invalidateReadingHistoryCache();

    void invalidateRequestCache();

    void requestSourceForIssue(@NonNull Issue issue, @NonNull String orientation, @Nullable KioskKitSourceListener listener);

    void retrieveIssue(@NonNull String issueId, int flags, @NonNull Callback<Issue> callback);

    void retrieveIssues(@NonNull List<String> issueIds, int flags, @NonNull Callback<List<Issue>> callback);

    /**
     * Query-object form of category retrieval; the overload below takes the category id, paging
     * and metadata map as separate arguments.
     */
    void retrieveIssuesForCategory(int flags, @NonNull IssueCategoryQuery query, @NonNull Callback<List<Issue>> callback);

    void retrieveIssuesForCategory(@NonNull String categoryId, int flags, int limit, int offset, @Nullable Map<String, Object> metadataMap, @NonNull Callback<List<Issue>> callback);

    void retrieveIssuesForTitle(@NonNull String titleId, int flags, int limit, int offset, @NonNull Callback<List<Issue>> callback);

    void retrieveIssuesForTitle(@NonNull String titleId, int flags, @NonNull Callback<List<Issue>> callback);

    void retrieveIssuesFromUserLibrary(int flags, int limit, int offset, @Nullable Map<String, Object> metadataMap, @NonNull Callback<List<Issue>> callback);

    void retrieveIssuesPurchased(int flags, int limit, int offset, @Nullable Map<String, Object> metadataMap, @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, @NonNull Callback<List<Issue>> callback);

    /**
     * Shorter form without paging, filter or order; the full form above adds limit, offset, a
     * PurchasedIssueFilter and a PurchasedIssueOrder, with filter and order nullable.
     */
    void retrieveIssuesPurchased(int flags, @Nullable Map<String, Object> metadataMap, @NonNull Callback<List<Issue>> cb);

    void retrieveIssuesWithSearchTerm(String searchTerm, int flags, @Nullable Map<String, Object> metadataMap, @NonNull Callback<List<Issue>> callback);

    /**
     * Takes a list of title ids, paging, an optional cutoff date, a grouping flag and a per-title
     * issue count, besides the usual flags and callback.
     */
    void retrieveLatestIssuesForTitleIDs(@NonNull List<String> titleIDsWithoutOccurrence, int limit, int offset, @Nullable Date beforeDate, boolean groupByTitle, int numberOfIssuesByTitle, int flags, @NonNull Callback<List<Issue>> callback);

    /**
     * Paged like the other fetches, but answers with ReadingHistoryEntry objects instead of
     * issues.
     */
    void retrieveReadingHistory(int flags, int limit, int offset, @NonNull Callback<List<ReadingHistoryEntry>> callback);

    void saveIssue(@NonNull Issue issue, boolean keepOldReadValues);
}
