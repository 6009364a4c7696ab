/*
 * Hands out one manager of each kind per factory instance, creating each lazily on first request
 * with the context given at construction. Later calls return the cached instance, so every caller
 * sharing this factory shares the same category, issue, subscription, title and memory managers
 * and any state they hold.
 */
package com.ralvavan.dp.kioskwidgets.manager;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.manager.category.CategoryManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.memory.ZaveMemoryManager;
import com.ralvavan.dp.kioskwidgets.manager.memory.ZaveMemoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.SubscriptionManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

import java.io.File;

public class KioskKitManagerFactoryImpl implements KioskKitManagerFactoryInterface {

    /**
     * Passed to every manager constructor; it is never replaced after construction.
     */
    private Context _context;

    private CategoryManagerInterface _categoryManager;
    private IssueManagerInterface _issueManager;
    private SubscriptionManagerInterface _subscriptionManager;
    private TitleManagerInterface _titleManager;
    private ZaveMemoryManagerInterface _zaveMemoryManager;

    public KioskKitManagerFactoryImpl(Context context) {
        _context = context;
    }

    @Override
    public CategoryManagerInterface getCategoryManager() {
        // Null means not yet created; once set, the field is never cleared by this class.
        if (_categoryManager == null) {
            _categoryManager = new CategoryManagerImpl(_context);
        }
        return _categoryManager;
    }

    @Override
    public IssueManagerInterface getIssueManager() {
        if (_issueManager == null) {
            _issueManager = new IssueManagerImpl(_context);
        }
        return _issueManager;
    }

    @Override
    public SubscriptionManagerInterface getSubscriptionManager() {
        if (_subscriptionManager == null) {
            _subscriptionManager = new SubscriptionManagerImpl(_context);
        }
        return _subscriptionManager;
    }

    @Override
    public TitleManagerInterface getTitleManager() {
        if (_titleManager == null) {
            _titleManager = new TitleManagerImpl(_context);
        }
        return _titleManager;
    }

    @Override
    public ZaveMemoryManagerInterface getZaveMemoryManager(File path) {
        if (_zaveMemoryManager == null) {
            _zaveMemoryManager = new ZaveMemoryManager(path);
        }
        return _zaveMemoryManager;
    }
}
