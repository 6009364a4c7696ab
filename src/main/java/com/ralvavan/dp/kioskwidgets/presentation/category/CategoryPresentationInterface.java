/*
 * Declares category browsing over the category, issue and title managers set on it.
 * retrieveCategoryAndItems reports a category with its issues, titles and subcategories, and
 * retrieveCategoryItems reports the one kind of item chosen by CategoryTypeOfItems.
 */
package com.ralvavan.dp.kioskwidgets.presentation.category;

import java.util.List;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.connection.error.ConnectionError;
import android.support.annotation.NonNull;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

public interface CategoryPresentationInterface {

    /**
     * Each callback carries the Category it belongs to, an int code and a ConnectionError, so
     * results for several categories can be told apart.
     */
    interface CategoryAndItemsListener {
        void categoryGot(Category category, int code, ConnectionError error);

        void issuesGot(Category category, List<IssueKiosk> issues, int code, ConnectionError error);

        void titlesGot(Category category, List<Title> titles, int code, ConnectionError error);

        void subCategoriesGot(Category category, List<Category> subCategories, int code, ConnectionError error);
    }

    /**
     * This listener has the issue, title and subcategory callbacks of CategoryAndItemsListener,
     * without the category callback and without the Category argument.
     */
    interface CategoryItemsListener {
        void issuesGot(List<IssueKiosk> issues, int code, ConnectionError error);

        void titlesGot(List<Title> titles, int code, ConnectionError error);

        void subCategoriesGot(List<Category> subCategories, int code, ConnectionError error);
    }

    /**
     * limit and offset page the items, and the three-argument form takes no paging.
     */
    void retrieveCategoryAndItems(String categoryId, int rootFlags, int limit, int offset, CategoryAndItemsListener listener);

    void retrieveCategoryAndItems(String categoryId, int rootFlags, CategoryAndItemsListener listener);

    void retrieveCategoryItems(@NonNull String categoryId, @NonNull CategoryTypeOfItems categoryTypeOfItems, int rootFlags, CategoryItemsListener listener);

    void setCategoryManager(CategoryManagerInterface categoryManager);

    void setIssueManager(IssueManagerInterface issueManager);

    void setTitleManager(TitleManagerInterface titleManager);
}

