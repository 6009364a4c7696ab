/*
 * Runs on the UI thread for the issues-and-categories task. It keeps only the issues the
 * controller reports as available and gives them, with a copy of the categories, to the categories
 * listener. It then signals the background task, which holds off its database writes until this
 * signal or a timeout.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.ArrayList;
import java.util.List;

class IssuesAndCategoriesUiRunnable implements Runnable
{
    final IssuesAndCategoriesTask task;
    final List issues;
    final List categoriesToSave;
    
    IssuesAndCategoriesUiRunnable(final IssuesAndCategoriesTask task, final List issues, final List categoriesToSave)
    {
        this.task = task;
        this.issues = issues;
        this.categoriesToSave = categoriesToSave;
    }
    
    @Override
    public void run() 
    {
        List<Issue> toauthorize = new ArrayList<Issue>();
        
        for(Issue issue : (List<Issue>)issues)
        {
            if(task.listener.runnable.controller.isIssueAvailable(issue))
            {
                toauthorize.add(issue);
            }
        }
        
        task.listener.runnable.kioskKitCategoriesListener.
        onRequestIssuesAndCategoriesGot(task.listener.runnable.categoryId, 
                toauthorize, categoriesToSave == null ? new ArrayList() : new ArrayList(categoriesToSave), task.flag, task.error);
        
        // The flag lets the task skip its wait if this ran first, and notify wakes the task if it
        // is already waiting.
        synchronized (task.dbLock) 
        {
            task.skusUpdated.set(true);
            task.dbLock.notify();
        }
    }
}
