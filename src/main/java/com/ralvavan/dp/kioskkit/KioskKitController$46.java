package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesSearchListener;

import java.util.Map;

/**
 * Searches categories by term. The term is kept so the listener gets it back with the results. It
 * is not checked for null or empty.
 */
class KioskKitController$46 implements Runnable {
    final KioskKitController this$0;
    final Map val$categoryFields;
    final KioskKitCategoriesSearchListener val$kioskKitCategoriesSearchListener;
    final String val$searchTerm;

    KioskKitController$46(KioskKitController this$0, String searchTerm, Map categoryFields, KioskKitCategoriesSearchListener kioskKitCategoriesSearchListener) {
        this.this$0 = this$0;
        this.val$searchTerm = searchTerm;
        this.val$categoryFields = categoryFields;
        this.val$kioskKitCategoriesSearchListener = kioskKitCategoriesSearchListener;
    }

    @Override
    public void run() {
        this.this$0._connectionHelper.searchCategoriesWithTerm(this.val$searchTerm, this.val$categoryFields, new KioskKitController$46$1(this));
    }
}
