/*
 * Keeps one factory for the whole process and turns exact result type strings into new search
 * result objects, each given the factory's context. The first getInstance call fixes that context,
 * and later calls return the same instance whatever context they pass.
 */
package com.ralvavan.dp.reader.engine.search.multisearch.searchresult;

import android.content.Context;

/**
 * Creates the search result matching a result type key.
 */
public class SearchResultFactory {

    private static SearchResultFactory _instance;

    private final Context _context;

    private SearchResultFactory(Context context) {
        _context = context;
    }

    public static synchronized SearchResultFactory getInstance(Context context) {
        if (_instance == null) {
            // The application context is used when there is one, so the singleton does not keep a
            // short-lived caller alive.
            _instance = new SearchResultFactory(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return _instance;
    }

    public ISearchResult createSearchResult(String typeResult) {
        if ("ralvavan.Text_SearchResult".equals(typeResult)) {
            return new TextSearchResult(_context);
        } else if ("ralvavan.Note_SearchResult".equals(typeResult)) {
            return new NoteSearchResult(_context);
        } else if ("ralvavan.Highlight_SearchResult".equals(typeResult)) {
            return new HighlightSearchResult(_context);
        } else if ("ralvavan.Bookmark_SearchResult".equals(typeResult)) {
            return new BookmarkSearchResult(_context);
        }
        // A null or unrecognized type throws, and so does a known name written with different
        // case.
        throw new IllegalArgumentException("Unknown search result type " + typeResult);
    }
}
