/*
 * Opens the kioskkit.db SQLite database through OrmLite and hands out one SuperDao per model
 * class. Each getter builds its DAO on first use from the helper's connection source and keeps it
 * in a field, so later calls get the same instance. onCreate makes all twelve tables. onUpgrade
 * drops the same twelve and recreates them, so a version change discards every stored row instead
 * of migrating it. Building the Source DAO also replaces a database trigger.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.UserSource;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

class KioskKitDataController extends OrmLiteSqliteOpenHelper
{

	// Change this value each time you modify the model. It deletes tables and create them again.
	private static final int KioskKitDatabaseVersion = 59;

	// Database name
	private static final String KioskKitDataBaseName = "kioskkit.db";
	
	// we keep reference to our product DAO
	private SuperDao<Product, String> productDao = null;

	// reference to our issue DAO
	private SuperDao<Issue, String> issueDao = null;
	
	// reference to our title DAO
	private SuperDao<Title, String> titleDao = null;
	
	// reference to our source DAO
	private SuperDao<Source, String> sourceDao = null;

	// reference to our user data source DAO
	private SuperDao<UserSource, String> userDataSourceDAO = null;

	// FeaturedItem DAO
	private SuperDao<FeaturedItem, String> featuredItemDao;

	// Category DAO
	private SuperDao<Category, String> categoryDao;
	/**
	 * These stay null until their getter first runs; nothing else assigns them.
	 */
	private SuperDao<CategoryIssue, String> categoryIssueDao;
	private SuperDao<CategoryTitle, String> categoryTitleDao;
	private SuperDao<TitleProduct, String> titleProductDao;

	private SuperDao<RemoteUserData, String> remoteUserDataDao;

	private SuperDao<Sku, String> skuDao;

	public KioskKitDataController(final Context context)
	{
		// Passing the version lets the base helper call onCreate on a fresh install and onUpgrade
		// when the stored version is lower; null selects the default cursor factory.
		super(context, KioskKitDataBaseName, null, KioskKitDatabaseVersion);
	}

	/** Fast get Category Dao
	 */
	public SuperDao<Category, String> getCategoryDao()
	{
		// Lazy creation: the first call builds the DAO from getConnectionSource() and later calls
		// return the cached one. The other getters follow the same pattern.
		if (categoryDao == null)
		{
			categoryDao = new SuperDao<>(getConnectionSource(), Category.class);
		}
		return categoryDao;
	}

	/** Fast get CategoryIssue Dao
	 */
	public SuperDao<CategoryIssue, String> getCategoryIssueDao()
	{
		if (categoryIssueDao == null)
		{
			categoryIssueDao = new SuperDao<>(getConnectionSource(), CategoryIssue.class);
		}
		return categoryIssueDao;
	}

	/** Fast get CategoryTitle Dao
	 */
	public SuperDao<CategoryTitle, String> getCategoryTitleDao()
	{
		if (categoryTitleDao == null)
		{
			categoryTitleDao = new SuperDao<>(getConnectionSource(), CategoryTitle.class);
		}
		return categoryTitleDao;
	}

	/** Fast get FeaturedItem DAO
	 */
	public SuperDao<FeaturedItem, String> getFeaturedItemDao()
	{
		if (featuredItemDao == null)
		{
			featuredItemDao = new SuperDao<>(getConnectionSource(), FeaturedItem.class);
		}
		return featuredItemDao;
	}

	/** Fast get Issue Dao
	 */
	public SuperDao<Issue, String> getIssueDao()
	{
		if (issueDao == null)
		{
			issueDao = new SuperDao<>(getConnectionSource(), Issue.class);
		}
		return issueDao;
	}
	

	/** Fast get Product Dao
	 */
	public SuperDao<Product, String> getProductDao()
	{
		if (productDao == null)
		{
			productDao = new SuperDao<>(getConnectionSource(), Product.class);
		}
		return productDao;
	}

	/** Fast get remote user data Dao
	 */
	public SuperDao<RemoteUserData, String> getRemoteUserDataDao()
	{
		if (remoteUserDataDao == null)
		{
			remoteUserDataDao = new SuperDao<>(getConnectionSource(), RemoteUserData.class);
		}
		return remoteUserDataDao;
	}
	

	/** Fast get Sku Dao
	 */
	public SuperDao<Sku, String> getSkuDao()
	{
		if (skuDao == null)
		{
			skuDao = new SuperDao<>(getConnectionSource(), Sku.class);
		}
		return skuDao;
	}

	/** Fast get Source Dao
	 */
	public SuperDao<Source, String> getSourceDao()
	{
		if (sourceDao == null)
		{
			sourceDao = new SuperDao<Source, String>(getConnectionSource(), Source.class);
			// Unlike the other getters, this one also drops and recreates a trigger. Because the
			// field then stays set, that happens once per helper instance.
			Trigger trigger = new KeepSourceOldValuesTrigger();
			// The drop runs before the create, so each first use starts from the definition
			// returned by getTriggerCreate.
			sourceDao.execRaw(trigger.getTriggerDrop());
			sourceDao.execRaw(trigger.getTriggerCreate());

		}
		return sourceDao;
	}
	

	/** Fast get Title Dao
	 */
	public SuperDao<Title, String> getTitleDao()
	{
		if (titleDao == null)
		{
			titleDao = new SuperDao<>(getConnectionSource(), Title.class);
		}
		return titleDao;
	}

	/** Fast get TitleProduct Dao
	 */
	public SuperDao<TitleProduct, String> getTitleProductDao()
	{
		if (titleProductDao == null)
		{
			titleProductDao = new SuperDao<>(getConnectionSource(), TitleProduct.class);
		}
		return titleProductDao;
	}

	/** Fast get UserSource Dao
	 */
	public SuperDao<UserSource, String> getUserSourceDAO()
	{
		if (userDataSourceDAO == null)
		{
			userDataSourceDAO = new SuperDao<>(getConnectionSource(), UserSource.class);
		}
		return userDataSourceDAO;
	}

	/*
	 * (non-Javadoc)
	 * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase,
	 * com.j256.ormlite.support.ConnectionSource)
	 */
	@Override
	public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource)
	{
		// Tables are created in this order. The first one that throws stops the rest, and the
		// exception is only printed.
		try
		{
			TableUtils.createTable(connectionSource, Product.class);
			TableUtils.createTable(connectionSource, Source.class);
			TableUtils.createTable(connectionSource, Issue.class);
			TableUtils.createTable(connectionSource, Title.class);
			TableUtils.createTable(connectionSource, UserSource.class);
			TableUtils.createTable(connectionSource, FeaturedItem.class);
			TableUtils.createTable(connectionSource, Category.class);
			TableUtils.createTable(connectionSource, CategoryTitle.class);
			TableUtils.createTable(connectionSource, CategoryIssue.class);
			TableUtils.createTable(connectionSource, TitleProduct.class);
			TableUtils.createTable(connectionSource, RemoteUserData.class);
			TableUtils.createTable(connectionSource, Sku.class);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion, final int newVersion)
	{
		try
		{
			// The true argument tells TableUtils to ignore errors, such as a missing table, so a
			// partly created schema can still be dropped.
			TableUtils.dropTable(connectionSource, RemoteUserData.class, true);
			TableUtils.dropTable(connectionSource, TitleProduct.class, true);
			TableUtils.dropTable(connectionSource, CategoryIssue.class, true);
			TableUtils.dropTable(connectionSource, CategoryTitle.class, true);
			TableUtils.dropTable(connectionSource, Category.class, true);
			TableUtils.dropTable(connectionSource, FeaturedItem.class, true);
			TableUtils.dropTable(connectionSource, Source.class, true);
			TableUtils.dropTable(connectionSource, Product.class, true);
			TableUtils.dropTable(connectionSource, Issue.class, true);
			TableUtils.dropTable(connectionSource, UserSource.class, true);
			TableUtils.dropTable(connectionSource, Title.class, true);
			TableUtils.dropTable(connectionSource, Sku.class, true);

			// The single-argument onCreate of OrmLiteSqliteOpenHelper forwards to the two-argument
			// onCreate above with the helper's connection source, which rebuilds every table.
			onCreate(sqLiteDatabase);
		}
		catch (SQLException e)
		{
			// The exception is printed and not rethrown, so onUpgrade returns normally even when a
			// drop or create failed.
			e.printStackTrace();
		}
	}
	
	public static final boolean CHECK_UI_THREAD = false;

}
