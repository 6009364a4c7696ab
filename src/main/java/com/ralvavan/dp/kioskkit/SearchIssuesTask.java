/*
 * Turns found issue infos into local issues off the main thread, fills in their SKUs from a store
 * request and saves the issues with their sources. Then, on the main thread, it hands the saved
 * list to the request's listener, if any, and to every search listener registered on the
 * controller.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.List;

/**
 * Background task transforming the found issue infos into issues, saving them and
 * sending result up.
 * 
 */
class SearchIssuesTask extends BaseAsyncTask<Void, Void, List<Issue>> 
{
    final SearchIssuesListener issuesListener;
    final ConnectionError error;
    
    final List issueInfos;
    
    SearchIssuesTask(final SearchIssuesListener issuesListener, final List issueInfos, final ConnectionError error)
    {
        this.issuesListener = issuesListener;
        this.issueInfos = issueInfos;
        this.error = error;
    }
    
    @Override
    protected List<Issue> doInBackground(Void... params) 
    {
     // transform all the entities
        IssueInfosToIssuesTransformer transformer =
                new IssueInfosToIssuesTransformer(null, issueInfos);                
        transformer.transform();
        
        final List<Issue> issuesToSave = transformer.getIssuesToSave();
        final List<Source> sourcesToSave = transformer.getSourcesToSave();
        
        // request the skus and update them on the issues
        final List skuRetrieved = 
                issuesListener.runnable.controller.requestSkusInternal(transformer.getSkusToUpdate());
        issuesListener.runnable.controller.updateSkusForIssues(skuRetrieved, issuesToSave);
        
        // save the issues and their sources
        issuesListener.runnable.controller.saveIssuesAndSources(issueInfos, true, issuesToSave, sourcesToSave);
        
        // This same list reaches the listeners through onPostExecute, together with the original
        // search error.
        return issuesToSave;
    }
    
    @Override
    protected void onPostExecute(List<Issue> result) 
    {
        super.onPostExecute(result);
                
        KioskKitIssuesSearchListener listener = issuesListener.runnable.listener;
        if(listener != null)
        {
            listener.onIssuesWithSearchTermRetrieved(result, issuesListener.runnable.searchTerm, error);
        }
        
        for(KioskKitIssuesSearchListener ls : issuesListener.runnable.controller._kioskKitIssuesSearchListeners)
        {
            ls.onIssuesWithSearchTermRetrieved(result, issuesListener.runnable.searchTerm, error);
        }
    }
}
