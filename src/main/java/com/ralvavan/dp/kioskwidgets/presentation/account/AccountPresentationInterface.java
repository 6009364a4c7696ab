/*
 * Declares account unlinking. The presentation is given an account service and the issue,
 * subscription and title managers through setters, and unlinkAccount reports its outcome to an
 * AccountUnlinkPresentationListener.
 */
package com.ralvavan.dp.kioskwidgets.presentation.account;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

public interface AccountPresentationInterface {

    interface AccountUnlinkPresentationListener {
        /**
         * The outcome is reported only as a ConnectionError.
         */
        void onAccountUnlinked(ConnectionError connectionError);
    }

    void setAccountService(AccountServiceInterface accountService);

    void setIssueManager(IssueManagerInterface issueManager);

    void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager);

    void setTitleManager(TitleManagerInterface titleManager);

    void unlinkAccount(AccountUnlinkPresentationListener listener);
}

