/*
 * Converts found title infos into local titles on a background thread. It then hands them, with
 * the search term and the original error, to the requesting listener on the main thread.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.List;

/**
 * Background task transforming the found title infos into titles and
 * sending result up.
 * 
 */
class SearchTitlesTask extends BaseAsyncTask<Void, Void, Void> 
{
    final SearchTitlesListener titlesListener;
    final ConnectionError error;
    
    final List titleInfos;
    
    /**
     * Set in doInBackground and read in onPostExecute, because the task's result type is Void.
     */
    List<Title> _titlesRetrieved;
    
    SearchTitlesTask(final SearchTitlesListener titlesListener, final List titleInfos, final ConnectionError error)
    {
        this.titlesListener = titlesListener;
        this.titleInfos = titleInfos;
        this.error = error;
    }
    
    @Override
    protected Void doInBackground(Void... params) 
    {
        _titlesRetrieved = titlesListener.runnable.controller.transformTitleInfoToTitle(titleInfos);
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) 
    {
        super.onPostExecute(result);
                
        KioskKitTitlesSearchListener listener = titlesListener.runnable.listener;
        // With a null listener, the converted titles are discarded.
        if(listener != null)
        {
            listener.onTitlesWithSearchTermRetrieved(_titlesRetrieved, titlesListener.runnable.searchTerm, error);
        }
    }
}
