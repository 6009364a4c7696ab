/*
 * Requests titles from the core service, either one by id or as a filtered, paged list. The two
 * getAllTitles overloads delegate down to getTitlesByIds with null ids, so all list requests share
 * one controller. That controller parses responses with parseTitleInfoList. Single-title and list
 * responses both wrap each title under a "title" key.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TitleRequestManager extends RequestManager {

	public TitleRequestManager(ConnectionManager connectionManager) {
		super(connectionManager);
	}

	/**
	 * Package-level static so other code in this package can reuse it. A missing "titles" list
	 * gives an empty result, and an entry without "title" still yields a TitleInfo built from an
	 * empty map rather than being skipped.
	 */
	static List<TitleInfo> parseTitleInfoList(Map<String, Object> data) {
		List<TitleInfo> titleInfos = new ArrayList<>();
		List<HashMap<String, Object>> datas = CollectionsUtils.optHashMapListFromMap(data, "titles", new ArrayList<HashMap<String, Object>>());
		for (HashMap<String, Object> titleData : datas) {
			HashMap<String, Object> d = CollectionsUtils.optHashMapFromMap(titleData, "title", new HashMap<String, Object>());
			TitleInfo titleInfo = new TitleInfo(d);
			titleInfos.add(titleInfo);
		}
		return titleInfos;
	}

///////////////////////////////////////
// Request
///////////////////////////////////////

	public void getAllTitles(
			int flags,
			@Nullable Object tag,
			@NonNull final Callback<List<TitleInfo>> callback
	) {
		// The anonymous callback only forwards its arguments. No purchase filter is set, and -1 is
		// passed for both limit and offset.
		getAllTitles(flags, tag, false, -1, -1, new Callback<List<TitleInfo>>() {
			@Override
			public void callback(@Nullable List<TitleInfo> data, int flags, @NonNull ConnectionError error) {
				callback.callback(data, flags, error);
			}
		});
	}

	public void getAllTitles(
			int flags,
			@Nullable Object tag,
			boolean withPurchasesOnly,
			final int limit,
			final int offset,
			@NonNull final Callback<List<TitleInfo>> callback
	) {
		// Null ids means no identifier filter, so only the purchase filter and the paging values
		// shape the request.
		getTitlesByIds(flags, tag, null, withPurchasesOnly, limit, offset, callback);
	}

	public void getTitleByID(
			int flags,
			@Nullable Object tag,
			@NonNull final String titleId,
			@NonNull final Callback<TitleInfo> callback
	) {
		CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
			@Override
			public Map<String, Object> buildData() {
				Map<String, Object> data = getDefaultDataToEncrypt();
				data.put("titleId", titleId);

				String dataString = encodeStringWithInfo(data);
				Map<String, Object> dataEncoded = getDefaultDataMap(CCService.TITLE_GET);
				dataEncoded.put("data", dataString);
				return dataEncoded;
			}

			@Override
			public void onError(int flags, ConnectionError error) {
				handleError(error);
				callback.callback(null, flags, error);
			}

			@Override
			public void onResponse(int flags, Map<String, Object> data) {
				// A response without "title" still produces a TitleInfo, built from an empty map.
				TitleInfo titleInfo = new TitleInfo(CollectionsUtils.optHashMapFromMap(data, "title", new HashMap<String, Object>()));
				callback.callback(titleInfo, flags, ConnectionError.NO_ERROR);
			}
		};

		String baseUrl = _connectionManager.getCertificate().getCoreUrl();
		// Uses getUserCacheKey, unlike the store model requests, which pass their joined key
		// directly.
		String cacheKey = join("getTitle", titleId);
		CCRequest request = new CCDictRequestBuilder(_connectionManager)
				.setBaseUrl(baseUrl)
				.setController(controller)
				.setCacheKey(getUserCacheKey(cacheKey))
				.setSessionRequired(true)
				.setFlags(flags)
				.setTag(tag)
				.build();
		_connectionManager.add(request);
	}

	public void getTitlesByIds(
			int flags,
			@Nullable Object tag,
			@Nullable final List<String> ids,
			final boolean withPurchasesOnly,
			final int limit,
			final int offset,
			@NonNull final Callback<List<TitleInfo>> callback
	) {
		CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
			@Override
			public Map<String, Object> buildData() {
				Map<String, Object> data = getDefaultDataToEncrypt();

				// Filters are added only when set, and the "filters" entry is omitted when it is
				// empty. For example, ids ["a","b"] with withPurchasesOnly false send only
				// titleIdentifiers.
				Map<String, Object> filters = new HashMap<>();
				if (withPurchasesOnly) {
					filters.put("titlesWithPurchases", true);
				}
				if (ids != null && !ids.isEmpty()) {
					filters.put("titleIdentifiers", ids);
				}
				if (!filters.isEmpty()) {
					data.put("filters", filters);
				}
				putLimitOffset(data, limit, offset);

				String dataString = encodeStringWithInfo(data);
				Map<String, Object> dataEncoded = getDefaultDataMap(CCService.TITLE_GET_ALL);
				dataEncoded.put("data", dataString);
				return dataEncoded;
			}

			@Override
			public void onError(int flags, ConnectionError error) {
				handleError(error);
				callback.callback(null, flags, error);
			}

			@Override
			public void onResponse(int flags, Map<String, Object> data) {
				List<TitleInfo> titleInfos = parseTitleInfoList(data);
				// Only the flags value handed to this callback changes; the request's own flags
				// are untouched.
				if (data.containsKey("moreToLoad") && ((Boolean) data.get("moreToLoad"))) {
					// Flag telling the caller that more results can be loaded
					flags |= 0x20000;
				}
				callback.callback(titleInfos, flags, ConnectionError.NO_ERROR);
			}
		};

		String baseUrl = _connectionManager.getCertificate().getCoreUrl();
		// Every filter and paging value is in the cache key, so each page and filter combination
		// is cached separately.
		String cacheKey = join("getTitlesByIds", ids, limit, offset, withPurchasesOnly);
		CCRequest request = new CCDictRequestBuilder(_connectionManager)
				.setBaseUrl(baseUrl)
				.setController(controller)
				.setCacheKey(getUserCacheKey(cacheKey))
				.setSessionRequired(true)
				.setFlags(flags)
				.setTag(tag)
				.build();
		_connectionManager.add(request);
	}
}
