/*
 * Stores a product as an ORMLite row and builds it from a connection-layer ProductInfo through
 * updateProductFromProductInfo, which copies each field and wraps the remote SKU id in a new Sku.
 * Price is not a column here: getPrice and setPrice go through the attached Sku, so they read null
 * or do nothing while no Sku is set. Title IDs are held twice: a byte-array column written by
 * setTitleIDs, and an unpersisted list that getTitleIDs decodes lazily. Identity in equals and
 * hashCode rests on id alone, while ordering is by label and then id.
 */
package com.ralvavan.dp.kioskkit.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.utils.CollectionsUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = Product.DB_TABLE_NAME)
public final class Product implements Serializable, Comparable<Product>
{
	public final static String DB_TABLE_NAME = "Product";

	public final static String ID_FIELD_NAME = "id";
	public final static String TYPE_FIELD_NAME = "type";
	public final static String SUBSCRIPTIONS_FIELD_NAME = "subscriptions";
	public final static String SUBSCRIPTIONINTERVAL_FIELD_NAME = "subscriptionInterval";
	public final static String SUBSCRIBEFAMILY_FIELD_NAME = "subscribe_family";
	public final static String LABEL_FIELD_NAME = "label";
	public final static String KIND_FIELD_NAME = "kind";
	public final static String INTERNAL_PRICE_OBJECT_NAME = "internalPriceObject";
	public final static String IS_GLOBAL_LICENCE_FIELD_NAME = "isGlobalLicence";
	public static final String IS_SUBSCRIBED_FIELD_NAME = "isSubscribed";
	public static final String TITLE_IDS_FIELD_NAME = "titleIDs";
	private static final long serialVersionUID = 1L;
	@DatabaseField(columnName = ID_FIELD_NAME, id = true, canBeNull = false)
	private String id;
	@DatabaseField(columnName = IS_SUBSCRIBED_FIELD_NAME, canBeNull = true)
	private boolean _subscribed;
	@DatabaseField(columnName = IS_GLOBAL_LICENCE_FIELD_NAME, canBeNull = true)
	private boolean _isGlobalLicence;
	/**
	 * Stored as the integer code of a ConnectionGlobals.ProductKind; getKind and setKind convert
	 * between the code and the enum value.
	 */
	@DatabaseField(columnName = KIND_FIELD_NAME)
	private int kind;//ProductKind value
	@DatabaseField(columnName = LABEL_FIELD_NAME)
	private String label;
	@DatabaseField(columnName = INTERNAL_PRICE_OBJECT_NAME)
	private String _internalPriceObject;

	public final static String TYPEOFISSUE_FIELD_NAME = "typeOfIssue";
	public final static String TYPEOFISSUEFILTER_FIELD_NAME = "typeOfIssueFiltered";
	@DatabaseField(columnName = TYPEOFISSUE_FIELD_NAME)
	private String typeOfIssue;
	/**
	 * Written either as a raw string or, by the list overload of setTypeOfIssueFiltered, as the
	 * list joined with ";"; getTypeOfIssueFilteredList splits it back.
	 */
	@DatabaseField(columnName = TYPEOFISSUEFILTER_FIELD_NAME)
	private String typeOfIssueFiltered;//List of types separated by ;

	@ForeignCollectionField(columnName = SUBSCRIPTIONS_FIELD_NAME)
	private ForeignCollection<Product> subscriptions;
	@DatabaseField(columnName = SUBSCRIPTIONINTERVAL_FIELD_NAME, canBeNull = true)
	private String subscriptionInterval;
	@DatabaseField(columnName = TYPE_FIELD_NAME)
	private String type;
	/**
	 * With foreignAutoRefresh, loading this product also queries the referenced family row, so
	 * getSubscriptionFamily returns a filled object rather than one holding only its id.
	 */
	@DatabaseField(columnName = SUBSCRIBEFAMILY_FIELD_NAME, canBeNull = true, index = true, foreign = true, foreignAutoRefresh = true)
	private Product subscriptionFamily;
	/**
	 * The column holds the Sku's id, which is its productId; foreignAutoRefresh loads the price
	 * along with the product.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
	protected Sku _sku;
	@DatabaseField(columnName = TITLE_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
	private byte[] _titleIDsBin;
	/**
	 * Not annotated, so never persisted; it is a decoded cache of _titleIDsBin that getTitleIDs
	 * rebuilds after a load.
	 */
	private List<String> _titleIDs;

