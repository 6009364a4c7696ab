/*
 * Single access point that hands out the kiosk's services, with one getter per service area.
 * Callers obtain each service through it rather than building one directly. Most getters return an
 * interface type, so the factory's implementation decides which concrete service stands behind
 * each.
 */
package com.ralvavan.dp.kioskkit.service;

import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskkit.service.featureditem.interfaces.FeaturedItemServiceInterface;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskkit.service.readinghistory.ReadingHistoryService;
import com.ralvavan.dp.kioskkit.service.restore.interfaces.RestoreServiceInterface;
import com.ralvavan.dp.kioskkit.service.search.SearchServiceInterface;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;

public interface KioskKitServiceFactoryInterface {
    AccountServiceInterface getAccountService();

    CategoryServiceInterface getCategoryService();

    FeaturedItemServiceInterface getFeaturedItemService();

    IssueServiceInterface getIssueService();

    /**
     * Unlike the other getters, this one returns ReadingHistoryService itself rather than a type
     * ending in Interface.
     */
    ReadingHistoryService getReadingHistoryService();

    RestoreServiceInterface getRestoreService();

    SearchServiceInterface getSearchService();

    SubscriptionServiceInterface getSubscriptionService();

    TitleServiceInterface getTitleService();
}

