/*
 * Declares a factory with one getter for each presentation layer: account, category, issue,
 * restore, search and subscription. Each presentation it returns takes its managers or services
 * through setters of its own.
 */
package com.ralvavan.dp.kioskwidgets.presentation;

import com.ralvavan.dp.kioskwidgets.presentation.account.AccountPresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.issue.IssuePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.search.SearchPresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;

public interface KioskKitPresentationFactoryInterface {

    AccountPresentationInterface getAccountPresentation();

    CategoryPresentationInterface getCategoryPresentation();

    IssuePresentationInterface getIssuePresentation();

    RestorePresentationInterface getRestorePresentation();

    SearchPresentationInterface getSearchPresentation();

    SubscriptionPresentationInterface getSubscriptionPresentation();
}

