/*
 * Runnable that sends a category search with a term and a field map to the controller's connection
 * helper. The SearchCategoriesListener it creates holds this request, so the later task can read
 * the controller, the term and the caller's listener.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesSearchListener;

import java.util.Map;

class SearchCategoriesRequest implements Runnable {
    final KioskKitController controller;
    final Map categoryFields;
    final KioskKitCategoriesSearchListener kioskKitCategoriesSearchListener;
    final String searchTerm;

    SearchCategoriesRequest(KioskKitController controller, String searchTerm, Map categoryFields, KioskKitCategoriesSearchListener kioskKitCategoriesSearchListener) {
        this.controller = controller;
        this.searchTerm = searchTerm;
        this.categoryFields = categoryFields;
        this.kioskKitCategoriesSearchListener = kioskKitCategoriesSearchListener;
    }

    @Override
    public void run() {
        this.controller._connectionHelper.searchCategoriesWithTerm(this.searchTerm, this.categoryFields, new SearchCategoriesListener(this));
    }
}
