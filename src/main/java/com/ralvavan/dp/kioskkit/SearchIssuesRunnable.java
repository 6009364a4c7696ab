/*
 * Starts an issue search through the controller's connection helper. It passes a new
 * SearchIssuesListener bound to this runnable, so the callback can read back the controller, the
 * search term and the requesting listener.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;

import java.util.Map;

/**
 * 
 * Runnable for searching issues with given search term and issueFields to retrieve
 * 
 */
class SearchIssuesRunnable implements Runnable
{
    final KioskKitController controller;
    final String searchTerm;
    final Map issueFields;
    /**
     * May be null; the listener and the task both check it before calling it.
     */
    final KioskKitIssuesSearchListener listener;
    
    SearchIssuesRunnable(KioskKitController controller, String searchTerm, Map issueFields, KioskKitIssuesSearchListener listener)
    {
        this.controller = controller;
        this.searchTerm = searchTerm;
        this.issueFields = issueFields;
        this.listener = listener;
    }

    @Override
    public void run() 
    {
        controller._connectionHelper.searchIssuesWithTerm(searchTerm, issueFields, new SearchIssuesListener(this));
    }
}
