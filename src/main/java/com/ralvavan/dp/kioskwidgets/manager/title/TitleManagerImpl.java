/*
 * Presents title, issue and favourite operations by forwarding each call to a
 * `TitleServiceInterface` supplied through `setTitleService`. The constructor and `initialize`
 * ignore their context, so every other method needs the service set first, or it fails with a null
 * field. Some overloads adapt arguments before forwarding: default paging values, a reordered
 * parameter list, or a callback that relays results unchanged.
 */
package com.ralvavan.dp.kioskwidgets.manager.title;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;

import java.util.Date;
import java.util.List;

public class TitleManagerImpl implements TitleManagerInterface {

    /**
     * Package-private and assigned only by `setTitleService`; a later call replaces the service
     * for all subsequent requests.
     */
    TitleServiceInterface _titleService;

    public TitleManagerImpl(Context context) {
    }

    @Override
    public void initialize(Context context) {

    }

    @Override
    public void invalidateCaches() {
        _titleService.invalidateCaches();
    }

    @Override
    public void invalidateQueriesCache() {
        _titleService.invalidateQueriesCache();
    }

    @Override
    public void invalidateRequestCache() {
        _titleService.invalidateRequestCache();
    }

    @Override
    public boolean isFavorite(@NonNull String productID) {
        return _titleService.isFavorite(productID);
    }

    /**
     * Results, the cache policy reported back, and errors all reach `cb` directly from the
     * service.
     */
    @Override
    public void retrieveIssueAndSourcesForTitleID(@NonNull String titleID, int cachePolicy, @NonNull Callback<List<Issue>> cb) {
        _titleService.retrieveIssueAndSourcesForTitleID(titleID, cachePolicy, cb);
    }

    @Override
    public void retrieveLatestIssuesForTitleID(@NonNull String super_auid, @Nullable Date since, int cachePolicy, @NonNull Callback<List<Issue>> cb) {
        _titleService.retrieveLatestIssuesForTitleID(super_auid,since,cachePolicy,cb);
    }

    @Override
    public void retrieveTitleByBundleID(@NonNull String bundleID, int cachePolicy, @NonNull Callback<Title> cb) {
        _titleService.retrieveTitleByBundleID(bundleID, cachePolicy, cb);
    }
    @Override
    public void retrieveTitles(int cachePolicy,int offset,int pageSize, @NonNull Callback<List<Title>> cb) {
        _titleService.retrieveTitles(cachePolicy,offset,pageSize,cb);
    }

    @Override
    public void retrieveTitles(int cachePolicy, @NonNull final Callback<List<Title>> cb) {
        // Delegates to the paged overload with -1 for both offset and page size, leaving their
        // meaning to the service. The wrapper relays the result, the callback's cache policy and
        // the error unchanged.
        retrieveTitles(cachePolicy, -1, -1, new Callback<List<Title>>() {

            @Override
            public void callback(@Nullable List<Title> result, int cachePolicy, @NonNull ConnectionError connectionError) {
                cb.callback(result,cachePolicy,connectionError);
            }
        });
    }

    @Override
    public void retrieveTitlesByBundleIDs(@NonNull List<String> listOfBundleIDs, int cachePolicy,boolean sortByAlpha,int offset, int pageSize, @NonNull Callback<List<Title>> cb)
    {
        // The service takes `sortByAlpha`, `offset` and `pageSize` before `cachePolicy`, unlike
        // this method's order. The arguments must be kept in this sequence when either signature
        // changes.
        _titleService.retrieveTitlesByBundleIDs(listOfBundleIDs,sortByAlpha,offset,pageSize,cachePolicy,cb);
    }

    @Override
    public void retrieveTitlesBySearchTerm(@NonNull String searchTerm, int maximumNumberOfResults, @NonNull Callback<List<Title>> cb) {
        _titleService.retrieveTitlesBySearchTerm(searchTerm,maximumNumberOfResults,cb);
    }

    @Override
    public void retrieveTitlesInCategoryID(@NonNull String categoryID, int cachePolicy,int offset, int pageSize, @NonNull Callback<List<Title>> cb) {
        // Maps to the service's `retrieveTitlesInCategory`. This paged form and the overload below
        // reach different service methods.
        _titleService.retrieveTitlesInCategory(categoryID, cachePolicy,offset,pageSize,cb);
    }

    @Override
    public void retrieveTitlesInCategoryID(@NonNull String categoryID, int cachePolicy, @NonNull Callback<List<Title>> cb) {
        _titleService.retrieveTitlesInCategory(categoryID, cachePolicy, cb);
    }

    @Override
    public void retrieveTitlesWithPurchases(int cachePolicy,int offset,int pageSize, @NonNull final Callback<List<Title>> cb) {
        // Relays the service's result, cache policy and error to `cb` without filtering, so an
        // empty or null list arrives as the service produced it.
        _titleService.retrieveTitlesWithPurchases(cachePolicy,offset,pageSize, new Callback<List<Title>>() {
            @Override
            public void callback(@Nullable List<Title> result, int cachePolicy, @NonNull ConnectionError connectionError) {
                cb.callback(result, cachePolicy, connectionError);
            }
        });
    }

    @Override
    public void setFavorite(@NonNull String bundleID, boolean value) {
        // The favourite flag is keyed by whatever string is passed, here a bundle id and in
        // `isFavorite` a product id. The two match only if callers use the same identifier.
        _titleService.setFavorite(bundleID,value);
    }

    @Override
    public void setTitleService(TitleServiceInterface titleService) {
        _titleService = titleService;
    }
}
