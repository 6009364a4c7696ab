/*
 * Fetches one issue kiosk for a spotlight element through the issue manager taken from the
 * application singleton. It gets either the first ready-for-sale issue of a category or an issue
 * by its id. Both methods give the manager a callback that passes one result to the listener. Both
 * drop a callback that carries no result while bit 0x10000 of cachedUsageStatusType is set.
 */
package com.ralvavan.storekit.controller.implement;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.query.IssueCategoryQuery;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreElementSpotlightControllerInterface;

import java.util.List;

public class StoreElementSpotlightControllerImpl implements StoreElementSpotlightControllerInterface {

    private IssueManagerInterface _issueManager;

    public StoreElementSpotlightControllerImpl() {
        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
    }

    @Override
    public void getFirstIssueKioskFromCategory(String categoryId, final StoreElementSpotlightControllerListener listener) {
        // The limit of 1 asks for a single issue, because only the first element is ever read
        // below; only issues in ReadyForSale availability qualify.
        IssueCategoryQuery query = new IssueCategoryQuery.Builder(categoryId)
                .setLimit(1).setIssueAvailability(ConnectionGlobals.IssueAvailability.ReadyForSale).build();
        _issueManager.retrieveIssueKioskListForCategory(259, query, new Callback<List<IssueKiosk>>() {
            @Override
            public void callback(@Nullable List<IssueKiosk> issueKioskList, int cachedUsageStatusType, @NonNull ConnectionError connectionError) {
                // Forwards when the list has an item or when bit 0x10000 is clear. For example, an
                // empty list with status 0x10001 is dropped silently, while an empty list with
                // status 0x00001 is forwarded as null. A null listener receives nothing.
                if (listener != null && (issueKioskList != null && !issueKioskList.isEmpty() || (cachedUsageStatusType & 0x10000) == 0)) {
                    // Only the first element is passed on; a null or empty list yields a null
                    // issue alongside the error.
                    listener.onIssueKioskGot(issueKioskList != null && !issueKioskList.isEmpty() ? issueKioskList.get(0) : null, connectionError);
                }
            }
        });
    }

    @Override
    public void getIssueKiosk(String issueId, final StoreElementSpotlightControllerListener listener) {
        _issueManager.retrieveIssueKiosk(issueId, 259, new Callback<IssueKiosk>() {
            @Override
            public void callback(@Nullable IssueKiosk issueKiosk, int cachedUsageStatusType, @NonNull ConnectionError connectionError) {
                // The same rule as the category lookup: a null issue is forwarded only when bit
                // 0x10000 is clear, and a non-null issue is forwarded whatever the bit.
                if (listener != null && (issueKiosk != null || (cachedUsageStatusType & 0x10000) == 0)) {
                    listener.onIssueKioskGot(issueKiosk, connectionError);
                }
            }
        });
    }
}
