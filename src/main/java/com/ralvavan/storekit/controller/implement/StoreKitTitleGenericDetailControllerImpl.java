/*
 * Loads a title and then its issues, chaining the two requests so the issue request starts only
 * after the title callback has run. Both managers come from the application singleton. The title
 * result is forwarded unfiltered. The issue list is dropped when it is null or empty while bit
 * 0x10000 of cachedUsageStatusType is set.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitTitleGenericDetailControllerInterface;
import com.ralvavan.storekit.listener.StoreKitTitleGenericDetailControllerListener;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implementation of the StoreKitTitleGenericDetailControllerInterface.
 */
public class StoreKitTitleGenericDetailControllerImpl implements StoreKitTitleGenericDetailControllerInterface {

    // Instance of the IssueManagerInterface.
    private IssueManagerInterface _issueManager;
    // Instance of the TitleManagerInterface.
    private TitleManagerInterface _titleManager;

    public StoreKitTitleGenericDetailControllerImpl(Context context) {
        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
        _titleManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getTitleManager();
    }

    @Override
    public void loadTitleAndIssues(final String titleId, final StoreKitTitleGenericDetailControllerListener listener) {
        _titleManager.retrieveTitleByBundleID(titleId, 259, new Callback<Title>() {
            @Override
            public void callback(@Nullable final Title title, int cachedUsageStatusType, @NonNull ConnectionError connectionError) {
                if (listener != null) {
                    // The title is reported first, even when null, so the listener has it before
                    // any issue list arrives.
                    listener.titleLoaded(title, connectionError);
                }

                // Started inside the title callback even when the title is null or an error
                // occurred, using the same titleId. If the title callback runs more than once,
                // each run starts another issue request.
                _issueManager.retrieveIssueKioskListForTitle(titleId, 259, new Callback<List<IssueKiosk>>() {
                    @Override
                    public void callback(@Nullable List<IssueKiosk> issues, int cachedUsageStatusType, @NonNull ConnectionError connectionError) {
                        // For example, status 0x10000 with an empty or null list sends nothing,
                        // while status 0 with an empty list reports an empty result.
                        if (CollectionUtils.isNotEmpty(issues) || (cachedUsageStatusType & 0x10000) == 0) {
                            if (listener != null) {
                                // The title captured from the outer callback is passed with the
                                // issues so the listener can pair them.
                                listener.issuesLoaded(issues, title, connectionError);
                            }
                        }
                    }
                });
            }
        });
    }
}
