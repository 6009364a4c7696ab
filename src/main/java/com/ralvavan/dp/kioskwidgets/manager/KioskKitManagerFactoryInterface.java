/*
 * Declares a factory that hands out the category, issue, subscription and title managers, plus a
 * memory manager for downloaded zave files.
 */
package com.ralvavan.dp.kioskwidgets.manager;

import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.memory.ZaveMemoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

import java.io.File;

public interface KioskKitManagerFactoryInterface {

    CategoryManagerInterface getCategoryManager();

    IssueManagerInterface getIssueManager();

    SubscriptionManagerInterface getSubscriptionManager();

    TitleManagerInterface getTitleManager();

    /**
     * This is the only getter that takes an argument: the File path handed to the memory manager
     * it returns.
     */
    ZaveMemoryManagerInterface getZaveMemoryManager(File path);
}
