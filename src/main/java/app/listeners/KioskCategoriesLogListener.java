/*
 * Implements the categories listener by writing each callback's name to the debug log under one
 * tag, ignoring every argument, including flags and errors. A subclass can act on a few callbacks
 * while the rest still leave a trace in the log.
 */
package app.listeners;

import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.HashMap;
import java.util.List;

/**
 * Categories listener that only logs each callback; subclasses override the ones they act on.
 */
public class KioskCategoriesLogListener implements KioskKitCategoriesListener {

    /**
     * One tag shared by every callback, so all of them can be filtered together.
     */
    private static final String TAG = "KioskCategories";

    /**
     * Errors are logged at debug level only, and the ConnectionError itself is not printed, so its
     * details don't reach the log.
     */
    @Override
    public void onError(int flags1, ConnectionError connectionError) {
        Log.d(TAG, "onError");
    }

    @Override
    public void onRequestCategoriesGot(List<Category> categories, int flags1, ConnectionError connectionError) {
        Log.d(TAG, "onRequestCategoriesGot");
    }

    @Override
    public void onRequestCategoriesPersisted(List<Category> categories, int errorTypeFlags, ConnectionError error) {
        Log.d(TAG, "onRequestCategoriesPersisted");
    }

    /**
     * Records only that nothing came back; the flags and error are dropped.
     */
    @Override
    public void onNoItems(int flags1, ConnectionError connectionError) {
        Log.d(TAG, "onNoItems");
    }

    /**
     * The metadata map is not logged, only the fact that it arrived.
     */
    @Override
    public void onMetadataValuesGot(HashMap<String, Object> hashMap, ConnectionError connectionError) {
        Log.d(TAG, "onMetadataValuesGot");
    }

    @Override
    public void onIssuesMetadataGot(HashMap<String, Object> hashMap, ConnectionError connectionError) {
        Log.d(TAG, "onIssuesMetadataGot");
    }

    /**
     * The parent category id is not logged, so calls for different parents look the same in the
     * log.
     */
    @Override
    public void onRequestIssuesAndCategoriesGot(String parentCategoryId, List<Issue> issues, List<Category> categories, int errorTypeFlags, ConnectionError error) {
        Log.d(TAG, "onRequestIssuesAndCategoriesGot");
    }

    @Override
    public void onRequestIssuesAndCategoriesPersisted(String parentCategoryId, List<Issue> issues, List<Category> categories, int errorTypeFlags, ConnectionError error) {
        Log.d(TAG, "onRequestIssuesAndCategoriesPersisted");
    }

    @Override
    public void onRequestSubcategoriesGot(String categoryId, List<Category> subcategories, int errorTypeFlags, ConnectionError error) {
        Log.d(TAG, "onRequestSubcategoriesGot");
    }

    @Override
    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> subcategories, int errorTypeFlags, ConnectionError error) {
        Log.d(TAG, "onRequestSubcategoriesPersisted");
    }

    @Override
    public void onRequestTitlesAndCategoriesGot(String parentCategoryId, List<Title> titles, List<Category> categories, int errorTypeFlags, ConnectionError error) {
        Log.d(TAG, "onRequestTitlesAndCategoriesGot");
    }

    @Override
    public void onRequestTitlesAndCategoriesPersisted(String parentCategoryId, List<Title> titles, List<Category> categories, int errorTypeFlags, ConnectionError error) {
        Log.d(TAG, "onRequestTitlesAndCategoriesPersisted");
    }
}
