/*
 * Hands out one presentation object per feature area (account, category, issue, restore, search,
 * subscription). Each object is created lazily on its first request, and later calls return that
 * same instance. Because the instance is cached, managers or services injected into a returned
 * presentation stay attached for every later caller of the same getter. The presentations are
 * built with no-argument constructors, so the factory wires none of their dependencies; the caller
 * must set them after the first get.
 */
package com.ralvavan.dp.kioskwidgets.presentation;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.presentation.account.AccountPresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.account.AccountPresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.issue.IssuePresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.issue.IssuePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.search.SearchPresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.search.SearchPresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;

/**
 * Default implementation of {@link KioskKitPresentationFactoryInterface}
 */
public class KioskKitPresentationFactoryImpl implements KioskKitPresentationFactoryInterface {

    //Context
    private Context _context;

    //PresentationInterfaces
    private AccountPresentationInterface _accountPresentation;
    /**
     * Each of these fields stays null until its getter first runs, then holds the single cached
     * instance for this factory.
     */
    private CategoryPresentationInterface _categoryPresentation;
    private IssuePresentationInterface _issuePresentation;
    private RestorePresentationInterface _restorePresentation;
    private SearchPresentationInterface _searchPresentationInterface;
    private SubscriptionPresentationInterface _subscriptionPresentation;

    /**
     * Only stores the context; no presentation is created until its getter is called.
     */
    public KioskKitPresentationFactoryImpl(final Context context) {
        this._context = context;
    }

    @Override
    public AccountPresentationInterface getAccountPresentation() {
        // A null field means the presentation has not been requested yet. The first call creates
        // it, and every later call returns that same object, so setters called on it earlier still
        // apply.
        if (_accountPresentation == null) {
            _accountPresentation = new AccountPresentationImpl();
        }
        return _accountPresentation;
    }

    @Override
    public CategoryPresentationInterface getCategoryPresentation() {
        if (_categoryPresentation == null) {
            _categoryPresentation = new CategoryPresentationImpl();
        }
        return _categoryPresentation;
    }

    @Override
    public IssuePresentationInterface getIssuePresentation() {
        if (_issuePresentation == null) {
            _issuePresentation = new IssuePresentationImpl();
        }
        return _issuePresentation;
    }

    @Override
    public RestorePresentationInterface getRestorePresentation() {
        if (_restorePresentation == null) {
            _restorePresentation = new RestorePresentationImpl();
        }
        return _restorePresentation;
    }

    @Override
    public SearchPresentationInterface getSearchPresentation() {
        // The field name differs from its siblings, but it follows the same lazy, cached pattern.
        if (_searchPresentationInterface == null) {
            _searchPresentationInterface = new SearchPresentationImpl();
        }
        return _searchPresentationInterface;
    }

    @Override
    public SubscriptionPresentationInterface getSubscriptionPresentation() {
        if (_subscriptionPresentation == null) {
            _subscriptionPresentation = new SubscriptionPresentationImpl();
        }
        return _subscriptionPresentation;
    }
}
