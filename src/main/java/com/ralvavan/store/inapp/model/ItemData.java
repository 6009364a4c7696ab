package com.ralvavan.store.inapp.model;

/**
 * contains the information about a store item
 *
 */
public class ItemData {

	private String _sku;

	private String _title;

	private String _description;

	private String _price;

	private String _iconUrl;

	private String _type;


	/**
	 * Only the sku is set, and the other fields stay null until their setters run.
	 */
	public ItemData(String sku) {
		_sku = sku;
	}

	public ItemData(String sku, String title, String description, String price, String iconUrl, String type)
	{
		_sku = sku;
		_title = title;
		_description = description;
		_price = price;
		_iconUrl = iconUrl;
		_type = type;
	}


	/**
	 * Get the product item description
	 *
	 * @return localized description for the item
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * Get url of the product item icon
	 *
	 * @return item icon URL
	 */
	public String getIconUrl() {
		return _iconUrl;
	}

	/**
	 * Get formatted prices for the item, including its currency sign.
	 *
	 * @return formatted prices for the item
	 */
	public String getPrice() {
		return _price;
	}

	/**
	 * Get product identifier
	 *
	 * @return product identifier
	 */
	public String getSku() {
		return _sku;
	}

	/**
	 * Get title of the product item
	 *
	 * @return localized title for the item
	 */
	public String getTitle() {
		return _title;
	}
	
	/**
	 * Get type of the product item e.g. in-app, subscription
	 *  
	 * @return type for the item
	 */
	public String getType() {
		return _type;
	}

	public void setDescription(String _description) {
		this._description = _description;
	}

	public void setIconUrl(String _iconUrl) {
		this._iconUrl = _iconUrl;
	}

	public void setPrice(String _price) {
		this._price = _price;
	}

	public void setSku(String _sku) {
		this._sku = _sku;
	}

	public void setTitle(String _title) {
		this._title = _title;
	}

	public void setType(String _type) {
		this._type = _type;
	}

	@Override
	public String toString() {
		
		// Lists which optional fields are set. For example, a title and price with type "inapp"
		// and sku "x" give "[ItemData (inapp) x (titleOK-priceOK)]".
		StringBuilder builder = new StringBuilder();
		// Records that a token was written, so "-" appears only between tokens. It is not updated
		// after iconUrl because that is the last token.
		boolean add = false;
		
		if(_title != null) {
			builder.append("titleOK");
			add = true;
		}
		if(_description != null) {
			if(add)
				builder.append("-");
			builder.append("descriptionOK");
			add = true;
		}
		if(_price != null) {
			if(add)
				builder.append("-");
			builder.append("priceOK");
			add = true;
		}
		if(_iconUrl != null) {
			if(add)
				builder.append("-");
			builder.append("iconUrlOK");
		}
		
		// "none" is shown when no optional field is set, and a null sku prints as "null".
		return "[ItemData " + ((_type != null) ? "(" + _type + ") " : "") + _sku + " (" + ((builder.toString().contentEquals("")) ? "none" : builder.toString()) + ")]";
	}

}
