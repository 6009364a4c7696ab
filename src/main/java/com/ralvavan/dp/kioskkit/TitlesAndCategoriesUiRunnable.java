/*
 * Runs on the UI thread to give the categories listener copies of the task's titles and categories
 * before they are saved. It then marks the hand-off done and, if the task is already waiting,
 * wakes it.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.ArrayList;

class TitlesAndCategoriesUiRunnable implements Runnable
{
    final TitlesAndCategoriesTask task;
    
    TitlesAndCategoriesUiRunnable(final TitlesAndCategoriesTask task)
    {
        this.task = task;
    }
    
    @Override
    public void run()
    {
        task.listener.runnable.kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(task.listener.runnable.categoryId, new ArrayList<Title>(task.titles), task.categoriesToSave == null ? new ArrayList<Category>() : new ArrayList<Category>(task.categoriesToSave), task.flag, task.error);
        
        synchronized (task.dbUpdateLock) 
        {
            task.hasNotifyUI.set(true);
            // If the task has not yet reached its wait, it will see hasNotifyUI set and skip
            // waiting.
            if(task.hasDBUpdateReached.get())
            {
                task.dbUpdateLock.notify();
            }
        }
    }
}
