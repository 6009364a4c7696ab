/*
 * Loads an issue, issues similar to a loaded one, and the title of a bundle id.
 */
package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.listener.StoreKitIssueGenericDetailControllerListener;

/**
 * Controller of the issue detail view
 */
public interface StoreKitIssueGenericDetailControllerInterface {

    void loadIssue(String issueId, StoreKitIssueGenericDetailControllerListener listener);

    void loadSimilarIssues(Issue issue, StoreKitIssueGenericDetailControllerListener listener);

    void getTitle(String titleBundleId, TitleListener listener);

    interface TitleListener {
        /**
         * The title comes with an int of access rights for it.
         */
        void onTitleGot(Title title, int accessRights);
    }
}
