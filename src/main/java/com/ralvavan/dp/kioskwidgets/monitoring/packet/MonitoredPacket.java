package com.ralvavan.dp.kioskwidgets.monitoring.packet;

import com.ralvavan.dp.kioskwidgets.monitoring.DataRestriction;
import com.ralvavan.dp.kioskwidgets.monitoring.Monitored;
import com.ralvavan.dp.kioskwidgets.monitoring.ProfiledAccess;
import com.ralvavan.dp.kioskwidgets.monitoring.ProfiledMonitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Monitored class specific to DP Requests. Models a sent packet.
 */
public final class MonitoredPacket extends Monitored {
    /**
     * Key of the getInfos entry holding the combined url and data string.
     */
    public final static String DEBUG_INFOS_KEY = "Debug";

    private final static String DEBUG_APPENDIX = "&debug";
    private int _requestId;

    /**
     * Each restriction key must match the string passed to getProfiledValue in the matching
     * getter. Renaming one without the other changes what is filtered.
     */
    @DataRestriction(key = "url", profile = ProfiledMonitor.MonitoringProfile.FINAL_CLIENT)
    private String _url;
    @DataRestriction(key = "method")
    private String _method;
    @DataRestriction(key = "raw_data", profile = ProfiledMonitor.MonitoringProfile.RALVAVAN)
    private String _rawData;
    @DataRestriction(key = "data")
    private String _data;
    @DataRestriction(key = "code")
    private String _code;
    @DataRestriction(key = "response")
    private String _response;
    @DataRestriction(key = "target")
    private String _target;
    @DataRestriction(key = "source")
    private String _source;
    @DataRestriction(key = "error_code")
    private String _errorCode;
    @DataRestriction(key = "error_message")
    private String _errorMessage;

    /**
     * Without a ProfiledAccess, every field is visible.
     */
    public MonitoredPacket() {
    }

    public MonitoredPacket(ProfiledAccess profiledAccess) {
        _profiledAccess = profiledAccess;
    }

    /**
     * @return the _code
     */
    public String getCode() {
        // Getters return "" when the key is not allowed. A null field is returned as null when it
        // is allowed.
        return getProfiledValue("code", _code);
    }

    /**
     * @return the _data
     */
    public String getData() {
        return getProfiledValue("data", _data);
    }

    /**
     * @return the _errorCode
     */
    public String getErrorCode() {
        return getProfiledValue("error_code", _errorCode);
    }

    /**
     * @return the _errorMessage
     */
    public String getErrorMessage() {
        return getProfiledValue("error_message", _errorMessage);
    }

    @Override
    public Map<String, String> getInfos() {
        // LinkedHashMap keeps insertion order, so entries are listed in the order below.
        Map<String, String> infos = new LinkedHashMap<>();
        // The id and date go through no profile check and are always present.
        infos.put("Id", "" + getRequestId());
        infos.put("Date", getTimeAsString());
        infos.put("Url", getUrl());
        infos.put("Method", getMethod());
        infos.put("Source", getSource());
        infos.put("Target", getTarget());
        infos.put("Raw data", getRawData());
        infos.put("Data", getData());
        infos.put("Request code", getCode());
        infos.put("Response", getResponse());
        infos.put("Error code", getErrorCode());
        infos.put("Error message", getErrorMessage());
        // Built from the profiled getters, so hidden url or data show as empty. A null value shows
        // as the text "null". Example: url "u" and data "a=1" give "u?a=1&debug".
        infos.put(DEBUG_INFOS_KEY, getUrl() + "?" + getData() + DEBUG_APPENDIX);

        return infos;
    }

    /**
     * @return the _method
     */
    public String getMethod() {
        return getProfiledValue("method", _method);
    }

    /**
     * @return the _rawData
     */
    public String getRawData() {
        return getProfiledValue("raw_data", _rawData);
    }

    public int getRequestId() {
        return _requestId;
    }

    /**
     * @return the _response
     */
    public String getResponse() {
        return getProfiledValue("response", _response);
    }

    /**
     * @return the _source
     */
    public String getSource() {
        return getProfiledValue("source", _source);
    }

    /**
     * @return the _target
     */
    public String getTarget() {
        return getProfiledValue("target", _target);
    }

    /**
     * @return the _url
     */
    public String getUrl() {
        return getProfiledValue("url", _url);
    }

    /**
     * @param code
     *            the _code to set
     */
    public void setCode(String code) {
        this._code = code;
    }

    /**
     * @param data
     *            the _data to set
     */
    public void setData(String data) {
        this._data = data;
    }

    /**
     * @param errorCode
     *            the _errorCode to set
     */
    public void setErrorCode(String errorCode) {
        this._errorCode = errorCode;
    }

    /**
     * @param errorMessage
     *            the _errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        this._errorMessage = errorMessage;
    }

    /**
     * @param method
     *            the _method to set
     */
    public void setMethod(String method) {
        this._method = method;
    }

    /**
     * @param rawData
     *            the _rawData to set
     */
    public void setRawData(String rawData) {
        this._rawData = rawData;
    }

    public void setRequestId(int requestId) {
        this._requestId = requestId;
    }

    /**
     * @param response
     *            the _response to set
     */
    public void setResponse(String response) {
        this._response = response;
    }

    /**
     * @param source
     *            the _source to set
     */
    public void setSource(String source) {
        this._source = source;
    }

    /**
     * @param target
     *            the _target to set
     */
    public void setTarget(String target) {
        this._target = target;
    }

    /**
     * @param url
     *            the _url to set
     */
    public void setUrl(String url) {
        this._url = url;
    }
}
