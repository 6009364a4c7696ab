/*
 * Handles the server's answer to a title search. On success a background task converts the title
 * infos and reports them. On failure the error and a null list go to the request's own listener,
 * if it has one.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.title.TitleSearchListener;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;

import java.util.List;

class SearchTitlesListener implements TitleSearchListener
{
    final SearchTitlesRunnable runnable;
    
    SearchTitlesListener(SearchTitlesRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onSearchFinished(List<TitleInfo> titleInfos,
            ConnectionError error) 
    {
        // on success transform the results in background, otherwise report the error
        if(ConnectionError.isSuccess(error))
        {
            new SearchTitlesTask(this, titleInfos, error).submit();
        }
        else
        {
            // Unlike the issue search, no listeners registered on the controller are notified
            // here.
            KioskKitTitlesSearchListener listener = runnable.listener;
            if(listener != null)
            {
                listener.onTitlesWithSearchTermRetrieved(null, runnable.searchTerm, error);
            }
        }
    }
}
