/*
 * Loads a category together with its subcategories, titles and issues through the category
 * presentation taken from the application singleton. It passes each part to the detail listener as
 * it arrives. One retrieveCategoryAndItems call registers a single listener whose four callbacks
 * map one to one onto the controller listener's four methods. The category itself is forwarded
 * whenever a listener is present. Each list part is dropped when it is null or empty while bit
 * 0x10000 of cachedUsageStatusType is set.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.presentation.category.CategoryPresentationInterface;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.StoreKitCategoryDetailControllerInterface;
import com.ralvavan.storekit.listener.StoreKitCategoryDetailControllerListener;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implementation of the StoreKitCategoryDetailControllerInterface.
 */
public class StoreKitCategoryDetailControllerImpl implements StoreKitCategoryDetailControllerInterface {

    // Context that can be used by the implementation.
    protected Context _context;
    // Instance of the CategoryPresentationInterface.
    protected CategoryPresentationInterface _categoryPresentation;

    public StoreKitCategoryDetailControllerImpl(Context context) {
        _context = context;
        _categoryPresentation = StoreKitApplication.getInstance().getKioskKitPresentationFactory().getCategoryPresentation();
    }

    @Override
    public void loadCategoryAndItems(String categoryId, final StoreKitCategoryDetailControllerListener listener) {
        // The listener parameter is captured by the anonymous callback, which is why it is final;
        // every callback below checks it for null before use.
        _categoryPresentation.retrieveCategoryAndItems(categoryId, 259, new CategoryPresentationInterface.CategoryAndItemsListener() {
            @Override
            public void categoryGot(Category category, int cachedUsageStatusType, ConnectionError connectionError) {
                // No cache-status filter applies here: the category is forwarded even when null,
                // together with its connection error.
                if (listener != null) {
                    listener.categoryLoaded(category, connectionError);
                }
            }

            @Override
            public void subCategoriesGot(Category category, List<Category> childrenCategories, int cachedUsageStatusType, ConnectionError connectionError) {
                // CollectionUtils.isNotEmpty treats null as empty. For example, status 0x10000
                // with an empty or null list is dropped, while status 0 with an empty list is
                // forwarded so the listener can show an empty result or the error.
                if (CollectionUtils.isNotEmpty(childrenCategories) || (cachedUsageStatusType & 0x10000) == 0) {
                    if (listener != null) {
                        listener.categorySubCategoriesLoaded(childrenCategories, category, connectionError);
                    }
                }
            }

            @Override
            public void titlesGot(Category category, List<Title> titles, int cachedUsageStatusType, ConnectionError connectionError) {
                // The same null-or-empty filter as for subcategories, applied to the title list.
                if (CollectionUtils.isNotEmpty(titles) || (cachedUsageStatusType & 0x10000) == 0) {
                    if (listener != null) {
                        listener.categoryTitlesLoaded(titles, category, connectionError);
                    }
                }
            }

            @Override
            public void issuesGot(Category category, List<IssueKiosk> issues, int cachedUsageStatusType, ConnectionError connectionError) {
                // The same filter again, applied to the issue list; the parent category is passed
                // along so the listener can match the list to it.
                if (CollectionUtils.isNotEmpty(issues) || (cachedUsageStatusType & 0x10000) == 0) {
                    if (listener != null) {
                        listener.categoryIssuesLoaded(issues, category, connectionError);
                    }
                }
            }
        });
    }
}