	/**
	 * Process-wide counter that is not stored, so generated ids restart at "auto1" in each new
	 * process; the pre-increment makes the first call return "auto1", the second "auto2".
	 */
	private static int autoIncrId;
	public static String getAutoId() { return "auto" + ++autoIncrId; }

	public static Product getProductFromProductInfo(ProductInfo productInfo)
	{
		Product product = new Product();
		product.updateProductFromProductInfo(productInfo);
		return product;
	}

	public static long getSerialversionuid()
	{
		return serialVersionUID;
	}

	public Product()
	{
	}

	@Override
	public int compareTo(@NonNull Product another)
	{
		// Orders by label first, with id only as a tie-break: labels "A" and "A" with ids "x" and
		// "y" compare through the ids and give a negative result.
		int i = label.compareTo(another.getLabel());

		if (i == 0)
		{
			i = id.compareTo(another.getId());
		}

		return i;
	}

	@Override
	public boolean equals(Object o)
	{
		// Only ids are compared. Two products with null ids count as equal, and a null id never
		// equals a non-null one.
		boolean ret = false;
		if (o != null)
		{
			Product prod = (Product) o;
			String oId = prod.getId();

			if (id == null && oId == null)
			{
				ret = true;
			}
			else if (id != null && oId != null)
			{
				ret = id.contentEquals(prod.getId());
			}
		}
		return ret;
	}

	public String getId()
	{
		return id;
	}

	public String getInternalPriceObject() { return _internalPriceObject; }

	public ConnectionGlobals.ProductKind getKind()
	{
		return ConnectionGlobals.ProductKind.getProductKind(kind);
	}

	public String getLabel()
	{
		return label;
	}

	public String getPrice()
	{
		return (getSku() != null) ? getSku().getPrice() : null;
	}

	public Sku getSku()
	{
		return _sku;
	}

	public Product getSubscriptionFamily()
	{
		return subscriptionFamily;
	}

	public String getSubscriptionInterval()
	{
		return subscriptionInterval;
	}

	public Collection<Product> getSubscriptions()
	{
		return subscriptions;
	}

	/**
	 * Decodes the blob on first use only and caches the result. A failed or empty decode gives a
	 * new empty list. Edits to the returned list reach the cache but not the blob until
	 * setTitleIDs is called again.
	 */
	public List<String> getTitleIDs()
	{
		if (_titleIDs == null)
		{
			_titleIDs = (List<String>)FastSerializer.fromByteArray(_titleIDsBin);
			if (_titleIDs == null)
			{
				_titleIDs = new ArrayList<>();
			}
		}
		return _titleIDs;
	}

	public String getType()
	{
		return type;
	}

	public String getTypeOfIssue()
	{
		return typeOfIssue;
	}

	public String getTypeOfIssueFiltered()
	{
		return typeOfIssueFiltered;
	}

	public List<String> getTypeOfIssueFilteredList()
	{
		// String.split drops trailing empty pieces, so "a;b;" gives [a, b], the same as "a;b".
		String[] typeOfIssue = typeOfIssueFiltered.split(";");

		List<String> typeOfIssueFilteredList = new ArrayList<String>();
		for (String specificType : typeOfIssue)
		{
			typeOfIssueFilteredList.add(specificType);
		}

		return typeOfIssueFilteredList;
	}

	@Override
	public int hashCode()
	{
		// Uses only id, matching equals, so products stay consistent as HashMap or HashSet keys.
		return id.hashCode();
	}

	public boolean isGlobalLicence()
	{
		return _isGlobalLicence;
	}

	public void setGlobalLicence(boolean pIsGlobalLicence)
	{
		this._isGlobalLicence = pIsGlobalLicence;
	}

	public boolean isSubscribed()
	{
		return _subscribed;
	}

