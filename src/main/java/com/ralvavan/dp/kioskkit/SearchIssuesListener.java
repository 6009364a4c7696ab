/*
 * Handles the server's answer to an issue search. On success the raw issue infos go to a
 * background task that saves them and notifies listeners. On failure no task runs: the error and a
 * null result go straight to the request's own listener, if any, and then to every search listener
 * registered on the controller.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.IssueSearchListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;

import java.util.List;

class SearchIssuesListener implements IssueSearchListener
{
    final SearchIssuesRunnable runnable;
    
    SearchIssuesListener(SearchIssuesRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onSearchFinished(List<IssueInfo> issueInfos,
            ConnectionError error) 
    {
        // on success transform and save the results in background, otherwise report the error
        if(ConnectionError.isSuccess(error))
        {
            new SearchIssuesTask(this, issueInfos, error).submit();
        }
        else
        {
            {
                KioskKitIssuesSearchListener listener = runnable.listener;
                if(listener != null)
                {
                    listener.onIssuesWithSearchTermRetrieved(null, runnable.searchTerm, error);
                }
            }
            
            // Registered listeners are notified even when the request had no listener of its own.
            for(KioskKitIssuesSearchListener ls : runnable.controller._kioskKitIssuesSearchListeners)
            {
                ls.onIssuesWithSearchTermRetrieved(null, runnable.searchTerm, error);
            }
        }
    }
}
