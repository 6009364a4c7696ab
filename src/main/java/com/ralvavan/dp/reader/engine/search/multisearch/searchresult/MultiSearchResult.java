/*
 * Forms the base of the multi-search results. It holds the Android context the result was built
 * with and the text that was searched for, and exposes that text through the ISearchResult getter.
 */
package com.ralvavan.dp.reader.engine.search.multisearch.searchresult;

import android.content.Context;

public abstract class MultiSearchResult implements ISearchResult {

    /**
     * The page subclass writes and reads the searched text under this key.
     */
    public static final String SEARCHED_TEXT = "ralvavan.Multi_SearchedText_SearchResult";

    protected Context _context;
    protected String _searchedText;

    public MultiSearchResult(Context context) {
        _context = context;
    }

    public Context getContext() {
        return _context;
    }

    @Override
    public String getSearchedText() {
        return _searchedText;
    }

    public void setContext(Context context) {
        _context = context;
    }

    public void setSearchedtext(String searchText) {
        _searchedText = searchText;
    }

}
