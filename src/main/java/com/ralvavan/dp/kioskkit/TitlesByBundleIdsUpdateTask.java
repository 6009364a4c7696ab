/*
 * Updates stored titles from one page of a by-ids fetch and returns the saved titles to a
 * CallbackTitlesPaginated.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.title.CallbackTitlesPaginated;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.ArrayList;
import java.util.List;

class TitlesByBundleIdsUpdateTask extends BaseAsyncTask<List<Title>, Void, List<Title>> {

    final TitlesByBundleIdsListener listener;
    final ConnectionError error;
    final List allTitles;
    final boolean moreToLoad;

    TitlesByBundleIdsUpdateTask(TitlesByBundleIdsListener listener,
                                ConnectionError error, List allTitles, boolean moreToLoad) {
        this.listener = listener;
        this.error = error;
        this.allTitles = allTitles;
        this.moreToLoad = moreToLoad;
    }

    @Override
    protected List<Title> doInBackground(List<Title>[] params) {
        // Starts as an empty list, so the callback gets an empty list rather than null when the
        // page failed or was empty.
        List<Title> titles = new ArrayList<>();
        // Unlike AllTitlesUpdateTask, a null or empty page is skipped entirely, so nothing is
        // updated or written to the database for it.
        if (ConnectionError.isSuccess(error) && allTitles != null && !allTitles.isEmpty()) {
            if (listener.request.clearDifferences) {
                listener.request.controller.clearDifferencesForTitles(allTitles);
            } else {
                listener.request.controller.updateTitles(allTitles);
            }

            // The returned titles are the ones updateTitlesInDatabase produced, not the raw page.
            titles = listener.request.controller.updateTitlesInDatabase(allTitles);
        }

        return titles;
    }

    @Override
    protected void onPostExecute(List<Title> aVoid) {
        super.onPostExecute(aVoid);

        CallbackTitlesPaginated listener = this.listener.request.listener;
        // The callback receives the titles with the page's moreToLoad flag and error, on failure
        // too.
        if (listener != null) {
            listener.callback(aVoid, moreToLoad, error);
        }
    }
}
