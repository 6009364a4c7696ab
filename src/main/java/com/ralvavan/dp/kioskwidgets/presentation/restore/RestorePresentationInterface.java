/*
 * Declares purchase restoration over a restore service and the issue, title and subscription
 * managers set on it. addListener takes the plain listener, which has only onPurchasesRestored.
 * restorePurchase takes the RestoreProgressionListener subtype, which adds start and progress
 * callbacks. getSkuListFailed returns SKUs as strings.
 */
package com.ralvavan.dp.kioskwidgets.presentation.restore;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.service.restore.interfaces.RestoreServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import java.util.List;

public interface RestorePresentationInterface {

    interface RestorePresentationListener {
        void onPurchasesRestored(ConnectionError error);
    }

    /**
     * A listener told once of a restoration that happened before it asked.
     */
    interface RestoreConsumer {
        String getUniqueConsumerID();

        void onNotifyRestoreOccurred();
    }

    void setRestoreServiceInterface(RestoreServiceInterface restoreService);

    void addListener(RestorePresentationListener listener);

    void removeListener(RestorePresentationListener listener);

    void restorePurchase(RestoreProgressionListener listener);

    List<String> getSkuListFailed();

    /**
     * The consumer passed here is named by its getUniqueConsumerID.
     */
    void beNotifiedFromPreviousRestoration(RestoreConsumer consumer);

    void setIssueManager(IssueManagerInterface issueManager);

    void setTitleManager(TitleManagerInterface titleManager);

    void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager);
}

