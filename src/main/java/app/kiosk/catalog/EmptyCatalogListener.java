/*
 * Implements every CatalogListener callback as a no-op. It can be passed where results should be
 * ignored, or extended to override only the callbacks a caller needs.
 */
package app.kiosk.catalog;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

public class EmptyCatalogListener implements CatalogListener {


    @Override
    public void onTitles(List<Title> titles) {

    }

    @Override
    public void onCategories(List<Category> categories) {

    }

    @Override
    public void onIssues(List<Issue> issues) {

    }

    @Override
    public void onError(ConnectionError error) {

    }
}
