package com.ralvavan.dp.reader.engine.search.multisearch.searchresult;

import java.util.Map;

/**
 * A result of a multi search, built from and turned back into a map of informations.
 */
public interface ISearchResult {

    Map<String, String> getInformations();

    Object getLocation();

    String getIssueId();

    String getPath();

    String getSearchedText();

    void processSearchResult(Map<String, String> informationMap) throws Exception;
}
