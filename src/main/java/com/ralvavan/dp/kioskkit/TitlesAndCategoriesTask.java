/*
 * Persists a category's subcategories and titles while letting the UI show them first. In the
 * background it converts and links the categories and converts the titles. It then posts a UI
 * runnable and waits, up to a fixed timeout, for that runnable to signal through a shared lock and
 * two flags. Only after that does it replace stale categories, write the titles and rebuild the
 * category-to-title links, and on the main thread it reports the persisted data to the categories
 * listener.
 */
package com.ralvavan.dp.kioskkit;

import android.os.Handler;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class TitlesAndCategoriesTask extends BaseAsyncTask<Void, Void, Void>
{
    final CategoryRequestListener listener;
    final List subcategoriesInfo;
    final List titlesInfo;
    final int flag;
    final ConnectionError error;
    
    List<Category> categoriesToSave;
    List<Title> titles;
    
    /**
     * hasNotifyUI is set by the UI runnable once it has delivered the data. hasDBUpdateReached is
     * set by this task when it reaches its wait, and the runnable notifies only if it is true.
     * Both are set under dbUpdateLock.
     */
    AtomicBoolean hasNotifyUI;
    AtomicBoolean hasDBUpdateReached;
    final Object dbUpdateLock;
    
    TitlesAndCategoriesTask(CategoryRequestListener listener, List subcategoriesInfo, List titlesInfo, int flag, ConnectionError error)
    {
        categoriesToSave = new ArrayList<Category>();
        this.hasNotifyUI = new AtomicBoolean(false);
        this.hasDBUpdateReached = new AtomicBoolean(false);
        this.dbUpdateLock = new Object();
        
        this.listener = listener;
        this.subcategoriesInfo = subcategoriesInfo;
        this.titlesInfo = titlesInfo;
        this.flag = flag;
        this.error = error;
    }
    
    @Override
    protected Void doInBackground(Void... params) 
    {
        categoriesToSave = listener.runnable.controller.transformCategoryInfoToCategory(subcategoriesInfo);
        final Category parentCategory = listener.runnable.controller.getOrCreateCategory(listener.runnable.categoryId);
        // New title links attach to finalCategory; if it is null, no links are built or deleted.
        final Category finalCategory = listener.runnable.controller.saveCategoriesRecursively(parentCategory, categoriesToSave);
        
        titles = 
                listener.runnable.controller.transformTitleInfoToTitle(
                        titlesInfo);
        
        if(listener.runnable.kioskKitCategoriesListener != null)
        {
            TitlesAndCategoriesUiRunnable uiRunnable = 
                    new TitlesAndCategoriesUiRunnable(this);
            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
            uiHandler.post(uiRunnable);
            
            // wait for the UI notification before persisting data in db
            try
            {
                synchronized (dbUpdateLock) 
                {
                    // Marking arrival and checking the UI flag under one lock covers both orders.
                    // If the UI ran first, the wait is skipped; otherwise the runnable sees this
                    // flag and notifies.
                    hasDBUpdateReached.set(true);
                    if(!hasNotifyUI.get())
                    {
                        // The timeout bounds the delay if the runnable never signals; the database
                        // work then goes ahead anyway.
                        dbUpdateLock.wait(KioskKitController.MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                    }
                } 
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        
        if(categoriesToSave != null)
        {
            if(!categoriesToSave.isEmpty())
            {
                listener.runnable.controller.deleteNonPresentCategoriesOfParent(categoriesToSave, listener.runnable.categoryId);
                listener.runnable.controller.saveCategories(categoriesToSave);
            }
        }

        // The titles field is replaced with the database versions, which are the ones linked and
        // reported after this.
        titles = listener.runnable.controller.updateTitlesInDatabase(titlesInfo);
        
        // delete the existing links when no limit is given
        if(listener.runnable.limit <= 0 && finalCategory != null)
        {
            listener.runnable.controller.deleteLinksForCategory(finalCategory);
        }
        
        // titles must be persisted before links
        List<CategoryTitle> categoryTitles = new ArrayList<CategoryTitle>();
        if(finalCategory != null)
        {
            // Display order follows list position, e.g. three titles get orders 0, 1 and 2.
            int displayOrder = 0;
            for(Title title : titles)
            {
                CategoryTitle categoryTitle = new CategoryTitle(title, finalCategory, displayOrder);
                categoryTitles.add(categoryTitle);
                displayOrder++;
            }
        }
        
        listener.runnable.controller.saveCategoriesTitles(categoryTitles);
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) 
    {
        super.onPostExecute(result);
        
        if(listener.runnable.kioskKitCategoriesListener != null)
        {
            listener.runnable.kioskKitCategoriesListener.onRequestTitlesAndCategoriesPersisted(listener.runnable.categoryId, titles, categoriesToSave, flag, error);
        }
        
    }
}
