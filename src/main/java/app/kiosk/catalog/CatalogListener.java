/*
 * Receives the results of a catalog request: titles, categories, issues, or a connection error.
 */
package app.kiosk.catalog;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

public interface CatalogListener {
    void onTitles(List<Title> titles);
    void onCategories(List<Category> categories);
    void onIssues(List<Issue> issues);
    void onError(ConnectionError error);
}
