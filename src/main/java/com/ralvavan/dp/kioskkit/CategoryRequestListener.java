/*
 * Takes the connection layer's answers for one category request and passes them to the
 * KioskKitCategoriesListener held by the CategoryRequest in runnable. For issue, title and
 * subcategory results, a successful ConnectionError hands the raw lists to a background task
 * (IssuesAndCategoriesTask, TitlesAndCategoriesTask or SubcategoriesTask) that does the
 * converting. Any other error reaches the listener at once, with the request's categoryId and null
 * lists. Each callback checks the listener for null first, so a request built without one drops
 * these reports.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Routes the connection results for one category request to the listener captured in runnable.
 * On success, converting and saving move to a background task. On failure, the listener is told
 * directly.
 */
class CategoryRequestListener
implements ItemsForCategoryListener
{
    /**
     * The request whose categoryId and listener every callback reads; SubcategoriesTask reads it
     * back through this field.
     */
    final CategoryRequest runnable;

    CategoryRequestListener(final CategoryRequest runnable) {
        this.runnable = runnable;
    }

    /**
     * Passes a general failure through unchanged and without the categoryId; unlike the finished
     * callbacks it has no success branch.
     */
    public void onError(final int flags, final ConnectionError connectionError) {
        if (this.runnable.kioskKitCategoriesListener != null) {
            this.runnable.kioskKitCategoriesListener.onError(flags, connectionError);
        }
    }
    
    @Override
    public void onIssuesForCategoryFinished(final List<IssueInfo> issues, final List<CategoryInfo> categories, final int flags, final ConnectionError connectionError) {
        if (ConnectionError.isSuccess(connectionError)) {
            // On success the listener is not called here; reporting is left to the task.
            new IssuesAndCategoriesTask(this, categories, issues, flags, connectionError).submit(new Void[0]);
            return;
        }
        // Failure path: both lists are passed as null, so a listener must check the error before
        // reading them.
        if (this.runnable.kioskKitCategoriesListener != null) {
            this.runnable.kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(this.runnable.categoryId, null, null, flags, connectionError);
        }
    }
    
    @Override
    public void onNoItems(final int flags, final ConnectionError connectionError) {
        // An empty result has its own callback, again without the categoryId.
        if (this.runnable.kioskKitCategoriesListener != null) {
            this.runnable.kioskKitCategoriesListener.onNoItems(flags, connectionError);
        }
    }
    
    @Override
    public void onSubcategoriesForCategoryFinished(final List<CategoryInfo> categories, final int flags, final ConnectionError connectionError) {
        // Subcategories are converted, handed to the UI and then saved in
        // SubcategoriesTask.
        if (ConnectionError.isSuccess(connectionError)) {
            new SubcategoriesTask(this, categories, flags, connectionError).submit(new Void[0]);
            return;
        }
        if (this.runnable.kioskKitCategoriesListener != null) {
            this.runnable.kioskKitCategoriesListener.onRequestSubcategoriesGot(this.runnable.categoryId, null, flags, connectionError);
        }
    }
    
    @Override
    public void onTitlesForCategoryFinished(final List<TitleInfo> titles, final List<CategoryInfo> categories, final int flags, final ConnectionError connectionError) {
        if (ConnectionError.isSuccess(connectionError)) {
            new TitlesAndCategoriesTask(this, categories, titles, flags, connectionError).submit(new Void[0]);
            return;
        }
        if (this.runnable.kioskKitCategoriesListener != null) {
            this.runnable.kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(this.runnable.categoryId, null, null, flags, connectionError);
        }
    }
    
    /**
     * Pairs a category list with an issue list so both can be passed along together; the fields
     * are plain and unchecked.
     */
    class CategoryIssueItem
    {
        List<Category> categoryListToSave;
        List<Issue> issueListToSave;
        
        public CategoryIssueItem(final List<Category> categoryListToSave, final List<Issue> issueListToSave) {
            this.categoryListToSave = categoryListToSave;
            this.issueListToSave = issueListToSave;
        }
    }
}
