/*
 * Declares searches for categories, issues and titles by a search token with a result limit. Each
 * search answers through a SearchEntitiesListener typed to the entity searched. The category,
 * issue and title managers are set on it through setters.
 */
package com.ralvavan.dp.kioskwidgets.presentation.search;

import java.util.List;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

public interface SearchPresentationInterface {

    interface SearchEntitiesListener<T> {
        /**
         * The listener receives the list of entities together with int flags and a
         * ConnectionError.
         */
        void retrieveEntities(List<T> entities, int flags, ConnectionError error);
    }

    void searchForCategories(String searchToken, int limit, SearchEntitiesListener<Category> listener);

    void searchForIssues(String searchToken, int limit, SearchEntitiesListener<IssueKiosk> listener);

    void searchForTitles(String searchToken, int limit, SearchEntitiesListener<Title> listener);

    void setCategoryManager(CategoryManagerInterface categoryManager);

    void setIssueManager(IssueManagerInterface issueManager);

    void setTitleManager(TitleManagerInterface titleManager);
}

