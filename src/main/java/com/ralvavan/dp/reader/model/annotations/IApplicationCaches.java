package com.ralvavan.dp.reader.model.annotations;

/**
 * The last synchronization date of a user in an application.
 */
public interface IApplicationCaches {
    String getAppId();
    void setAppId(String appId);
    Long getSynchronizationDate();
    void setSynchronizationDate(Long syncDate);
    String getUserId();
    void setUserId(String userId);
}
