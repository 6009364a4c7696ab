/*
 * Holds an app id, user id and reference id together with a modification date. AnnotationsManager
 * fills one after each annotation write, using the issue id as reference id, and saves it through
 * the reference caches repository.
 */
package com.ralvavan.dp.reader.model.annotations;

public class ReferenceCaches implements IReferenceCaches {

    private String _refId;
    /**
     * Boxed, so it stays null until set.
     */
    private Long _modificationDate;
    private String _userId;
    private String _appId;

    @Override
    public String getAppId() {
        return _appId;
    }

    @Override
    public Long getModificationDate() {
        return _modificationDate;
    }

    @Override
    public String getRefId() {
        return _refId;
    }

    @Override
    public String getUserId() {
        return _userId;
    }

    @Override
    public void setAppId(String appId) {
        _appId = appId;
    }

    @Override
    public void setModificationDate(Long modificationDate) {
        _modificationDate = modificationDate;
    }

    @Override
    public void setRefId(String refId) {
        _refId = refId;
    }

    @Override
    public void setUserId(String userId) {
        _userId = userId;
    }
}
