/*
 * Receives title pages for a TitlesByBundleIdsRequest and passes each one to a
 * TitlesByBundleIdsUpdateTask.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

class TitlesByBundleIdsListener implements AllTitlesPaginatedListener {

    final TitlesByBundleIdsRequest request;

    TitlesByBundleIdsListener(TitlesByBundleIdsRequest request) {
        this.request = request;
    }

    /**
     * Ignored: this listener acts only on the paginated callback.
     */
    @Override
    public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError connectionError) {
        //Do nothing.
    }

    @Override
    public void onPaginatedTitlesGot(List<TitleInfo> allTitles, ConnectionError connectionError, boolean moreToLoad) {
        // Each page is passed on whatever its error, together with moreToLoad, so failures reach
        // the caller too.
        new TitlesByBundleIdsUpdateTask(this, connectionError, allTitles, moreToLoad).submit();
    }
}