	public void setId(String pId)
	{
		this.id = pId;
	}

	public void setInternalPriceObject(String pInternalPriceObject) { this._internalPriceObject = pInternalPriceObject; }

	public void setKind(ConnectionGlobals.ProductKind pKind)
	{
		this.kind = pKind.getProductKind();
	}

	public void setLabel(String pLabel)
	{
		this.label = pLabel;
	}

	/**
	 * Has no effect while no Sku is attached; the price lives only on the Sku.
	 */
	public void setPrice(String pPrice)
	{
		if (getSku() != null)
		{
			getSku().setPrice(pPrice);
		}
	}

	public void setSku(Sku pSku)
	{
		_sku = pSku;
	}

	public void setSubscribed(boolean pSubscribed)
	{
		this._subscribed = pSubscribed;
	}

	public void setSubscriptionFamily(Product pSubscribeFamily)
	{
		this.subscriptionFamily = pSubscribeFamily;
	}

	public void setSubscriptionInterval(String pSubscriptionInterval)
	{
		this.subscriptionInterval = pSubscriptionInterval;
	}

	public void setSubscriptions(ForeignCollection<Product> pSubscriptions)
	{
		this.subscriptions = pSubscriptions;
	}

	/**
	 * Only a non-empty list is serialized. With null or an empty list the blob column is
	 * cleared.
	 */
	public void setTitleIDs(List<String> pTitles)
	{
		// The caller's list itself becomes the cache, so later changes the caller makes show up in
		// getTitleIDs but are not written to the blob.
		_titleIDs = pTitles;
		if ((pTitles != null) && !pTitles.isEmpty())
		{
			_titleIDsBin = FastSerializer.toByteArray(pTitles);
		}
		else
		{
			_titleIDsBin = null;
		}
	}

	public void setType(String pType)
	{
		this.type = pType;
	}

	public void setTypeOfIssue(String pTypeOfIssue)
	{
		this.typeOfIssue = pTypeOfIssue;
	}

	public void setTypeOfIssueFiltered(String pTypeOfIssueFiltered)
	{
		this.typeOfIssueFiltered = pTypeOfIssueFiltered;
	}

	public void setTypeOfIssueFiltered(List<String> typeOfIssuesFiltered)
	{
		// A null list stays null, and an empty list becomes an empty string; ["a", "b"] becomes
		// "a;b".
		typeOfIssueFiltered = (typeOfIssuesFiltered == null) ? null : TextUtils.join(";", typeOfIssuesFiltered);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("[Product");
		builder.append(" id=");
		builder.append(id);
		builder.append(" label=");
		builder.append(label);
		builder.append(" kind=");
		builder.append(kind);
		builder.append(" sku=");
		builder.append(_sku);
		builder.append(" isSubscribed=");
		builder.append(_subscribed);
		builder.append(" sub=");
		builder.append(CollectionsUtils.collectionToList(subscriptions));
		builder.append("]");
		return builder.toString();
	}

	public void updateProductFromProductInfo(ProductInfo productInfo)
	{
		setId(productInfo.getProductId());
		// An empty id, or the text "null" taken from the remote data, is replaced by a generated
		// "autoN" id, so the primary-key column is never empty or literally "null".
		if (TextUtils.isEmpty(getId()) || getId().equals("null"))
		{
			setId(getAutoId());
		}
		setLabel(productInfo.getLabel());
		// Only the product id goes to the builder. The new Sku's price stays null until setPrice
		// is called, and any earlier Sku is replaced.
		setSku(
				new Sku
						.Builder(productInfo.getSku())
						.build()
		);
		setSubscriptionInterval(productInfo.getSubscriptionInterval());
		setType(productInfo.getType());
		setTypeOfIssue(productInfo.getTypeOfIssue());
		setTypeOfIssueFiltered(productInfo.getTypeOfIssueFiltered());
		setKind(productInfo.getProductKind());
		setInternalPriceObject(productInfo.getInternalPriceObject());
		setTitleIDs(productInfo.getTitleIDs());
		setGlobalLicence(productInfo.isGlobalLicence());
	}
}
