/*
 * Loads the data behind an issue detail screen: the issue itself by id, the other issues that
 * share its title bundle, and the title for a bundle id. Issues come from the issue manager and
 * titles from the title service, both taken from the application singleton in the constructor.
 * Unlike the category and spotlight controllers, these callbacks forward each result to a non-null
 * listener without filtering on cachedUsageStatusType.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitIssueGenericDetailControllerInterface;
import com.ralvavan.storekit.listener.StoreKitIssueGenericDetailControllerListener;

import java.util.List;

/**
 * Implementation of the StoreKitIssueGenericDetailControllerInterface.
 */
public class StoreKitIssueGenericDetailControllerImpl implements StoreKitIssueGenericDetailControllerInterface {

    // Instance of the IssueManagerInterface.
    protected IssueManagerInterface _issueManager;
    // Instance of the TitleServiceInterface.
    protected TitleServiceInterface _titleService;

    public StoreKitIssueGenericDetailControllerImpl(Context context) {
        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
        _titleService = StoreKitApplication.getInstance().getKioskKitServiceFactory().getTitleService();
    }

    @Override
    public void loadIssue(String issueId, final StoreKitIssueGenericDetailControllerListener listener) {
        _issueManager.retrieveIssueKiosk(issueId, 259, new Callback<IssueKiosk>() {
            @Override
            public void callback(@Nullable IssueKiosk issueKiosk, int cachedUsageStatusType, @NonNull ConnectionError connectionError) {
                // issueKiosk may be null; it is forwarded unchanged together with the connection
                // error, so the listener must handle both.
                if (listener != null) {
                    listener.issueLoaded(issueKiosk, connectionError);
                }
            }
        });
    }

    @Override
    public void loadSimilarIssues(Issue issue, final StoreKitIssueGenericDetailControllerListener listener) {
        // Similar issues are found by the title bundle id of the given issue, so issue must be
        // non-null, because its bundle id is read before any request is made.
        _issueManager.retrieveIssueKioskListForTitle(issue.getTitleBundleId(), 259, new Callback<List<IssueKiosk>>() {
            @Override
            public void callback(@Nullable List<IssueKiosk> issues, int cachedUsageStatusType, @NonNull ConnectionError connectionError) {
                if (listener != null) {
                    // The list is passed as received, even when null or empty, with the error.
                    listener.similarIssuesLoaded(issues, connectionError);
                }
            }
        });
    }

    @Override
    public void getTitle(String titleBundleId, final TitleListener listener) {
        _titleService.retrieveTitleByBundleID(titleBundleId, 259, new Callback<Title>() {
            @Override
            public void callback(@Nullable Title title, int cachedUsageStatusType, @NonNull ConnectionError connectionError) {
                if (listener != null) {
                    // This listener receives the raw cachedUsageStatusType instead of the
                    // connection error, so the caller judges the cache state itself and sees no
                    // error value.
                    listener.onTitleGot(title, cachedUsageStatusType);
                }
            }
        });
    }
}
