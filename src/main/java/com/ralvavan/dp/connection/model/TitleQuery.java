/*
 * Collects the parameters of a paged request for one title's issues and converts them with
 * toHashMap into the map sent as the request. The issue filter enum is turned into a short code,
 * and the sort direction becomes "ASC" or "DESC".
 */
package com.ralvavan.dp.connection.model;

import java.util.HashMap;

public class TitleQuery {
    
    private String _titleId;
    private TitleQueryIssueFilter _issueFilter;
    /**
     * False unless setAsc is called, so the default order sent is "DESC".
     */
    private boolean _asc;
    private int _startIndex;
    private int _limit;

    public enum TitleQueryIssueFilter {
        TitleQueryIssueFilterNone,
        TitleQueryIssueFilterPurchased,
        TitleQueryIssueFilterNonPurchased,
        TitleQueryIssueFilterNotInLibrary,
        TitleQueryIssueFilterInLibrary
    }
    /**
     * Maps the filter to its request code, for example TitleQueryIssueFilterPurchased gives "ACQ".
     * A null filter makes the switch throw NullPointerException.
     */
    private String filterIdForFilter(TitleQueryIssueFilter issueFilter) {
        String filter = "";
        switch (issueFilter) {
            case TitleQueryIssueFilterNone:
                filter = "ALL";
                break;
            case TitleQueryIssueFilterPurchased:
                filter = "ACQ";
                break;
            case TitleQueryIssueFilterNonPurchased:
                filter = "NACQ";
                break;
            case TitleQueryIssueFilterInLibrary:
                filter = "INLIB";
                break;
            case TitleQueryIssueFilterNotInLibrary:
                filter = "NOTINLIB";
                break;
        }
        return filter;
    }

    public TitleQueryIssueFilter getIssueFilter() {
        return _issueFilter;
    }

    public int getLimit() {
        return _limit;
    }

    public int getStartIndex() {
        return _startIndex;
    }

    public String getTitleId() {
        return _titleId;
    }
    public void setAsc(boolean asc) {
        this._asc = asc;
    }

    public void setIssueFilter(TitleQueryIssueFilter issueFilter) {
        this._issueFilter = issueFilter;
    }

    public void setLimit(int limit) {
        this._limit = limit;
    }

    public void setStartIndex(int startIndex) {
        this._startIndex = startIndex;
    }

    public void setTitleId(String titleId) {
        this._titleId = titleId;
    }

    /**
     * setIssueFilter must be called before this method, because the filter has no default and
     * conversion fails on null. Start and limit default to 0, and the title id to null.
     */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("titleIdentifier", _titleId);
        hashMap.put("filter", filterIdForFilter(_issueFilter));
        hashMap.put("order", (this._asc) ? "ASC" : "DESC");
        hashMap.put("start", _startIndex);
        hashMap.put("limit", _limit);

        return hashMap;
    }
}
