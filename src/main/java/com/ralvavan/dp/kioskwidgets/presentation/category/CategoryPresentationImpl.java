/*
 * Loads a category and the items it holds through three managers. The paged path first fetches the
 * category and reports it to the listener. It then reads the category's type of items to choose a
 * second request, for issues, titles or subcategories, under the same id. retrieveCategoryItems
 * skips the first fetch and takes the type from the caller. All three managers must be set through
 * their write-once setters before either retrieval runs, since each branch calls its manager
 * without a null check.
 */
package com.ralvavan.dp.kioskwidgets.presentation.category;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * Implementation of {@link CategoryPresentationInterface}
 */
public class CategoryPresentationImpl implements CategoryPresentationInterface {
    private CategoryManagerInterface _categoryManager;
    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;

    @Override
    public void retrieveCategoryAndItems(final String categoryId, final int rootFlags, final int limit, final int offset, final CategoryAndItemsListener listener) {
        // The category callback reports to the listener before anything else, even when category
        // is null and only the code and error carry information.
        _categoryManager.retrieveCategory(categoryId, rootFlags, new Callback<Category>() {
            @Override
            public void callback(@Nullable final Category category, final int code, @NonNull final ConnectionError error) {
                if (listener != null) {
                    listener.categoryGot(category, code, error);
                }

                // A null category ends the flow after categoryGot, and no item request is made.
                // The enum constant sits on the left of equals, so a null type of items matches no
                // branch instead of throwing. A type matching none of the three also makes no
                // second request.
                if (category != null) {
                    if (CategoryTypeOfItems.ISSUE.equals(category.getTypeOfItems())) {
                        // The fifth argument is passed as null. Unlike the title and subcategory
                        // branches, issuesGot is skipped when the list is null, so on an
                        // issue-list failure the listener hears only categoryGot.
                        _issueManager.retrieveIssueKioskListForCategory(categoryId, rootFlags, limit, offset, null, new Callback<List<IssueKiosk>>() {
                            @Override
                            public void callback(@Nullable List<IssueKiosk> item, int code, @NonNull ConnectionError error) {
                                if (item != null && listener != null) {
                                    listener.issuesGot(category, item, code, error);
                                }
                            }
                        });
                    } else if (CategoryTypeOfItems.TITLE.equals(category.getTypeOfItems())) {
                        // The captured category is handed back together with the items, so the
                        // listener can relate them to the parent it already received. A null list
                        // is still forwarded here with its code and error.
                        _titleManager.retrieveTitlesInCategoryID(categoryId, rootFlags, limit, offset, new Callback<List<Title>>() {
                            @Override
                            public void callback(@Nullable List<Title> item, int code, @NonNull ConnectionError error) {
                                if (listener != null) {
                                    listener.titlesGot(category, item, code, error);
                                }
                            }
                        });
                    } else if (CategoryTypeOfItems.CATEGORY.equals(category.getTypeOfItems())) {
                        _categoryManager.retrieveSubcategoriesInCategory(categoryId, rootFlags, limit, offset, new Callback<List<Category>>() {
                            @Override
                            public void callback(@Nullable List<Category> item, int code, @NonNull ConnectionError error) {
                                if (listener != null) {
                                    listener.subCategoriesGot(category, item, code, error);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void retrieveCategoryAndItems(final String categoryId, final int rootFlags, final CategoryAndItemsListener listener) {
        // Same flow as the paged overload, with -1 passed for both limit and offset.
        this.retrieveCategoryAndItems(categoryId, rootFlags, -1, -1, listener);
    }

    @Override
    public void retrieveCategoryItems(@NonNull String categoryId, @NonNull CategoryTypeOfItems categoryTypeOfItems, int rootFlags, final CategoryItemsListener listener) {
        // No category fetch happens here: the caller's categoryTypeOfItems selects the request
        // directly, and the manager overloads used take no limit or offset. Every branch forwards
        // the list even when it is null and tolerates a null listener. A type outside the three
        // makes no request and never calls the listener.
        if (CategoryTypeOfItems.ISSUE.equals(categoryTypeOfItems)) {

            _issueManager.retrieveIssueKioskListForCategory(categoryId, rootFlags, new Callback<List<IssueKiosk>>() {
                @Override
                public void callback(@Nullable List<IssueKiosk> item, int code, @NonNull ConnectionError error) {
                    if (listener != null) {
                        listener.issuesGot(item, code, error);
                    }
                }
            });

        } else if (CategoryTypeOfItems.TITLE.equals(categoryTypeOfItems)) {

            _titleManager.retrieveTitlesInCategoryID(categoryId, rootFlags, new Callback<List<Title>>() {
                @Override
                public void callback(@Nullable List<Title> item, int code, @NonNull ConnectionError error) {
                    if (listener != null) {
                        listener.titlesGot(item, code, error);
                    }
                }
            });

        } else if (CategoryTypeOfItems.CATEGORY.equals(categoryTypeOfItems)) {

            _categoryManager.retrieveSubcategoriesInCategory(categoryId, rootFlags, new Callback<List<Category>>() {
                @Override
                public void callback(@Nullable List<Category> item, int code, @NonNull ConnectionError error) {
                    if (listener != null) {
                        listener.subCategoriesGot(item, code, error);
                    }
                }
            });

        }
    }

    @Override
    public void setCategoryManager(CategoryManagerInterface categoryManager) {
        // Same write-once rule as the other setters: a repeat call prints a stack trace, keeps the
        // first manager and returns normally. A null argument leaves the slot unset.
        if (_categoryManager == null) {
            _categoryManager = categoryManager;
        } else {
            new RuntimeException("KioskKit Category Manager " + _categoryManager.getClass() + " has already been set. Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void setIssueManager(IssueManagerInterface issueManager) {
        if (_issueManager == null) {
            _issueManager = issueManager;
        } else {
            new RuntimeException("KioskKit Issue Manager " + _issueManager.getClass() + " has already been set. Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void setTitleManager(TitleManagerInterface titleManager) {
        if (_titleManager == null) {
            _titleManager = titleManager;
        } else {
            new RuntimeException("KioskKit Title Manager " + _titleManager.getClass() + " has already been set. Set this manager only once when application is starting.").printStackTrace();
        }
    }
}
