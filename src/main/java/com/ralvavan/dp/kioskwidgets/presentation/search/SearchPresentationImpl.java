/*
 * Searches categories, issues or titles by handing the search token and limit to the matching
 * manager and passing its result list, flags and error to the caller's listener as they are. The
 * listener may be null, and then the result is dropped. Each search needs its manager to be set
 * first through the matching setter. A later set prints a stack trace and keeps the first non-null
 * manager.
 */
package com.ralvavan.dp.kioskwidgets.presentation.search;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

public class SearchPresentationImpl implements SearchPresentationInterface {
    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;
    private CategoryManagerInterface _categoryManager;

    /*************************************************************************************************************************************
     * PRESENTATION INTERFACE
     *************************************************************************************************************************************/

    @Override
    public void searchForCategories(String searchToken, int limit, final SearchEntitiesListener<Category> listener){
        // The result list, flags and error reach the listener as they are, so it has to handle a
        // null list and read the flags itself.
        _categoryManager.retrieveCategoriesBySearchTerm(searchToken, limit, new Callback<List<Category>>() {
            @Override
            public void callback(@Nullable List<Category> result, int flags, @NonNull ConnectionError error) {
                // A null listener is allowed, and the result is then dropped without any error.
                if(listener != null){
                    listener.retrieveEntities(result, flags, error);
                }
            }
        });
    }

    @Override
    public void searchForIssues(String searchToken, int limit, final SearchEntitiesListener<IssueKiosk> listener){
        // Issue searches go to the issue manager and arrive as IssueKiosk lists. Nothing is
        // filtered or merged with the other searches.
        _issueManager.retrieveIssueKioskListBySearchTerm(searchToken, limit, new Callback<List<IssueKiosk>>() {
            @Override
            public void callback(@Nullable List<IssueKiosk> result, int flags, @NonNull ConnectionError error) {
                if(listener != null){
                    listener.retrieveEntities(result, flags, error);
                }
            }
        });
    }

    @Override
    public void searchForTitles(String searchToken, int limit, final SearchEntitiesListener<Title> listener){
        // Title searches go to the title manager and need setTitleManager to have been called
        // first.
        _titleManager.retrieveTitlesBySearchTerm(searchToken, limit, new Callback<List<Title>>() {
            @Override
            public void callback(@Nullable List<Title> result, int flags, @NonNull ConnectionError error) {
                if(listener != null){
                    listener.retrieveEntities(result, flags, error);
                }
            }
        });
    }

    /*************************************************************************************************************************************
     * MANAGERS GETTER AND SETTERS
     *************************************************************************************************************************************/

    @Override
    public void setCategoryManager(CategoryManagerInterface categoryManager) {
        // Only a null field accepts the new value. A second call prints a stack trace and keeps
        // the first manager.
        if(_categoryManager == null){
            _categoryManager = categoryManager;
        }
        else{
            (new RuntimeException("KioskKit Category Manager " + _categoryManager.getClass() + " has already been set. Set this manager only once when application is starting.")).printStackTrace();
        }
    }

    @Override
    public void setIssueManager(IssueManagerInterface issueManager) {
        // This setter works like setCategoryManager: the first non-null issue manager stays.
        if(_issueManager == null){
            _issueManager = issueManager;
        }
        else{
            (new RuntimeException("KioskKit Issue Manager " + _issueManager.getClass() + " has already been set. Set this manager only once when application is starting.")).printStackTrace();
        }
    }

    @Override
    public void setTitleManager(TitleManagerInterface titleManager) {
        // This setter works like the other two: the first non-null title manager stays, and a
        // later call only prints a stack trace.
        if(_titleManager == null){
            _titleManager = titleManager;
        }
        else{
            (new RuntimeException("KioskKit Title Manager " + _titleManager.getClass() + " has already been set. Set this manager only once when application is starting.")).printStackTrace();
        }
    }
}
