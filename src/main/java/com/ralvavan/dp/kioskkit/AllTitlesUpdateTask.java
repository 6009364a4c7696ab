/*
 * Handles one page of titles in the background. doInBackground writes a successful page into the
 * controller's title state and database, and onPostExecute forwards the page to the caller's
 * listener. The task keeps the page, error and moreToLoad flag it was built with, and reaches the
 * controller and request options through listener.request.
 */
package com.ralvavan.dp.kioskkit;

import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.List;

class AllTitlesUpdateTask extends BaseAsyncTask<Void, Void, Void> {

    final AllTitlesRequestListener listener;
    final List allTitles;
    final ConnectionError error;
    final boolean moreToLoad;

    AllTitlesUpdateTask(AllTitlesRequestListener listener, List allTitles,
                        ConnectionError error, boolean moreToLoad) {
        this.listener = listener;
        this.allTitles = allTitles;
        this.error = error;
        this.moreToLoad = moreToLoad;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        // A null or empty page is only logged, and only when logging is enabled; it does not stop
        // the update below.
        if ((allTitles == null || allTitles.size() == 0) && KioskKitController.LOG_ENABLE) {
            Log.e("KioskKitController", "allTitles.size() == 0");
        }

        if (ConnectionError.isSuccess(error)) {
            // clearDifferences chooses between clearDifferencesForTitles and updateTitles; in both
            // cases the page is then written by updateTitlesInDatabase.
            if (listener.request.clearDifferences) {
                listener.request.controller.clearDifferencesForTitles(allTitles);
            } else {
                listener.request.controller.updateTitles(allTitles);
            }

            listener.request.controller.updateTitlesInDatabase(allTitles);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        AllTitlesListener listener = this.listener.request.allTitlesListener;
        // A paginated listener also receives moreToLoad, while a plain AllTitlesListener gets
        // onAllTitlesFinished. A failed page is still reported, together with its error.
        if (listener != null && listener instanceof AllTitlesPaginatedListener) {
            ((AllTitlesPaginatedListener) listener).onPaginatedTitlesGot(allTitles, error, moreToLoad);
        } else if (listener != null) {
            listener.onAllTitlesFinished(allTitles, error);
        }
    }
}
