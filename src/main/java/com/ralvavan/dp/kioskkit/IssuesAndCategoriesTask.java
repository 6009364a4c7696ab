package com.ralvavan.dp.kioskkit;

import android.os.Handler;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Categories are always transformed and saved recursively. Skus, the UI notification, and all
 * issue, category and link persistence happen only when a categories listener is set.
 */
class IssuesAndCategoriesTask extends BaseAsyncTask<Void, Void, CategoryRequestListener.CategoryIssueItem>
{
    final CategoryRequestListener listener;
    final List subcategoriesInfo;
    final List issuesInfo;
    final int flag;
    final ConnectionError error;
    
    final Object dbLock;
    final AtomicBoolean skusUpdated;

    
    IssuesAndCategoriesTask(CategoryRequestListener listener, List subcategoriesInfo, List issuesInfo, int flag, ConnectionError error)
    {
        dbLock = new Object();
        skusUpdated = new AtomicBoolean(false);
        
        this.listener = listener;
        this.subcategoriesInfo = subcategoriesInfo;
        this.issuesInfo = issuesInfo;
        this.flag = flag;
        this.error = error;
    }

    @Override
    protected CategoryRequestListener.CategoryIssueItem doInBackground(Void... params) 
    {  
        /** Transform categories entities **/
        // transform the entities sent by the server to local entities
        final List<Category> categories = 
                listener.runnable.controller.transformCategoryInfoToCategory(subcategoriesInfo);
        // create recursively all categories needed
        final Category parentCategory = 
                listener.runnable.controller.getOrCreateCategory(listener.runnable.categoryId);
        final Category finalCategory = 
                listener.runnable.controller.
                saveCategoriesRecursively(parentCategory, categories);

        /* save issues and relation Category -> Issue */
        // transform all the entities
        IssueInfosToIssuesTransformer transformer =
                new IssueInfosToIssuesTransformer(null, issuesInfo);                
        transformer.transform();
                
        final List<Issue> issues = transformer.getIssuesToSave();
        
        // make sure every issue has a sources collection
        for(Issue issue : issues)
        {
            if(issue.getForeignSources() == null)
            {
                listener.runnable.controller._dataController.getIssueDao().assignEmptyForeignCollection(issue, "sources");
            }
        }
        
        if(listener.runnable.kioskKitCategoriesListener != null)
        {
            // request the skus and update them on the issues
            final List skuRetrieved = 
                    listener.runnable.controller.requestSkusInternal(transformer.getSkusToUpdate());
            listener.runnable.controller.updateSkusForIssues(skuRetrieved, issues);
            
            IssuesAndCategoriesUiRunnable uiRunnable = 
                    new IssuesAndCategoriesUiRunnable(this, issues, categories);
            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
            // Posted rather than run, so it executes on the UI thread while this thread blocks
            // below.
            uiHandler.post(uiRunnable);
            
            // wait for the UI notification before persisting data in db
            try
            {
                synchronized (dbLock) 
                {
                    // Skips the wait if the UI runnable already ran. The wait is bounded, so a
                    // late or missing UI notification only delays saving; an interrupt also lets
                    // saving go ahead.
                    if(!skusUpdated.get())
                    {
                        dbLock.wait(KioskKitController.MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                    }
                } 
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            
            if(categories != null)
            {
                if(!categories.isEmpty())
                {
                    // delete the categories of the parent that are no longer present
                    listener.runnable.controller.deleteNonPresentCategoriesOfParent(categories, listener.runnable.categoryId);
                    // now we can save the categories
                    listener.runnable.controller.saveCategories(categories);
                }   
            }
            
            /**
             * We save the issues and the sources after having sent the UI notification
             */
            listener.runnable.controller.saveIssuesAndSources(issuesInfo, true, issues, transformer.getSourcesToSave());
            
            // delete the existing links when no limit is given
            if(listener.runnable.limit <= 0)
            {
                // With a limit above 0 the existing links are kept and the new ones are added to
                // them.
                listener.runnable.controller.deleteLinksForCategory(finalCategory);
            }

            // now we create the links for new entities
            int displayOrder = 0;
            List<CategoryIssue> categoryIssues = new ArrayList<CategoryIssue>();
            for(Issue iss : issues)
            {
                CategoryIssue categoryIssue = new CategoryIssue(iss, finalCategory, displayOrder);
                categoryIssues.add(categoryIssue);
                displayOrder++;
            }

            /**
             * Save the links between categories and issues
             * Note : the save is done after the saving of issues
             */
            listener.runnable.controller.saveCategoriesIssues(categoryIssues);
        }
        
        // CategoryIssueItem is an inner class of CategoryRequestListener, hence listener.new.
        return listener.new CategoryIssueItem(categories, issues);
    }
    
    @Override
    protected void onPostExecute(CategoryRequestListener.CategoryIssueItem result) 
    {
        super.onPostExecute(result);
        
        if(listener.runnable.kioskKitCategoriesListener != null)
        {
            listener.runnable.kioskKitCategoriesListener.onRequestIssuesAndCategoriesPersisted(listener.runnable.categoryId, result.issueListToSave, result.categoryListToSave, flag, error);
        }
    }
}
