/*
 * Hands out one lazily created instance for each service type, all built from the context given at
 * construction. Each getter checks its own field, creates the implementation on the first call and
 * returns that same object on later calls. Callers holding one factory therefore share service
 * instances, while a separate factory builds its own.
 */
package com.ralvavan.dp.kioskkit.service;

import android.content.Context;

import com.ralvavan.dp.kioskkit.service.account.AccountServiceImpl;
import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.dp.kioskkit.service.category.CategoryServiceImpl;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskkit.service.featureditem.FeaturedItemServiceImpl;
import com.ralvavan.dp.kioskkit.service.featureditem.interfaces.FeaturedItemServiceInterface;
import com.ralvavan.dp.kioskkit.service.issue.IssueServiceImpl;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskkit.service.readinghistory.ReadingHistoryService;
import com.ralvavan.dp.kioskkit.service.readinghistory.ReadingHistoryServiceImpl;
import com.ralvavan.dp.kioskkit.service.restore.RestoreServiceImpl;
import com.ralvavan.dp.kioskkit.service.restore.interfaces.RestoreServiceInterface;
import com.ralvavan.dp.kioskkit.service.search.SearchServiceImp;
import com.ralvavan.dp.kioskkit.service.search.SearchServiceInterface;
import com.ralvavan.dp.kioskkit.service.subscription.SubscriptionServiceImpl;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.TitleServiceImpl;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;

/**
 * Implements KioskKitServiceFactoryInterface, so callers can depend on the interface while this
 * class chooses which implementation each getter returns.
 */
public class KioskKitServiceFactoryImpl implements KioskKitServiceFactoryInterface {

    /**
     * Passed unchanged to every service constructor; no service exists until its getter is first
     * called.
     */
    private Context _context;
    private AccountServiceInterface _accountServiceInterface;
    private CategoryServiceInterface _categoryService;
    private FeaturedItemServiceInterface _featuredItemService;
    private IssueServiceInterface _issueService;
    private ReadingHistoryService _readingHistoryService;
    private RestoreServiceInterface _restoreServiceInterface;
    private SearchServiceInterface _searchService;
    private SubscriptionServiceInterface _subscriptionServiceInterface;
    private TitleServiceInterface _titleService;

    public KioskKitServiceFactoryImpl(Context context) {
        this._context = context;
    }

    @Override
    public AccountServiceInterface getAccountService() {
        // Null means not yet built; the field is never reset once assigned, so the account service
        // lives as long as this factory.
        if (_accountServiceInterface == null) {
            _accountServiceInterface = new AccountServiceImpl(_context);
        }

        return _accountServiceInterface;
    }

    @Override
    public CategoryServiceInterface getCategoryService() {
        if (_categoryService == null) {
            _categoryService = new CategoryServiceImpl(_context);
        }

        return _categoryService;
    }

    @Override
    public FeaturedItemServiceInterface getFeaturedItemService() {
        if (_featuredItemService == null) {
            _featuredItemService = new FeaturedItemServiceImpl(_context);
        }

        return _featuredItemService;
    }

    @Override
    public IssueServiceInterface getIssueService() {
        if (_issueService == null) {
            // As with the other getters, a second call returns the object built here, along with
            // whatever state the issue service has gathered.
            _issueService = new IssueServiceImpl(_context);
        }

        return _issueService;
    }

    @Override
    public ReadingHistoryService getReadingHistoryService() {
        if (_readingHistoryService == null) {
            _readingHistoryService = new ReadingHistoryServiceImpl(_context);
        }

        return _readingHistoryService;
    }

    @Override
    public RestoreServiceInterface getRestoreService() {
        if (_restoreServiceInterface == null) {
            _restoreServiceInterface = new RestoreServiceImpl(_context);
        }

        return _restoreServiceInterface;
    }

    @Override
    public SearchServiceInterface getSearchService() {
        if (_searchService == null) {
            // Built by SearchServiceImp, the implementation this factory pairs with
            // SearchServiceInterface.
            _searchService = new SearchServiceImp(_context);
        }

        return _searchService;
    }

    @Override
    public SubscriptionServiceInterface getSubscriptionService() {
        if (_subscriptionServiceInterface == null) {
            _subscriptionServiceInterface = new SubscriptionServiceImpl(_context);
        }

        return _subscriptionServiceInterface;
    }

    @Override
    public TitleServiceInterface getTitleService() {
        if (_titleService == null) {
            // Adding a service means adding a field plus a getter that follows this same
            // null-check pattern.
            _titleService = new TitleServiceImpl(_context);
        }

        return _titleService;
    }
}
