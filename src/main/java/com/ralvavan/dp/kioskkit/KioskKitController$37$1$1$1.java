package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.CollectionsUtils;

/**
 * Keeps only the issues the controller reports as available. Applied to the issues fetched by id.
 */
class KioskKitController$37$1$1$1 implements CollectionsUtils.Predicate<Issue> {
    final KioskKitController$37$1$1 this$0;

    KioskKitController$37$1$1$1(KioskKitController$37$1$1 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public boolean apply(Issue input) {
        return this.this$0.this$0.this$0.this$0.isIssueAvailable(input);
    }
}
