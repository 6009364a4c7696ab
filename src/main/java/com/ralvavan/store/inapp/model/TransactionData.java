package com.ralvavan.store.inapp.model;

import com.ralvavan.store.inapp.InAppManager;

/**
 * Contains transaction info
 * 
 */
public class TransactionData
{
	/**
	 * Holds the receipt, signature, API version, tag and sandbox flag, as PurchaseData does, plus
	 * sku and purchase type. The two classes share no type.
	 */
	private String _receipJson = null;

	private String _signature = null;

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
	 * Null until setPurchaseType is called.
	 */
	private InAppManager.InAppItemType _purchaseType;

	private String _sku = null;

	/**
	 * Get the API version used for the purchase.
	 * 
	 * @return String
	 */
	public String getApiVersion()
	{
		return _apiVersion;
	}

	public InAppManager.InAppItemType getPurchaseType()
	{
		return _purchaseType;
	}

	public String getReceipJson()
	{
		return _receipJson;
	}

	public String getSignature()
	{
		return _signature;
	}

	public String getSku()
	{
		return _sku;
	}

	public Object getTag()
	{
		return _tag;
	}

	public boolean isSandboxMode()
	{
		return _isSandboxMode;
	}

	/**
	 * Set the API version used for the purchase.
	 * 
	 * @param apiVersion - the API version
	 */
	public void setApiVersion(String apiVersion)
	{
		this._apiVersion = apiVersion;
	}

	/**
	 * Indicates that the purchase is in sandbox mode.
	 * 
	 * @param _isSandboxMode - True if sandBoxMode, FALSE otherwise
	 */
	public void setIsSandboxMode(boolean _isSandboxMode)
	{
		this._isSandboxMode = _isSandboxMode;
	}

	public void setPurchaseType(InAppManager.InAppItemType purchaseType)
	{
		this._purchaseType = purchaseType;
	}

	public void setReceipJson(String _receipJson)
	{
		this._receipJson = _receipJson;
	}

	public void setSignature(String signature)
	{
		this._signature = signature;
	}

	public void setSku(String sku)
	{
		this._sku = sku;
	}

	public void setTag(Object tag)
	{
		this._tag = tag;
	}
}
