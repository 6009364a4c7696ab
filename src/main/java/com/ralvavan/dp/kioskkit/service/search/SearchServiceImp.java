/*
 * Keeps a history of recent search queries in SharedPreferences and forwards issue, page and
 * searchable-field searches to a SearchRequestManager. The history exists in two forms: a JSON
 * object in preferences that maps each query string to its timestamp, and an in-memory list
 * ordered most recent first. The list is rebuilt lazily from that JSON whenever it is empty. Reads
 * and saves run in AsyncTask background work, and read results come back to the listener through
 * onPostExecute.
 */
package com.ralvavan.dp.kioskkit.service.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.query.search.SearchIssueQuery;
import com.ralvavan.dp.connection.model.query.search.SearchPageQuery;
import com.ralvavan.dp.connection.model.search.SearchIssuesResponse;
import com.ralvavan.dp.connection.model.search.SearchPagesResponse;
import com.ralvavan.dp.connection.request.manager.SearchRequestManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the Search Service interface
 */

public class SearchServiceImp implements SearchServiceInterface {

    /**
     * Name of the preferences file; PREF_JSON_RECENT is the single key inside it that holds the
     * whole history as one JSON string.
     */
    private static final String SHAREDPREF_RECENT_SEARCH = "SHAREDPREF_RECENT_SEARCH";
    private static final String PREF_JSON_RECENT = "PREF_JSON_RECENT";
    /**
     * Once a save makes the list 201 long, one entry (the last) is dropped from both the list and
     * the JSON.
     */
    private static final long MAX_RECENT_QUERY_SIZE = 200;


    private SharedPreferences _preferences;
    private SearchRequestManager _searchRequestManager;

    /**
     * Copy-on-write, so the loop in getRecentQueries walks a snapshot even if a save changes the
     * list meanwhile. An empty list means "not loaded", so a history that really is empty is
     * re-parsed on every access.
     */
    private CopyOnWriteArrayList<SearchRecentItem> _recentQueryList = new CopyOnWriteArrayList<>();

    /**
     * @param context Context used to initialize the preferences and the request manager
     */
    public SearchServiceImp(Context context) {
        _preferences = context.getSharedPreferences(SHAREDPREF_RECENT_SEARCH, Context.MODE_PRIVATE);
        _searchRequestManager = new SearchRequestManager(ConnectionManager.getInstance(context));
    }

