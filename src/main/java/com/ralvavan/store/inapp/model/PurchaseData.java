package com.ralvavan.store.inapp.model;

/**
 * Contains purchase info
 * 
 */
public class PurchaseData {
	
	/**
	 * Every field starts null and sandbox mode starts false. No setter validates its value, so
	 * readers must handle unset fields.
	 */
	private String _requestId = null;
	
	/**
	 * The "Receip" spelling is part of the public accessor names getReceipJson and setReceipJson.
	 */
	private String _receipJson = null;
	
	private String _signature = null;
	
	private String _issueId = null;
	
	private String _subscriptionId = null;
	
	private String _titleId = null;
	
	private String _payload = null;
	
	private String _apiVersion = null;

	/**
	 * The tag is held as given and never read by this class.
	 */
	private Object _tag = null;
	
	/**
	 * Stays false until setIsSandboxMode is called.
	 */
	private boolean _isSandboxMode = false;
	
	/**
	 * Get the API version used for the purchase.
	 * @return String
	 */
	public String getApiVersion() {
		return _apiVersion;
	}
	public String getIssueId() {
		return _issueId;
	}
	public String getPayload() {
		return _payload;
	}
	public String getReceipJson() {
		return _receipJson;
	}
	public String getRequestId() {
		return _requestId;
	}
	public String getSignature() {
		return _signature;
	}
	public String getSubscriptionId() {
		return _subscriptionId;
	}
	public Object getTag() {
		return _tag;
	}
	public String getTitleId() {
		return _titleId;
	}
	public boolean isSandboxMode() {
		return _isSandboxMode;
	}
	/**
	 * Set the API version used for the purchase. 
	 * @param apiVersion - the API version
	 */
	public void setApiVersion(String apiVersion) {
		this._apiVersion = apiVersion;
	}
	
	/**
	 * Indicates that the purchase is in sandbox mode.
	 * @param _isSandboxMode - True if sandBoxMode, FALSE otherwise
	 */
	public void setIsSandboxMode(boolean _isSandboxMode) {
		this._isSandboxMode = _isSandboxMode;
	}
	public void setIssueId(String _issueId) {
		this._issueId = _issueId;
	}
	public void setPayload(String _payload) {
		this._payload = _payload;
	}
	public void setReceipJson(String _receipJson) {
		this._receipJson = _receipJson;
	}
	public void setRequestId(String _requestId) {
		this._requestId = _requestId;
	}
	public void setSignature(String signature) {
		this._signature = signature;
	}
	public void setSubscriptionId(String _subscriptionId) {
		this._subscriptionId = _subscriptionId;
	}
	public void setTag(Object tag) {
		this._tag = tag;
	}
	public void setTitleId(String _titleId) {
		this._titleId = _titleId;
	}
	
}
