package com.ralvavan.dp.reader.engine.search.multisearch.searchtype;

import com.ralvavan.dp.reader.engine.search.multisearch.searchresult.ISearchResult;

import java.util.List;

/**
 * One kind of search (text, notes, bookmarks) across the downloaded issues.
 */
public interface IMultiSearch {

    void init();

    void setCacheFolder(String cacheFolder);

    void setUniqueIssueId(String uniqueIssueId);

    List<ISearchResult> search(String searchedText);

    List<ISearchResult> fullSearch(String searchedText, int limit);

    boolean uniqueIssueExists();
}