    /**
     * Each JSON key becomes a query, and its value, read through toString, becomes the timestamp.
     * A missing or empty string gives an empty list. A JSONException is printed and parsing stops.
     * A non-numeric value throws NumberFormatException out of the method.
     */
    private CopyOnWriteArrayList<SearchRecentItem> parseSharedPreferences() {
        List<SearchRecentItem> list = new ArrayList<>();
        try {
            String jsonString = _preferences.getString(PREF_JSON_RECENT, "");

            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject jsonObject = new JSONObject(jsonString);

                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    list.add(new SearchRecentItem(key, Long.valueOf(jsonObject.get(key).toString())));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Order comes from the stored timestamps, not the JSON key order; e.g. entries stamped
        // 100, 300, 200 come out as 300, 200, 100.
        sortRecentList(list);
        return new CopyOnWriteArrayList<>(list);
    }

    private void sortRecentList(List<SearchRecentItem> list) {
        Collections.sort(list, new Comparator<SearchRecentItem>() {
            @Override
            public int compare(SearchRecentItem o1, SearchRecentItem o2) {
                // Most recent first
                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
            }
        });
    }

    @Override
    public void clearRecentCachedQueries() {
        // Only the in-memory copy is dropped; the preferences JSON stays, so the next read or save
        // re-parses it.
        _recentQueryList.clear();
    }

    /**
     * @see SearchServiceInterface#getRecentQueries(OnRecentSearchListener)
     */
    @Override
    public void getRecentQueries(final OnRecentSearchListener onRecentSearchListener) {
        // An empty prefix disables filtering, so the full list is returned.
        getRecentQueries("", onRecentSearchListener);
    }

    /**
     * @see SearchServiceInterface#getRecentQueries(String, OnRecentSearchListener)
     */
    @Override
    public void getRecentQueries(final String startingQuery, final OnRecentSearchListener onRecentSearchListener) {
        new AsyncTask<Void, Void, List<SearchRecentItem>>() {
            @Override
            protected List<SearchRecentItem> doInBackground(final Void... params) {

                if (_recentQueryList.isEmpty()) {
                    _recentQueryList = parseSharedPreferences();
                }

                // The prefix match uses case-sensitive String.startsWith, e.g. "ca" keeps "cats"
                // but not "Cats". The filtered list keeps the most-recent-first order.
                if (TextUtils.isEmpty(startingQuery) == false) {

                    List<SearchRecentItem> list = new ArrayList<>();

                    for (SearchRecentItem recentItem : _recentQueryList) {
                        if (recentItem.getQuery().startsWith(startingQuery)) {
                            list.add(recentItem);
                        }
                    }

                    return list;
                }

                // Without a prefix the shared list itself is handed to the listener, not a copy.
                return _recentQueryList;
            }

            @Override
            protected void onPostExecute(final List<SearchRecentItem> recentQueries) {
                super.onPostExecute(recentQueries);

                // A null listener is allowed; the lookup still runs and its result is discarded.
                if (onRecentSearchListener != null) {
                    onRecentSearchListener.onItemRetrieved(recentQueries);
                }
            }
        }
                .execute();
    }

    /**
     * @see SearchServiceInterface#retrieveSearchableFields(int, Callback)
     */
    @Override
    public void retrieveSearchableFields(int flags, final Callback<List<String>> callback) {
        // The second argument is null here, as in searchIssues and searchPages; flags and callback
        // pass through untouched.
        _searchRequestManager.getIssueSearchFields(flags, null, callback);
    }

    /**
     * @see SearchServiceInterface#saveRecentQuery(SearchRecentItem)
     */
    @Override
    public void saveRecentQuery(@NonNull final SearchRecentItem query) {
        // Both forms are updated: the item moves to the front of the list, and its query key in
        // the JSON gets the new timestamp. SearchRecentItem equality is by query text alone, so
        // remove(query) drops the older entry with the same text before the new one is inserted.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                String jsonString = _preferences.getString(PREF_JSON_RECENT, "");

                try {
                    JSONObject jsonObject = new JSONObject();

                    if (TextUtils.isEmpty(jsonString) == false) {
                        jsonObject = new JSONObject(jsonString);
                    }

                    if (_recentQueryList.isEmpty()) {
                        _recentQueryList = parseSharedPreferences();
                    }
                    _recentQueryList.remove(query);
                    _recentQueryList.add(0, query);
                    jsonObject.put(query.getQuery(), query.getTimestamp());

                    // Trimming takes the last element, which is the oldest only while the list
                    // keeps its most-recent-first order.
                    if (_recentQueryList.size() > MAX_RECENT_QUERY_SIZE) {
                        SearchRecentItem searchRecentItemToRemove = _recentQueryList.get(_recentQueryList.size() - 1);
                        _recentQueryList.remove(searchRecentItemToRemove);
                        jsonObject.remove(searchRecentItemToRemove.getQuery());
                    }

                    // apply() updates the preferences in memory at once but writes them to disk
                    // asynchronously, after this task may already have returned.
                    _preferences.edit().putString(PREF_JSON_RECENT, jsonObject.toString()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
                .execute();
    }

    /**
     * @see SearchServiceInterface#searchIssues(int, SearchIssueQuery, Callback)
     */
    @Override
    public void searchIssues(int flags, SearchIssueQuery searchIssueQuery, final Callback<SearchIssuesResponse> callback) {
        _searchRequestManager.searchIssuesContent(flags, null, searchIssueQuery, callback);
    }

    /**
     * @see SearchServiceInterface#searchPages(int, SearchPageQuery, Callback)
     */
    @Override
    public void searchPages(int flags, SearchPageQuery searchPageQuery, final Callback<SearchPagesResponse> callback) {
        _searchRequestManager.searchPagesContent(flags, null, searchPageQuery, callback);
    }
}
