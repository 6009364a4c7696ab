/*
 * Groups a list of cover ids with a version number and gives the pair value equality, so two
 * instances with equal lists and equal versions compare and hash alike.
 */
package com.ralvavan.dp.kioskwidgets.model.utils;

import java.util.ArrayList;
import java.util.List;

public class CoverParams {

    private List<String> _coverIdList;
    private int _version;

    /**
     * Wraps one id in a fresh list, while the list-only constructor keeps the caller's list; both
     * leave the version at 0.
     */
    public CoverParams(String id) {
        _coverIdList = new ArrayList<>();
        _coverIdList.add(id);
    }

    public CoverParams(List<String> coverIdList) {
        _coverIdList = coverIdList;
    }

    public CoverParams(List<String> coverIdList, int version) {
        _coverIdList = coverIdList;
        _version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CoverParams that = (CoverParams) o;

        if (_version != that._version) return false;
        return _coverIdList != null ? _coverIdList.equals(that._coverIdList) : that._coverIdList == null;

    }

    public List<String> getCoverIdList() {
        return _coverIdList;
    }

    public int getVersion() {
        return _version;
    }

    /**
     * Matches equals, with a null list counting as 0: a list hash of 7 and version 2 give 31*7+2 =
     * 219. The setters change this value, so an instance stored as a hash key must not be mutated.
     */
    @Override
    public int hashCode() {
        int result = _coverIdList != null ? _coverIdList.hashCode() : 0;
        result = 31 * result + _version;
        return result;
    }

    public void setCoverIdList(List<String> coverIdList) {
        _coverIdList = coverIdList;
    }

    public void setVersion(int version) {
        _version = version;
    }
}
