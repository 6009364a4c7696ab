package com.ralvavan.dp.reader.engine.search.multisearch.searchtype;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.engine.search.multisearch.searchresult.ISearchResult;
import com.ralvavan.dp.reader.engine.search.multisearch.searchresult.SearchResultFactory;

import java.util.List;
import java.util.Map;

/**
 * MultiSearch.java
 * <p/>
 * Abstract class for search of different type
 *
 */
public abstract class MultiSearch implements IMultiSearch {

    protected Context _context;
    /**
     * TextSearch.init() reads this, so it must be set before init() is called.
     */
    protected String _cacheFolder;
    /**
     * Null or empty means the search is not restricted to one issue (see uniqueIssueExists).
     */
    protected String _uniqueIssueId;

    protected SearchResultFactory _searchResultFactory;

    /**
     * Constructor
     */
    public MultiSearch(Context context) {
        _context = context;
        _searchResultFactory = SearchResultFactory.getInstance(context);
    }

    @Override
    public void setCacheFolder(String cacheFolder) {
        _cacheFolder = cacheFolder;
    }

    @Override
    public void setUniqueIssueId(String uniqueIssueId) {
        _uniqueIssueId = uniqueIssueId;
    }

    @Override
    abstract public List<ISearchResult> search(String searchedText);

    /**
     * Create a search result from given informations according to the given type
     *
     * @param viewResultInformations - The search informations
     * @param typeResult             - Type of result
     * @return ISearchResult - A result search created from given informations
     */
    protected ISearchResult createSearchResult(Map<String, String> viewResultInformations, String typeResult) {
        // Returns null when the factory or processSearchResult throws. Callers that add the result
        // directly then hold a null entry.
        ISearchResult searchResult = null;
        try {
            searchResult = _searchResultFactory.createSearchResult(typeResult);
            searchResult.processSearchResult(viewResultInformations);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchResult;
    }

    @Override
    public boolean uniqueIssueExists() {
        // TextUtils.isEmpty treats null and "" alike, so both disable the issue filter.
        return !TextUtils.isEmpty(_uniqueIssueId);
    }
}
