/*
 * Holds a product identifier and a price string as ORMLite columns, with productId as the id
 * column; Product builds one through Builder. equals and hashCode both depend only on productId.
 * getFormattedPrice turns a digits-only price into a currency string for the default locale and
 * returns other prices unchanged.
 */
package com.ralvavan.dp.kioskkit.model;

import android.text.TextUtils;

import com.ralvavan.utils.StringUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.text.NumberFormat;
import java.util.Locale;

public class Sku
{

	public final static String DB_TABLE_NAME = "Sku";
	public static final String PRODUCT_ID_FIELD_NAME = "productId";
	public static final String PRICE_FIELD_NAME = "price";
	private static final long serialVersionUID = 1L;
	@DatabaseField(id = true, columnName = PRODUCT_ID_FIELD_NAME, dataType = DataType.STRING)
	protected String _productId;
	@DatabaseField(columnName = PRICE_FIELD_NAME, dataType = DataType.STRING)
	protected String _price;

	public Sku()
	{
	}

	private Sku(Builder builder)
	{
		_productId = builder.bProductId;
		_price = builder.bPrice;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		Sku sku = (Sku) o;
		// Compares only productId, and two null ids count as equal, which matches hashCode
		// returning 0 for a null id.
		return (_productId != null) ? _productId.equals(sku._productId) : sku._productId == null;
	}

	/**
	 * An empty price or "0" gives "". A digits-only price, such as "12" with a US default locale,
	 * is formatted to "$12.00". A price like "4.99" fails isDigitsOnly because of the dot and is
	 * returned as it is, and if formatting throws, the unformatted price is returned.
	 */
	public String getFormattedPrice()
	{
		String price = getPrice();

		if (TextUtils.isEmpty(price) || price.contentEquals("0"))
		{
			price = "";
		}
		else
		{
			if (!TextUtils.isEmpty(price) && TextUtils.isDigitsOnly(price.trim()))
			{
				try
				{
					NumberFormat defaultFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());

					double priceNumber = Double.valueOf(StringUtils.trimNonDigit(price));
					price = defaultFormat.format(priceNumber);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return price;
	}

	public String getPrice()
	{
		return _price;
	}

	public void setPrice(String pPrice)
	{
		_price = pPrice;
	}

	public String getProductId()
	{
		return _productId;
	}

	public void setProductId(String pProductId)
	{
		_productId = pProductId;
	}

	@Override
	public int hashCode()
	{
		return (_productId != null) ? _productId.hashCode() : 0;
	}

	/**
	 * Only the product id is required. Unless setPrice is called, the built Sku has a null price.
	 */
	public static class Builder
	{
		protected String bProductId;
		protected String bPrice;

		public Builder(String productId)
		{
			bProductId = productId;
		}

		public Sku build()
		{
			return new Sku(this);
		}

		public Builder setPrice(String pPrice)
		{
			bPrice = pPrice;
			return this;
		}

		public Builder setProductId(String pProductId)
		{
			bProductId = pProductId;
			return this;
		}
	}
}
