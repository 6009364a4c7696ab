/*
 * Property contract shared by a user's stored items: string ids linking issue, user and reader,
 * creation and modification dates as boxed Longs, and a location given both as strings and as a
 * ReaderLocation.
 */
package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * A stored item of a user in an issue (annotation, cache entry): its identity, dates, texts and
 * location.
 */
public interface IItems {
    String getId();
    void setId(String id);
    String getIssueId();
    void setIssueId(String id);
    String getUserId();
    void setUserId(String id);
    String getTitle();
    void setTitle(String title);
    String getNote();
    void setNote(String note);
    /**
     * This setter for the deleted flag shares the isDeleted name with its getter and differs only
     * by its boolean argument.
     */
    void isDeleted(boolean isDeleted);
    boolean isDeleted();
    Long getCreationDate();
    void setCreationDate(Long creationDate);
    Long getModificationDate();
    void setModificationDate(Long modificationDate);
    String getMetadata();
    void setMetadata(String metadata);
    String getPath();
    void setPath(String path);
    String getReaderId();
    void setReaderId(String readerId);
    String getLocationId();
    void setLocationId(String locationId);
    String getLocationType();
    void setLocationType(String type);
    /**
     * The location has only a getter here.
     */
    ReaderLocation getLocation();
}
