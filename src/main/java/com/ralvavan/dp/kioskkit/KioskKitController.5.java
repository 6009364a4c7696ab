package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.ImageUrlBuilder;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.IdentityProviderData;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.comparator.IssueComparator;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Answers kiosk queries (categories, issues, products, featured items, user data) from the local
 * database through the data controller. It delegates image URLs, annotation and education data to
 * the connection helper.
 */
public final class KioskKitController implements ConnectionListener,
                                                 DemoListener,
                                                 OnConnectionHelperInitializedListener,
                                                 DisplayInLibraryIssuesListener
{
	/**
	 * KioskKitDataController object.
	 *
	 */
	final KioskKitDataController _dataController;

	/**
	 * This value is part of the preference key read in getFeaturedItemsForKey. Changing it means
	 * entries stored under the old prefix are no longer found.
	 */
	public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";

	private ConnectionManager _connectionManager;

	/**
	 * Connection helper.
	 */
	ConnectionHelper _connectionHelper;

	/**
	 * Inapp manager object with inapp pluggin plugged.
	 *
	 */
	private InAppManager _inAppManager;

	/**
	 * Application Context.
	 *
	 */
	private Context _context;

	public List<Product> getAllSubscribedProducts()
	{
		return _dataController.getProductDao().queryEqual("isSubscribed", Boolean.TRUE);
	}

	public List<Category> getAllRootCategories(int type)
	{
		return _dataController.getCategoryDao().queryIsNull("categoryParentId", (long) type);
	}

	public List<Category> getCategories()
	{
		return _dataController.getCategoryDao().fetchAll();
	}

	public List<Source> getAllSources()
	{
		return _dataController.getSourceDao().query(null, "id", true, -1L, -1L);
	}

	public List<Category> getCategoriesWithIds(Collection<String> ids)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			// Null and empty ids are dropped before querying. The collection itself must not be
			// null, because iterating a null collection throws NullPointerException.
			if (id != null && id.length() > 0)
			{
				idsList.add(id);
			}
		}

		return _dataController.getCategoryDao().query("id", idsList, null, null);
	}

	public List<Category> getCategoriesWithIds(Set<String> ids, HashMap<String, Boolean> orderby)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			if (id != null && id.length() > 0)
			{
				idsList.add(id);
			}
		}

		return _dataController.getCategoryDao().query("id", idsList, orderby, null);
	}

	/**
	 * Allow to get the list of all the {@link Category} object which are attached to the {@link Issue} object of the issueId which belongs to issueIds parameter.
	 *
	 * @param issueIds
	 * @return the {@link List} object of {@link Category} object found.
	 */
	public List<Category> getCategoriesWithIssueIds(Set<String> issueIds)
	{
		List<Category> categories = new ArrayList<Category>();

		List<String> categoryIds = new ArrayList<String>();

	    // Null or empty issueIds return an empty list without touching the database. Blank ids
	    // inside the set are skipped.
	    if (issueIds != null && issueIds.size() > 0)
	    {
			// We fetch all the issueId contained in the issueIds parameter
	    	for (String issueId : issueIds)
			{
	    		if (!TextUtils.isEmpty(issueId))
	    		{
	    			List<CategoryIssue> categoryIssues = _dataController.getCategoryIssueDao().queryEqual("issueId", issueId);

					for (CategoryIssue categoryIssue : categoryIssues)
					{
						categoryIds.add(categoryIssue.getCategory().getId());
					}
				}
			}

			categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);
	    }

		return categories;
	}

	public List<Category> getCategoriesForIssue(Issue issue)
	{
		List<Category> categories = new ArrayList<Category>();

		// A null issue, or an issue without an id, returns an empty list rather than null.
		if (issue == null || issue.getId() == null)
		{
			return categories;
		}

		List<CategoryIssue> categoryIssues = _dataController.getCategoryIssueDao().queryEqual("issueId", issue.getId());
		List<String> categoryIds = new ArrayList<String>();

		for (CategoryIssue categoryIssue : categoryIssues)
		{
			categoryIds.add(categoryIssue.getCategory().getId());
		}

		categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);

		return categories;
	}

	public List<Category> getCategoriesForTitle(Title title)
	{
		List<Category> categories = new ArrayList<Category>();

		// A null title, or a title without an id, returns an empty list rather than null.
		if (title == null || title.getId() == null)
		{
			return categories;
		}

		List<CategoryTitle> categoryTitles = _dataController.getCategoryTitleDao().queryEqual("titleId", title.getId());
		List<String> categoryIds = new ArrayList<String>();

		for (CategoryTitle categoryTitle : categoryTitles)
		{
			categoryIds.add(categoryTitle.getCategory().getId());
		}

		categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);

		return categories;
	}

	/**
	 * Get a category of a given name.
	 *
	 * @param categoryId is the id of the desired category.
	 * @return a Category which has {@link Category#getId()} == categoryId.
	 */
	public Category getCategoryWithIdFromDatabase(@NonNull String categoryId)
	{
		// An empty id returns null. When several categories share the id, the first returned is
		// used.
		if (!TextUtils.isEmpty(categoryId))
		{
			List<Category> matchingCategories = _dataController.getCategoryDao().queryEqual("id", categoryId);

			if (matchingCategories.size() > 0)
			{
				return matchingCategories.get(0);
			}
		}

		return null;
	}

	public List<FeaturedItem> getFeaturedItemsWithIds(Set<String> ids)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			if (id != null && id.length() > 0)
			{
				idsList.add(id);
			}
		}

		return _dataController.getFeaturedItemDao().query("id", idsList, "index", false, null);
	}

	public List<FeaturedItem> getFeaturedItemsWithIds(Set<String> ids, HashMap<String, Boolean> orderby)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			if (id != null && id.length()>0)
			{
				idsList.add(id);
			}
		}

		return _dataController.getFeaturedItemDao().query("id", idsList, orderby, null);
	}

	/**
	 * Return the default key which will be used to fetch the featured list of items.
	 *
	 * @return The device type: "tablet" or "phone".
	 */
	@NonNull
	public String getDefaultFeaturedItemKey()
	{
		// Every device type other than PHONE maps to "tablet".
		return DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE ? "phone" : "tablet";
	}

	/**
	 * Return the list of FeaturedItems from the dataController.
	 *
	 * @param key String used to filter the list of FeaturedItem which should be returned.
	 * If {@code null} or empty, the key returned by {@link KioskKitController#getDefaultFeaturedItemKey()} will be used.
	 * @return A list of FeaturedItem which match the key.
	 */
	@NonNull
	public List<FeaturedItem> getFeaturedItems(@Nullable String key)
	{
		String usedKey = key;

		// Both null and empty keys fall back to the device-type key.
		if (TextUtils.isEmpty(usedKey))
		{
			usedKey = getDefaultFeaturedItemKey();
		}

		HashMap<String, Object> mapData = new HashMap<String, Object>();
		mapData.put("key", usedKey);

		// Holds the data controller's monitor, so this read does not interleave with other code
		// that synchronizes on the same object.
		synchronized (_dataController)
		{
			// Results are sorted by index ascending. Like the other queries on this page, this
			// uses the same DAO signature as getIssues' sorted query.
			return _dataController.getFeaturedItemDao().query(mapData, "index", true, -1L, -1L);
		}
	}

	/**
	 * Return the cached featured items list of a given key or an empty list.
	 *
	 * @param key1 - the first part of the key.
	 * @param key2 - the second part of the key.
	 * @return the cached featured items, or an empty list if nothing is cached.
	 * @deprecated Use {@link KioskKitController#getFeaturedItems(String)}.
	 */
	@Deprecated
	public List<com.ralvavan.dp.connection.model.FeaturedItem> getFeaturedItemsForKey(String key1, String key2)
	{
		List<com.ralvavan.dp.connection.model.FeaturedItem> items = new ArrayList<com.ralvavan.dp.connection.model.FeaturedItem>();
		// Example: key1 "home" and key2 "phone" read the preference entry
		// "featured-V2-home_phone". A null part becomes the text "null" in the key.
		String cacheKey = key1 + "_" + key2;
		SharedPreferences sharedPref = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);

		String jsonItemsData = sharedPref.getString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + cacheKey, null);
		// A missing or empty cached value returns a new empty list rather than null.
		if (!TextUtils.isEmpty(jsonItemsData))
		{
			Type listType = new TypeToken<List<com.ralvavan.dp.connection.model.FeaturedItem>>(){}.getType();
			items = new Gson().fromJson(jsonItemsData, listType);
		}

		return items;
	}

	public List<Issue> getIssues(int limit)
	{
		return getIssues(limit, -1L, null);
	}

	public List<Issue> getIssues(int limit, long pageNumber)
	{
		return getIssues(limit, pageNumber, null);
	}

	public List<Issue> getIssues(long limit, long pageNumber, HashMap<String, Object> orderby)
	{
		return getIssues(limit, pageNumber, orderby, ConnectionGlobals.IssueAvailability.All);
	}

	public List<Issue> getIssues(long limit, long pageNumber, HashMap<String, Object> orderby, ConnectionGlobals.IssueAvailability issueAvailability)
	{
		return getIssues(limit, pageNumber, orderby, issueAvailability, "publicationDate", false);
	}

	@NonNull
	public List<Issue> getIssues(long limit, long pageNumber, @Nullable HashMap<String, Object> orderby, @Nullable ConnectionGlobals.IssueAvailability issueAvailability, @Nullable String sortFieldName, boolean sortAscending)
	{
		HashMap<String, Object> mapData;
		if (orderby != null)
		{
			// When orderby is given, it is the caller's own map that is used as the filter, so the
			// "available" entry added below also appears in the caller's map.
			mapData = orderby;
		}
		else
		{
			mapData = new HashMap<String, Object>();
		}

		if (issueAvailability != null && issueAvailability != ConnectionGlobals.IssueAvailability.All)
		{
			// ReadyForSale filters on available=true, and any other non-All value filters on
			// available=false. All, or null, adds no availability filter.
			mapData.put("available", issueAvailability == ConnectionGlobals.IssueAvailability.ReadyForSale);
		}

		return _dataController.getIssueDao().query(mapData, sortFieldName, sortAscending, limit, pageNumber);
	}

	/**
	 * Return the list of available {@link Issue}s of the given category, paginated with the given limit number.<br/>
	 * The available {@link Issue}s are the one which are paid, free, or where the direct read is enabled.
	 *
	 * @param categoryId    The category Id, which will return the {@link Issue}s it contains.
	 * @param limit         The maximum number of {@link Issue}s to be retrieved. If zero or less, no limit is applied.
	 * @return The list of {@link Issue}s
	 */
	public List<Issue> getIssuesForCategoryFromDatabase(String categoryId, int limit)
	{
		if (categoryId == null)
		{
			return null;
		}

		List<Issue> prefetchedIssues = null;
		List<Issue> filteredIssues = null;

		// Get a query builder for each Dao in order to perform a join on the queries.
		QueryBuilder<CategoryIssue, String> categoryIssueQueryBuilder = _dataController.getCategoryIssueDao().queryBuilder();
		QueryBuilder<Issue, String> issueQueryBuilder = _dataController.getIssueDao().queryBuilder();

		try
		{
			// The first part checks for the categoryId.
			categoryIssueQueryBuilder.where().eq("categoryId", categoryId);
			// The second part orders the issue by the order of the category-issue association.
			categoryIssueQueryBuilder.orderBy("issueOrder", true);

			// Specify the amount of element that needs to be queried.
			if (limit > 0)
			{
				// The limit applies to the joined rows before the availability filter below, so
				// fewer than limit issues may be returned.
				issueQueryBuilder.limit((long)limit);
			}
			// The join is done here, where it actually retrieved the value in the database/cache.
			issueQueryBuilder.join(categoryIssueQueryBuilder);
			// If the query throws, prefetchedIssues stays null and the method returns null. A null
			// categoryId also returns null. Only a successful query yields a list.
			prefetchedIssues = issueQueryBuilder.query();

		}
		catch (SQLException sqlE)
		{
			sqlE.printStackTrace();
		}

		// The issues still need to be filtered, since the retrieved list contains all kind of Issues. (available, not available, etc.)
		if (prefetchedIssues != null)
		{
			filteredIssues = new ArrayList<Issue>();
			for (Issue currentIssue: prefetchedIssues)
			{
				// Issues are kept in the issueOrder of the category association, because filtering
				// preserves the order of the iteration.
				if (isIssueAvailable(currentIssue))
				{
					filteredIssues.add(currentIssue);
				}
			}
		}


		return filteredIssues;
	}

	public List<Issue> getIssues(long startIndex, HashMap<String, Object> orderby)
	{
		return getIssues(startIndex, -1L, orderby, ConnectionGlobals.IssueAvailability.All);
	}

	public List<Issue> getIssues(long startIndex, HashMap<String, Object> orderby, ConnectionGlobals.IssueAvailability issueAvailability)
	{
		return getIssues(startIndex, -1, orderby, issueAvailability, "publicationDate", false);
	}

	/**
	 * Get Date of the first available issue which is ready for sale.
	 *
	 * @return the Date if found, null otherwise.
	 */
	public Date getFirstDate()
	{
		Date firstDate = null;

		// With ascending publication order, the first ready-for-sale issue is the earliest one. An
		// empty result gives null.
		List<Issue> issuesAscendant = getIssues(-1, -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", true);

		if (issuesAscendant != null && issuesAscendant.size() >= 1)
		{
			Issue first = issuesAscendant.get(0);
			firstDate = first.getPublicationDate();
		}

		return firstDate;
	}

	/**
	 * Get the last available issue which is ready for sale.
	 *
	 * @return the {@link Issue} if found, null otherwise.
	 */
	public Issue getLastIssue()
	{
		Issue lastIssue = null;

		// With descending publication order, the first ready-for-sale issue is the most recent
		// one.
		List<Issue> issuesDescendant = getIssues(-1, -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", false);

		if (issuesDescendant != null && issuesDescendant.size() >= 1)
		{
			lastIssue = issuesDescendant.get(0);
		}

		return lastIssue;
	}

	/**
	 * Get the {@link Issue} inLibrary objects which are {@link Issue#isAcquired()}.
	 *
	 * @return the {@link List} object of {@link Issue} if found, empty otherwise.
	 */
	public List<Issue> getInLibraryIssues()
	{
		// Find issues that are in the library and acquired
		HashMap<String, Object> mapData = new HashMap<String, Object>();
		// Both flags must be true. Issues in the library but not acquired are excluded, and no
		// availability filter is added.
		mapData.put("inLibrary", true);
		mapData.put("acquired", true);

		return getIssues(-1, -1, mapData, ConnectionGlobals.IssueAvailability.All);
	}

	/**
	 * Returns the issues which are contained in the given list of Ids.
	 *
	 * @param ids List of Ids which are wanted.
	 * @return The list of available issues.
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids)
	{
		return getIssuesWithIds(ids, Long.valueOf(-1l), Long.valueOf(-1l));
	}

	/**
	 * Returns the issues which are contained in the given list of Ids.
	 *
	 * @param ids List of Ids which are wanted.
	 * @return The list of available issues.
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids, Long limit, Long offset)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			if (id != null && id.length() > 0)
			{
				idsList.add(id);
			}
		}

		HashMap<String, Boolean> orderbyDesc = new HashMap<String, Boolean>();
		// Results are ordered newest publication date first, before availability filtering.
		orderbyDesc.put("publicationDate", false);

		List<Issue> issues = _dataController.getIssueDao().query("id", idsList, orderbyDesc, offset, limit);

		// Availability filtering runs after the DAO has applied offset and limit, so a page can
		// hold fewer issues than limit.
		return (List<Issue>) CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>()
		{
			@Override
			public boolean apply(Issue object)
			{
				return isIssueAvailable(object);
			}
		});
	}

	/**
	 * Returns the issues which are contained in the given list of Ids.
	 *
	 * @param ids List of Ids which are wanted.
	 * @return The list of available issues.
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids, HashMap<String, Boolean> orderby)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			if (id != null && id.length() > 0)
			{
				idsList.add(id);
			}
		}

		List<Issue> issues = _dataController.getIssueDao().query("id", idsList, orderby, null);

		return (List<Issue>) CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>()
		{
			@Override
			public boolean apply(Issue object)
			{
				return isIssueAvailable(object);
			}
		});
	}

	/**
	 * Find and return the issue with specified id.
	 *
	 * @param id
	 * @return the issue found (null if not found)
	 */
	public Issue getIssue(final String id)
	{
		Issue foundIssue = null;

		if (id != null && id.length() > 0)
		{
			List<Issue> issues = _dataController.getIssueDao().queryEqual("id", id);

			// Only the first match is considered. An existing issue that is not available yields
			// null, the same as a missing one.
			if (issues.size() > 0 && isIssueAvailable(issues.get(0)))
			{
				foundIssue = issues.get(0);
			}
		}

		return foundIssue;
	}

	/**
	 * Find and return the issues of title specified
	 *
	 * @param titleId
	 * @return the issues found
	 */
	public List<Issue> getIssueForTitleWithId(final String titleId)
	{
		List<Issue> foundIssues = new ArrayList<Issue>();
		if (!TextUtils.isEmpty(titleId))
		{
			List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);

			// Only the first title matching the id is used. Its issues are then filtered by
			// availability.
			if (titles.size() > 0 && titles.get(0).getIssues().size() > 0)
			{
				foundIssues.addAll(titles.get(0).getIssues());
			}
		}

		return (List<Issue>) CollectionsUtils.filter(foundIssues, new CollectionsUtils.Predicate<Issue>() {
			@Override
			public boolean apply(Issue issue) {
				return isIssueAvailable(issue);
			}
		});
	}

	/**
	 * Find and return the available issues of title specified, newest publication date first.
	 *
	 * @param titleId
	 * @param limit maximum number of issues queried.
	 * @return the issues found if any. Always the {@link List}, never null.
	 */
	public List<Issue> getIssueForTitleWithIdAndlimit(final String titleId, int limit)
	{
		List<Issue> foundIssues = new ArrayList<Issue>();
		if (!TextUtils.isEmpty(titleId))
		{
			HashMap<String, Boolean> orderby = new HashMap<String, Boolean>();
			orderby.put("publicationDate", false);
			List<String> issueIds = new ArrayList<String>();
			// The single title id is matched against the issues' titleBundleId column. The list
			// exists only because the DAO query takes a collection.
			issueIds.add(titleId);
			foundIssues = _dataController.getIssueDao().query("titleBundleId", issueIds, orderby, (long) limit);
		}

		return (List<Issue>) CollectionsUtils.filter(foundIssues, new CollectionsUtils.Predicate<Issue>()
		{
			@Override
			public boolean apply(Issue issue)
			{
				return isIssueAvailable(issue);
			}
		});
	}

	public List<Issue> getIssuesBetweenDates(Date fromDate, Date toDate)
	{
		List<Issue> foundIssues = _dataController.getIssueDao().queryBetween("publicationDate", fromDate, toDate, "publicationDate", true, -1l);
		return foundIssues;
	}

	public AnnotationData getAnnotationData()
	{
		return _connectionHelper.getAnnotationData();
	}

	public EducationData getEducationData()
	{
		return _connectionHelper.getEducationData();
	}

	public String getInAppStoreDisplayName()
	{
		// With no in-app manager, the name of the UNDEFINED store profile is returned.
		String inAppStoreName = InAppManagerFactory.InAppStoreProfile.UNDEFINED.getDisplayName();
		if (_inAppManager != null)
		{
			inAppStoreName = _inAppManager.getInAppStoreProfile().getDisplayName();
		}
		return inAppStoreName;
	}

	/**
	 * Return available {@link Product} objects.
	 *
	 * @return a list of {@link Product} that are available to be bought.
	 */
	public List<Product> getAvailableSubscriptions()
	{
		List<Product> subscriptions = getSubscriptions();
		if (subscriptions == null)
		{
			subscriptions = new ArrayList<Product>();
		}

		if (!isTester())
		{
			Iterator<Product> iterator = subscriptions.iterator();
			while (iterator.hasNext())
			{
				Product product = iterator.next();
				// Non-testers never see subscriptions without a price. Testers see every
				// subscription returned by getSubscriptions().
				if (TextUtils.isEmpty(product.getPrice()))
				{
					iterator.remove();
				}
			}
		}

		return subscriptions;
	}

	public String getLinkedLogin()
	{
		return getUserData().getAccount().getMail();
	}

	public String getLinkedPassword()
	{
		return getUserData().getAccount().getPassword();
	}

	public String getMD5LinkedLogin()
	{
		return getUserData().getAccount().getCryptedMail();
	}

	@Nullable
	public IdentityProviderData getIdentityProviderData() {
		return _connectionHelper.getIdentityProviderData();
	}

	public String getImageUrl(String imageId)
	{
		return _connectionHelper.getImageUrl(imageId);
	}

	public String getImageUrl(String imageId, Point size)
	{
		return _connectionHelper.getImageUrl(imageId, size);
	}

	public String getImageUrl(String imageId, Point size, @Nullable Kyashu.ScaleType scale)
	{
		return getImageUrl(imageId, size, scale, null);
	}

	public String getImageUrl(String imageId, Point size, @Nullable Kyashu.ScaleType scale, @Nullable Kyashu.Format format)
	{
		return _connectionHelper.getImageUrl(imageId, size, scale, format);
	}

	public String getImageUrl(List<String> imageIds, Point size, @Nullable Kyashu.ScaleType scale, @Nullable Kyashu.Format format)
	{
		return _connectionHelper.getImageUrl(imageIds, size, scale, format);
	}

	/**
	 * Get the url builder to create image url.
	 *
	 * @return a {@link ImageUrlBuilder} object.
	 */
	@NonNull
	public ImageUrlBuilder getImageUrlBuilder()
	{
		// A new builder is created on every call, so settings made on one builder do not carry
		// over to the next.
		return new ImageUrlBuilder(_connectionManager);
	}

	/**
	 * Get the url string of an issue cover given a size.
	 *
	 * @param issue
	 * @param size
	 * @return the url of the cover.
	 */
	public String getCoverUrl(Issue issue, Point size)
	{
		return _connectionHelper.getImageUrl(issue.getCoverId(), size);
	}

	/**
	 * Get the url string of an issue cover.
	 *
	 * @param issue The Issue from which the coverUrl is retrieved.
	 * @return The url of the cover.
	 */
	public String getCoverUrl(Issue issue)
	{
		return _connectionHelper.getImageUrl(issue.getCoverId());
	}

	/**
	 * Get the list of the products attached to the given title which have no subscribe family and an empty type.
	 *
	 * @param subscribeFamily the id of the title.
	 * @return the products found, never null.
	 */
	public List<Product> getProductFamiliesFromTitle(String subscribeFamily)
	{
		List<Product> products = new ArrayList<Product>();
		QueryBuilder<Product, String> productQB = _dataController.getProductDao().queryBuilder();
		QueryBuilder<TitleProduct, String> titleProductQB = _dataController.getTitleProductDao().queryBuilder();
		try
		{
			titleProductQB.where().eq("titleId", subscribeFamily);
			// type must equal the empty string. A product whose type is null does not match this
			// condition.
			productQB.where().isNull("subscribe_family").and().eq("type", "");

			// The join returns TitleProduct rows, and each row contributes its product. On
			// SQLException, whatever was added before the failure is returned.
			List<TitleProduct> results = titleProductQB.join(productQB).query();
			for (TitleProduct result : results)
			{
				products.add(result.getProduct());
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return products;
	}

	/**
	 * Get a Product given an id.
	 *
	 * @param id is the id of the Product.
	 * @return a {@link Product} object.
	 */
	public Product getProductWithId(@NonNull String id)
	{
		Product product = null;

		// An empty id returns null without querying. Only the first match is used.
		if (!TextUtils.isEmpty(id))
		{
			List<Product> products = _dataController.getProductDao().queryEqual("id", id);
			if (products.size() > 0)
			{
				product = products.get(0);
			}
		}

		return product;
	}

	/**
	 * Get a {@link Product} containing the {@link TypeOfIssue} of a given issue name.
	 *
	 * @param typeOfIssueId is the id of the {@link TypeOfIssue}
	 * @return a {@link Product} object containing the {@link TypeOfIssue} of a given issue.
	 */
	public Product getProductWithTypeOfIssue(@NonNull String typeOfIssueId)
	{
		Product product = null;

		HashMap<String, Object> mapData = new HashMap<String, Object>();
		mapData.put("typeOfIssue", typeOfIssueId);

		// Limit 1 with ascending id order means that, when several products share the typeOfIssue,
		// the one with the smallest id is returned.
		List<Product> products = _dataController.getProductDao().query(mapData, "id", true, 1l, -1l);
		if(products != null && !products.isEmpty())
		{
			product = products.get(0);
		}

		return product;
	}

	public List<Product> getProductsFromInternalPriceObjects(List<String> products)
	{
		List<Product> result = null;
		// Null or empty input returns an empty list without querying. A null DAO result is also
		// replaced by an empty list.
		if (products != null && !products.isEmpty())
		{
			result = _dataController.getProductDao().queryIn("internalPriceObject", products);
		}
		if (result == null)
		{
			result = new ArrayList<Product>();
		}
		return result;
	}

	@Nullable
	public String getLastCrossLocationFromDatabase(String userDataId)
	{
		try
		{
			QueryBuilder<RemoteUserData , String> qb = _dataController.getRemoteUserDataDao().queryBuilder();

			// Both the id and the READING_HISTORY type must match. A record with this id but
			// another type is ignored and null is returned.
			Where<RemoteUserData, String> where = qb.where().idEq(userDataId).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY);
			RemoteUserData result = where.queryForFirst();

			if (result != null)
				return RemoteUserData.getLastCrossLocationFromMetadata(result.getMetadata());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get all the user data from the database given a type.
	 *
	 * @param type   Type of the RemoteUserData being queried.
	 * @param offset Position in the list of result for this query.
	 * @param limit  Number of result wanted. If zero or lower than zero, no limits.
	 * @param callback Callback to be called when the remoteUserData has been retrieved.
	 */
	public void getAllRemoteUserDataFromDatabase(@NonNull RemoteUserDataInfo.Types type, int offset, int limit,
												 @NonNull final KioskKitRemoteUserDataRetrievedListener callback)
	{
		try
		{
			QueryBuilder<RemoteUserData , String> qb = _dataController.getRemoteUserDataDao().queryBuilder();

			// A limit or offset of zero or less adds no clause, so the query covers every row of
			// the given type.
			if (limit > 0)
			{
				qb.limit(Long.valueOf(limit));
			}

			if (offset > 0)
			{
				qb.offset(Long.valueOf(offset));
			}

			// Keep only the user data of the given type.
			qb.where().eq("type", type);

			qb.orderBy("timestamp", false);

			Collection<RemoteUserData> resultSet = qb.query();

			// Check if there is more data to fetch.
			int status;
			// A result as large as the requested limit is reported with the "more may follow"
			// status. A shorter result gets status 1 and is treated as the end of the data.
			if (resultSet.size() == limit)
			{
				status = 131073;
			}
			else
			{
				status = 1;
			}

			callback.onUserDataRetrieved(type, offset, limit, status, ConnectionError.NO_ERROR, resultSet);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// On any failure the callback still fires, with a null collection and NO_ERROR. The
			// null collection is the only sign of failure that callers receive.
			callback.onUserDataRetrieved(type, offset, limit, 1, ConnectionError.NO_ERROR, null);
		}
	}

	public Context getContex()
	{
		return _context;
	}

	/**
	 * Get the last source location of a user in the database.
	 *
	 * @param userDataId is the user data identifier.
	 * @param sourceId is the source identifier.
	 * @return a {@link LocationInfos} that contains the user informations.
	 */
	@Nullable
	public ReadingHistoryData.LocationInfos getLastSourceLocationFromDatabase(String userDataId, String sourceId)
	{
		try
		{
			QueryBuilder<RemoteUserData , String> qb = _dataController.getRemoteUserDataDao().queryBuilder();

			// Same lookup as getLastCrossLocationFromDatabase. Any exception, including one from
			// parsing the metadata, returns null.
			Where<RemoteUserData, String> where = qb.where().idEq(userDataId).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY);
			RemoteUserData result = where.queryForFirst();

			if (result != null)
				return RemoteUserData.getLastSourceLocationFromMetadata(result.getMetadata(), sourceId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get the issues of the given title published after the given date, newest first.
	 *
	 * @param titleBundleId the title identifier.
	 * @param from the date after which the issues are searched.
	 * @return the issues found, or null if the query failed.
	 */
	@Nullable
	public List<Issue> getLatestIssueForTitleWithIdFromDatabase(String titleBundleId, Date from)
	{
		try
		{
			QueryBuilder<Issue , String> qb = _dataController.getIssueDao().queryBuilder();

			// Returns null on failure, as opposed to an empty list, so callers must check for
			// null.
			qb.where().eq("titleBundleId", titleBundleId).and().gt("publicationDate", from);
			qb.orderBy("publicationDate", false);

			return qb.query();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Get the latest issues for the given array of TitleId between the limit and the offset parameters.
	 *
	 * @param titleIds List of titleIds in which the latest issues are searched.
	 * @param limit Maximum number of issue wanted. If {@code limit <= 0}, the limit doesnt apply.
	 * @param offset Offset applied the the total list of result. If {@code offset <= 0}, the offset doesnt apply.
	 * @param from Date from which the latest issues should be collected. If {@code from == null} the from date is the current date.
	 * @param displayAllTitle Do the filter apply on each individual title given in the titleId list.
	 * @param limitParPTitle Limit applied on each title if the displayAllTitle is at true.
	 * @return A list of issues. Can return an empty list. Cannot return null.
	 */
	@Nullable
	public List<Issue> getLatestIssuesFromTitleIDsInDB(List<String> titleIds, int limit, int offset, @Nullable Date from, boolean displayAllTitle, int limitParPTitle)
	{
		List<Issue> latestIssues = new ArrayList<Issue>();
		Date fromDate = from;
		if (fromDate == null)
		{
			// With no date given, only issues published up to the moment of the call are
			// collected.
			fromDate = new Date();
		}

		// titleIds must not be null, because isEmpty is called on it directly. An empty list
		// returns an empty result without querying.
		if (!titleIds.isEmpty())
		{
			try
			{
				// Get all the Issues that complies with critera
				if (displayAllTitle)
				{
					// The limit needs to be applied to each title independently.
					for (String titleBundleId : titleIds)
					{
						QueryBuilder<Issue, String> qb = _dataController.getIssueDao().queryBuilder();

						// le includes issues published exactly at fromDate. The query at 990 uses
						// gt, which is strictly after.
						qb.where().eq("titleBundleId", titleBundleId).and().le("publicationDate", fromDate);
						qb.orderBy("publicationDate", false);
						// The per-title cap is applied inside each query, before merging. The
						// overall offset and limit are applied afterwards in memory, so
						// limitParPTitle bounds how many issues any one title can contribute.
						qb.limit(Long.valueOf(limitParPTitle));

						latestIssues.addAll(qb.query());
					}

					// Sort all the collected issues by publication date.
					Collections.sort(latestIssues, ComparatorUtil.getComparator(new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false)));

					// Apply the offset and limit after all the results have been sorted.
					if (offset > 0)
					{
						// verify the size of the final tabs of Issues along with the offset.
						if (offset < latestIssues.size())
						{
							// subList returns a view backed by the sorted list, so later trimming
							// still works on the same data. Example: 3 titles with limitParPTitle
							// 5 give up to 15 issues; offset 4 with limit 6 keeps sorted positions
							// 4 to 9. An offset at or beyond the size leaves an empty list.
							latestIssues = latestIssues.subList(offset, latestIssues.size());
						}
						else
						{
							latestIssues.clear();
						}
					}
					// Filter the results to respect the limit parameter
					if (limit > 0 && !latestIssues.isEmpty() && limit < latestIssues.size())
					{
						latestIssues = latestIssues.subList(0, limit);
					}
				}
				else
				{
					QueryBuilder<Issue, String> qb = _dataController.getIssueDao().queryBuilder();

					// Without displayAllTitle, a single query covers all titles, and offset and
					// limit are applied by the database to the combined, date-ordered result.
					qb.where().in("titleBundleId", titleIds).and().le("publicationDate", fromDate);
					qb.orderBy("publicationDate", false);

					if (offset > 0)
					{
						qb.offset((long)offset);
					}

					if (limit > 0)
					{
						qb.limit((long)limit);
					}

					latestIssues.addAll(qb.query());
				}
			}
			catch (Exception e)
			{
				// An exception partway through the per-title loop leaves the issues collected so
				// far in the list. Those issues are returned unsorted and without offset or limit
				// applied.
				e.printStackTrace();
			}
		}

		return latestIssues;
	}
}
