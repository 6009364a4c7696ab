/*
 * Callbacks for loading a category's details: the category itself, its sub-categories, its titles
 * and its issues each arrive in a separate call, and every call carries a ConnectionError
 * argument.
 */
package com.ralvavan.storekit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * Listener of the category detail controller
 */
public interface StoreKitCategoryDetailControllerListener {

    void categoryLoaded(Category category, ConnectionError connectionError);

    /**
     * Each of the three list callbacks also passes the Category it relates to, so a receiver can
     * tell which category a list belongs to.
     */
    void categorySubCategoriesLoaded(List<Category> categories, Category category, ConnectionError connectionError);

    void categoryTitlesLoaded(List<Title> titles, Category category, ConnectionError connectionError);

    void categoryIssuesLoaded(List<IssueKiosk> issues, Category category, ConnectionError connectionError);
}
