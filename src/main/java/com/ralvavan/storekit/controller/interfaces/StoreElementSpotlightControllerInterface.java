/*
 * Finds the issue shown by a spotlight card, either the first one of a category or one named by
 * id.
 */
package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

/**
 * Controller of the spotlight card
 */
public interface StoreElementSpotlightControllerInterface {

    void getFirstIssueKioskFromCategory(String categoryId, StoreElementSpotlightControllerListener listener);

    void getIssueKiosk(String issueId, StoreElementSpotlightControllerListener listener);

    interface StoreElementSpotlightControllerListener {
        /**
         * The issue and the connection error arrive together in this single callback for both
         * lookups.
         */
        void onIssueKioskGot(IssueKiosk issueKiosk, ConnectionError error);
    }
}
