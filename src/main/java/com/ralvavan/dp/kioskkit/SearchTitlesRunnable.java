/*
 * Starts a title search through the controller's connection helper. It passes a new
 * SearchTitlesListener bound to this runnable, so the callback can read back the controller, the
 * search term and the requesting listener.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;

import java.util.Map;

/**
 * 
 * Runnable for searching titles with given search term and titleFields to retrieve
 * 
 */
class SearchTitlesRunnable implements Runnable
{
    final KioskKitController controller;
    final String searchTerm;
    final Map titleFields;
    /**
     * May be null, in which case results and errors are dropped.
     */
    final KioskKitTitlesSearchListener listener;
    
    SearchTitlesRunnable(KioskKitController controller, String searchTerm, Map titleFields, KioskKitTitlesSearchListener listener)
    {
        this.controller = controller;
        this.searchTerm = searchTerm;
        this.titleFields = titleFields;
        this.listener = listener;
    }

    @Override
    public void run() 
    {
        controller._connectionHelper.searchTitlesWithTerm(searchTerm, titleFields, new SearchTitlesListener(this));
    }
}
