/*
 * Forms the page level of a search result: it holds the page path, the issue id and a reader
 * location built on demand. It also defines the string-map form that the subclasses here extend.
 * getInformations creates the map the subclasses add to. processSearchResult is the validating
 * first step that each subclass override calls before it reads its own keys.
 */
package com.ralvavan.dp.reader.engine.search.multisearch.searchresult;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.HashMap;
import java.util.Map;

public abstract class PageSearchResult extends MultiSearchResult {
    public static final String PAGE_PATH = "ralvavan.Page_Path_SearchResult";
    public static final String PAGE_ISSUE_ID = "ralvavan.Page_IssueId_SearchResult";

    protected String _path;
    protected String _issueId;
    protected ReaderLocation _readerLocation;

    public PageSearchResult(Context context) {
        super(context);
    }

    @Override
    public Map<String, String> getInformations() {
        // A new map is built on every call, so callers may add to it freely.
        Map<String, String> map = new HashMap<String, String>();
        map.put(PAGE_PATH, _path);
        map.put(PAGE_ISSUE_ID, _issueId);
        map.put(SEARCHED_TEXT, _searchedText);
        return map;
    }

    @Override
    public String getIssueId() {
        return _issueId;
    }

    @Override
    public Object getLocation() {
        if(_readerLocation == null && !TextUtils.isEmpty(_path)){
            _readerLocation = ReaderLocation.createReaderLocationFromInteger(-1);
            _readerLocation.setLocation(_path);
        }
        return _readerLocation;
    }

    @Override
    public String getPath() {
        return _path;
    }

    @Override
    public void processSearchResult(Map<String, String> informationMap) throws Exception {
        String path = informationMap.get(PAGE_PATH);
        String issueId = informationMap.get(PAGE_ISSUE_ID);
        String searchedText = informationMap.get(SEARCHED_TEXT);

        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(issueId) || TextUtils.isEmpty(searchedText)) {
            throw new Exception("Error : No path and/or cover and/or issueId defined");
        }

        this._path = path;
        this._issueId = issueId;
        this._searchedText = searchedText;
    }

    public void setIssueId(String issueId) {
        this._issueId = issueId;
    }

    public void setPath(String path) {
        this._path = path;
    }

}
