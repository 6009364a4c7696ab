/*
 * Receives the results of category requests. For subcategories, SubcategoriesTask first calls
 * onRequestSubcategoriesGot on the UI thread, then onRequestSubcategoriesPersisted after it
 * deletes children the server no longer returns and saves the new list.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface KioskKitCategoriesListener {
    void onError(int flags1, ConnectionError connectionError);

    void onRequestCategoriesGot(List<Category> categories, int flags1, ConnectionError connectionError);

    void onRequestCategoriesPersisted(List<Category> categories, int errorTypeFlags, ConnectionError error);

    void onNoItems(int flags1, ConnectionError connectionError);

    void onMetadataValuesGot(HashMap<String, Object> hashMap, ConnectionError connectionError);

    void onIssuesMetadataGot(HashMap<String, Object> hashMap, ConnectionError connectionError);

    void onRequestIssuesAndCategoriesGot(String parentCategoryId, List<Issue> issues, List<Category> categories, int errorTypeFlags, ConnectionError error);

    void onRequestIssuesAndCategoriesPersisted(String parentCategoryId, List<Issue> issues, List<Category> categories, int errorTypeFlags, ConnectionError error);

    /**
     * Receives a copy of the converted list before it is saved, so edits made here do not reach
     * the database. The background save waits for this call, but only up to a bounded time.
     */
    void onRequestSubcategoriesGot(String categoryId, List<Category> subcategories, int errorTypeFlags, ConnectionError error);

    /**
     * Receives the list that was actually saved, not the copy given to the Got callback.
     */
    void onRequestSubcategoriesPersisted(String categoryId, List<Category> subcategories, int errorTypeFlags, ConnectionError error);

    void onRequestTitlesAndCategoriesGot(String parentCategoryId, List<Title> titles, List<Category> categories, int errorTypeFlags, ConnectionError error);

    void onRequestTitlesAndCategoriesPersisted(String parentCategoryId, List<Title> titles, List<Category> categories, int errorTypeFlags, ConnectionError error);
}
