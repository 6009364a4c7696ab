/*
 * Builds a product record from a decoded key/value map, reading every field with an empty-string,
 * empty-list or false default. When the product kind is Subscription, the constructor also walks
 * the "subscriptions" list and builds a nested ProductInfo from each entry's "product" map,
 * recursing through this same constructor. The getters expose the parsed values, while a few
 * setters let the price object, title ids, global-licence flag and subscription products be
 * replaced afterwards.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A product data object
 */
public final class ProductInfo {

	private String _productId;
	private String _typeOfIssue;
	private String _type;
	private String _sku;
	private String _label;
	private String _internalPriceObject;
	private List<String> _typeOfIssueFiltered;
	private boolean _isGlobalLicence;
	private String _subscriptionInterval;
    private ConnectionGlobals.ProductKind _productKind;
    /**
     * Stays null unless the kind is Subscription or the setter assigns a list.
     */
    private List<ProductInfo> subscriptionProducts;
	
	/*
	 * List of Ids titles attached to this product.
	 */
	private List<String> _titleIDs;

	/**
	 * Missing keys never yield null strings or lists here; each read supplies an explicit default.
	 */
	public ProductInfo(HashMap<String, Object> issueMap) {
		
		_productId = CollectionsUtils.optStringFromMap(issueMap, "id","");
        _typeOfIssue = CollectionsUtils.optStringFromMap(issueMap, "typeOfIssue","");
        _type = CollectionsUtils.optStringFromMap(issueMap, "type","");
		// The sku is read from the "object" key rather than a "sku" key.
		_sku = CollectionsUtils.optStringFromMap(issueMap, "object","");
        _label = CollectionsUtils.optStringFromMap(issueMap, "label","");
        _internalPriceObject = CollectionsUtils.optStringFromMap(issueMap, "internalPriceObject","");
        _typeOfIssueFiltered = CollectionsUtils.optStringListFromMap(issueMap, "typeOfIssueFiltered",new ArrayList<String>());
        _subscriptionInterval = CollectionsUtils.optStringFromMap(issueMap, "interval","");
        _productKind = ConnectionGlobals.ProductKind.getProductKind(CollectionsUtils.optStringFromMap(issueMap, "kind",""));
        _titleIDs =  CollectionsUtils.optStringListFromMap(issueMap, "titles", new ArrayList<String>());
        _isGlobalLicence = CollectionsUtils.optBooleanFromMap(issueMap, "isGlobalLicence", false);

        // Only subscription products carry nested products; for every other kind the nested list
        // is not created.
        if (_productKind == ConnectionGlobals.ProductKind.Subscription) {
			subscriptionProducts = new ArrayList<ProductInfo>();
			// A missing "subscriptions" key gives an empty list, so the loop is skipped and the
			// nested list stays empty.
			List<HashMap<String, Object>> subscriptions =  CollectionsUtils.optHashMapListFromMap(issueMap, "subscriptions", new ArrayList<HashMap<String, Object>>());
			for(int i=0;i<subscriptions.size();i++){
				// An entry without a "product" map still adds a product, built from an empty map,
				// so all of its fields take their defaults.
				HashMap<String, Object> tempProduct =  CollectionsUtils.optHashMapFromMap(subscriptions.get(i), "product", new HashMap<String, Object>());
				// The nested product goes through the full constructor, so if it is itself a
				// subscription it collects its own nested products.
				subscriptionProducts.add(new ProductInfo(tempProduct));
			}
        }
	}

	/**
	 * @return the productId
	 */
	public String getProductId() {
		return _productId;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return _type;
	}

	/**
	 * @return the sku
	 */
	public String getSku() {
		return _sku;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return _label;
	}

	/**
	 * @return the internalPriceObject
	 */
	public String getInternalPriceObject() {
		return _internalPriceObject;
	}

	/**
	 * @param _internalPriceObject the internalPriceObject to set
	 */
	public void setInternalPriceObject(String _internalPriceObject) {
		this._internalPriceObject = _internalPriceObject;
	}

	/**
	 * @return the titleIDs
	 */
	public List<String> getTitleIDs() {
		return _titleIDs;
	}
	
	/**
	 * @return the _typeOfIssue
	 */
	public String getTypeOfIssue() {
		return _typeOfIssue;
	}

	/**
	 * @return the _typeofissuefiltered
	 */
	public List<String> getTypeOfIssueFiltered() {
		return _typeOfIssueFiltered;
	}

	public void setTitleIDs(List<String> titleIDs) {
		this._titleIDs = titleIDs;
	}
	
	/**
	 * @return true if it's a globalLicence
	 */
	public boolean isGlobalLicence() {
		return _isGlobalLicence;
	}

	/**
	 * @param _isGlobalLicence the _isGlobalLicence to set
	 */
	public void setGlobalLicence(boolean _isGlobalLicence) {
		this._isGlobalLicence = _isGlobalLicence;
	}

	/**
	 * @return the subscriptionInterval
	 */
	public String getSubscriptionInterval() {
		return _subscriptionInterval;
	}

	/**
	 * @return the productKind
	 */
	public ConnectionGlobals.ProductKind getProductKind() {
		return _productKind;
	}

    public List<ProductInfo> getSubscriptionProducts() {
        return subscriptionProducts;
    }
    /**
     * Replaces the whole list by reference instead of merging it with the parsed entries.
     */
    public void setSubscriptionProducts(List<ProductInfo> subscriptionProductsList) {
        this.subscriptionProducts =subscriptionProductsList;
    }
}
