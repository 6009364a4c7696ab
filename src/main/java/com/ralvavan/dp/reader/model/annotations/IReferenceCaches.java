package com.ralvavan.dp.reader.model.annotations;

/**
 * The last modification date of a reference (issue) of a user in an application.
 */
public interface IReferenceCaches {
    String getAppId();
    void setAppId(String appId);
    Long getModificationDate();
    void setModificationDate(Long modificationDate);
    String getRefId();
    void setRefId(String refId);
    String getUserId();
    void setUserId(String userId);
}
