/*
 * Holds the details of one reading session: issue and source ids, start time, reader location, a
 * cross-location string and progress. prepareForReaderLaunch fills in everything except progress.
 * prepareForReaderFinish later overwrites only location, cross-location and progress.
 * resetReadStart recomputes the start time from the offset saved at launch.
 */
package com.ralvavan.framework.model;

import android.support.annotation.NonNull;

import com.ralvavan.framework.utils.datetime.DateTimeUtils;

import java.io.Serializable;

/**
 * This class is designed to be a TEMPORARY storage POD (Plain Old Data)
 */
public class ReadingHistoryData implements Serializable {

    private String _issueID;
    private String _sourceID;
    private long _readStart;
    private LocationInfos _location;
    private String _crossLocation;
    private float _progress;
    /**
     * Has no getter; resetReadStart is the only reader, and it sees 0 until prepareForReaderLaunch
     * has stored a value.
     */
    private long _serverTimeOffset;

    public String getCrossLocation() {
        return _crossLocation;
    }

    public String getIssueID() {
        return _issueID;
    }

    public LocationInfos getLocation() {
        return _location;
    }

    public float getProgress() {
        return _progress;
    }

    public long getReadStart() {
        return _readStart;
    }

    public String getSourceID() {
        return _sourceID;
    }

    /**
     * Issue id, source id, start time and offset are left as they are, so those come only from an
     * earlier prepareForReaderLaunch on the same object.
     */
    public void prepareForReaderFinish(@NonNull LocationInfos location, String crossLocation, float progress) {
        _location = location;
        _crossLocation = crossLocation;
        _progress = progress;
    }

    /**
     * Progress is not reset here, so a value from an earlier finish stays until
     * prepareForReaderFinish overwrites it.
     */
    public void prepareForReaderLaunch(String issueID, String sourceID, long readStart,long serverTimeOffset, @NonNull LocationInfos location, String crossLocation) {
        _issueID = issueID;
        _sourceID = sourceID;
        _readStart = readStart;
        _location = location;
        _crossLocation = crossLocation;
        _serverTimeOffset = serverTimeOffset;
    }

    /**
     * Only _readStart is reassigned here, from DateTimeUtils applied to _serverTimeOffset.
     */
    public void resetReadStart() {
        _readStart = DateTimeUtils.getUTCTimeWithOffset(_serverTimeOffset);
    }

    public static class LocationInfos implements Serializable {
        public String _type;
        public String _location;
        public String _reader;
    }
}
