/*
 * Receives title results for an AllTitlesRequest and hands each page to an AllTitlesUpdateTask;
 * only the paginated callback does any work.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

class AllTitlesRequestListener implements AllTitlesPaginatedListener {

    final AllTitlesRequest request;
    
    AllTitlesRequestListener(AllTitlesRequest request) {
        this.request = request;
    }

    /**
     * Ignored: results are acted on only through the paginated callback below.
     */
    @Override
    public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError connectionError) {
        //Do nothing.
    }

    @Override
    public void onPaginatedTitlesGot(List<TitleInfo> titles, ConnectionError connectionError, boolean moreToLoad) {
        // Each page is handed on with its error and moreToLoad flag, whether it succeeded or not.
        new AllTitlesUpdateTask(this, titles, connectionError, moreToLoad).submit();
    }
}
