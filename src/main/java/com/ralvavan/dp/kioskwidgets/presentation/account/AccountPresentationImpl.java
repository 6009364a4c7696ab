/*
 * Unlinks the device from the user account by asking the account service to do it. When the
 * service reports back, it clears the subscription, issue and title manager caches before passing
 * the result on. Its four collaborators are injected through write-once setters. All of them must
 * be set before unlinkAccount runs, because both the service call and the cache clearing
 * dereference them without checks.
 */
package com.ralvavan.dp.kioskwidgets.presentation.account;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

/**
 * Implementation of {@link AccountPresentationInterface}
 */
public class AccountPresentationImpl implements AccountPresentationInterface {
    private AccountServiceInterface _accountService;
    private IssueManagerInterface _issueManager;
    private SubscriptionManagerInterface _subscriptionManager;
    private TitleManagerInterface _titleManager;

    /**
     * Called only from the unlink callback. A manager that was never set throws a
     * NullPointerException here, before the listener is told anything.
     */
    private void invalidateCaches() {
        _subscriptionManager.invalidateCaches();
        _issueManager.invalidateCaches();
        _titleManager.invalidateCaches();
    }

    @Override
    public void setAccountService(AccountServiceInterface accountService) {
        // Write-once rule shared by all four setters: the first non-null value sticks. A second
        // call only prints a stack trace and keeps the original, and the exception is never
        // thrown. Passing null leaves the slot open for a later call.
        if (_accountService == null) {
            _accountService = accountService;
        } else {
            new RuntimeException("KioskKit Account Service " + _accountService.getClass() + " has already been set. Set this service only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void setIssueManager(IssueManagerInterface issueManager) {
        if (_issueManager == null) {
            _issueManager = issueManager;
        } else {
            new RuntimeException("KioskKit Issue Manager " + _issueManager.getClass() + " has already been set. Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager) {
        if (_subscriptionManager == null) {
            _subscriptionManager = subscriptionManager;
        } else {
            new RuntimeException("KioskKit Subscription Manager " + _subscriptionManager.getClass() + " has already been set. Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void setTitleManager(TitleManagerInterface titleManager) {
        if (_titleManager == null) {
            _titleManager = titleManager;
        } else {
            new RuntimeException("KioskKit Title Manager " + _titleManager.getClass() + " has already been set. Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void unlinkAccount(final AccountUnlinkPresentationListener listener) {
        _accountService.unlinkDeviceWithUser(new OnAccountUnlinkedListener() {
            @Override
            public void onAccountUnlinked(ConnectionError connectionError) {
                // Runs on every outcome, including a failed unlink where connectionError reports a
                // problem. It always runs before the listener is notified, so the listener reacts
                // after invalidation has happened.
                invalidateCaches();

                // The listener is used without a null check, so callers must pass one.
                listener.onAccountUnlinked(connectionError);
            }
        });
    }
}
