/*
 * Fetches store models and their available locales from the core service, and turns each model's
 * element list into typed element objects. getStoreModel sends an encoded request and, on
 * response, passes the "elements" list through getStoreElementInfoListFromMap. That method merges
 * each element's Base64 JSON "data" into the element map and hands it to createStoreElementInfo.
 * Subscription elements recurse through getSubStoreElementInfoListFromMap for their children.
 * getLocalizedStoreModels chains on getStoreModelLocalizations and wraps each returned locale
 * string with the requested key.
 */
package com.ralvavan.dp.connection.request.manager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.storemodel.StoreElementBannerInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementCardInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementGridInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementListInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementMediaInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementNativeInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementPagerInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementSubscriptionInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementVideoInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.dp.connection.utils.ConnectionUtils;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StoreModelRequestManager extends RequestManager {

	/**
	 * Passed to every element info constructor, so every parsed element shares the context given
	 * at construction.
	 */
	private Context _context;

	public StoreModelRequestManager(@NonNull ConnectionManager connectionManager, @NonNull Context context) {
		super(connectionManager);
		_context = context;
	}

	/**
	 * Picks the element class from "type" first and "render" second, and returns null when nothing
	 * matches, which callers use to drop the element. The first three type checks ignore case, but
	 * the render values and the VIDEO and HTML_WEB checks must match exactly. For example, type
	 * "view" gives a native element, while type "video" with render "Banner" falls through to a
	 * plain banner.
	 */
	private StoreElementInfo createStoreElementInfo(Map<String, Object> model) {
		StoreElementInfo storeElementInfo = null;
		String type = CollectionsUtils.optStringFromMap(model, "type", "");
		String render = CollectionsUtils.optStringFromMap(model, "render", "");
		if ("VIEW".equalsIgnoreCase(type)) {
			storeElementInfo = new StoreElementNativeInfo(_context, model);
		} else if ("FEATURED_ITEM".equalsIgnoreCase(type)) {
			storeElementInfo = new StoreElementPagerInfo(_context, model);
		} else if ("SUBSCRIPTION".equalsIgnoreCase(type)) {
			StoreElementSubscriptionInfo storeElementSubscriptionInfo = new StoreElementSubscriptionInfo(_context, model);

			// A subscription's children are parsed while the parent is being built, so they can
			// read its id and height; a child of type SUBSCRIPTION recurses again.
			List<Map<String, Object>> elements = CollectionsUtils.optMapListFromMap(model, "elements", null);
			storeElementSubscriptionInfo.setElementInfos(getSubStoreElementInfoListFromMap(storeElementSubscriptionInfo, elements));

			storeElementInfo = storeElementSubscriptionInfo;
		} else if ("Banner".equals(render)) {
			if ("VIDEO".equals(type)) {
				storeElementInfo = new StoreElementVideoInfo(_context, model);
			} else if ("HTML_WEB".equals(type)) {
				storeElementInfo = new StoreElementMediaInfo(_context, model);
			} else {
				storeElementInfo = new StoreElementBannerInfo(_context, model);
			}
		} else if ("List".equals(render)) {
			storeElementInfo = new StoreElementListInfo(_context, model);
		} else if ("Grid".equals(render)) {
			storeElementInfo = new StoreElementGridInfo(_context, model);
		} else if ("Card".equals(render)) {
			storeElementInfo = new StoreElementCardInfo(_context, model);
		}
		return storeElementInfo;
	}

	/**
	 * Any failure in decoding or JSON parsing is swallowed and the empty map created first is
	 * returned, so the element is then built only from its own undecoded keys.
	 */
	private Map<String, Object> decodeBase64ToMap(String dataEncoded) {
		Map<String, Object> dataDecoded = new HashMap<>();
		try {
			byte[] data = Base64.decode(dataEncoded, Base64.DEFAULT);
			dataDecoded = ConnectionUtils.dictionaryWithJSONString(new String(data, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataDecoded;
	}

	/**
	 * Returns an empty list for a null input. Order numbers count only elements that were kept:
	 * with three elements where the second matches no type, the kept ones get orders 0 and 1.
	 */
	private List<StoreElementInfo> getStoreElementInfoListFromMap(List<Map<String, Object>> elementsMap) {
		List<StoreElementInfo> storeElementInfos = new ArrayList<>();
		if (elementsMap != null) {
			int elementCounter = 0;
			for (Map<String, Object> storeElement : elementsMap) {
				// Now store element map contain the "decoded" data
				storeElement.putAll(decodeBase64ToMap(CollectionsUtils.optStringFromMap(storeElement, "data", "")));
				StoreElementInfo storeElementInfo = createStoreElementInfo(storeElement);
				if (storeElementInfo != null) {
					storeElementInfo.setOrder(elementCounter);
					storeElementInfos.add(storeElementInfo);
					elementCounter++;
				}
			}
		}
		return storeElementInfos;
	}

	/**
	 * Unlike the top-level parser, each child's "data" is read as plain JSON rather than Base64.
	 * It is removed before merging, so only a "data" key inside that JSON survives.
	 */
	private List<StoreElementInfo> getSubStoreElementInfoListFromMap(StoreElementInfo parentStoreElementInfo, List<Map<String, Object>> elementsMap) {
		List<StoreElementInfo> storeElementInfos = new ArrayList<>();
		int elementCounter = 0;
		if (elementsMap != null) {
			for (Map<String, Object> storeElement : elementsMap) {
				// Now store element map contain the "decoded" data
				String dataEncoded = CollectionsUtils.optStringFromMap(storeElement, "data", "");
				storeElement.remove("data");
				storeElement.putAll(ConnectionUtils.dictionaryWithJSONString(dataEncoded));

				StoreElementInfo storeElementInfo = createStoreElementInfo(storeElement);
				if (storeElementInfo != null) {
					// Ids derive from the parent id and the kept-child index: for parent "abc",
					// the third kept child becomes "abc--2".
					storeElementInfo.setId(parentStoreElementInfo.getId() + "--" + elementCounter);
					// A child with no positive height inherits the parent's height.
					if (storeElementInfo.getHeight() <= 0) {
						storeElementInfo.setHeight(parentStoreElementInfo.getHeight());
					}
					storeElementInfo.setOrder(elementCounter);
					storeElementInfos.add(storeElementInfo);
					elementCounter++;
				}
			}
		}
		return storeElementInfos;
	}

///////////////////////////////////////
// Request
///////////////////////////////////////

	public void getLocalizedStoreModels(
			int flags,
			@Nullable Object tag,
			@NonNull final String key,
			@NonNull final Callback<List<StoreModelInfo>> callback
	) {
		// Errors and null data both reach the caller as an empty list, never null, together with
		// the original error.
		getStoreModelLocalizations(flags, tag, key, new Callback<List<String>>() {
			@Override
			public void callback(@Nullable List<String> data, int flags, @NonNull ConnectionError error) {
				List<StoreModelInfo> storeModelInfos = new ArrayList<>();
				if (ConnectionError.isSuccess(error) && data != null) {
					for (String locale : data) {
						storeModelInfos.add(new StoreModelInfo(key, locale));
					}
				}
				callback.callback(storeModelInfos, flags, error);
			}
		});
	}

	public void getStoreModel(
			int flags,
			@Nullable Object tag,
			@NonNull final String key,
			@NonNull final Callback<StoreModelInfo> callback
	) {
		// Sends no locale, so neither the request nor the cache key carries one.
		getStoreModel(flags, tag, key, null, callback);
	}

	public void getStoreModel(
			int flags,
			@Nullable Object tag,
			@NonNull final String key,
			@Nullable final Locale locale,
			@NonNull final Callback<StoreModelInfo> callback
	) {
		CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
			@Override
			public Map<String, Object> buildData() {
				Map<String, Object> data = getDefaultDataToEncrypt();
				// An empty key is sent as null rather than as an empty string.
				data.put("key", !TextUtils.isEmpty(key) ? key : null);
				if (locale != null) {
					String localeStr = locale.getCountry();
					// The country is preferred over the language: Locale("es", "MX") sends "MX",
					// while Locale("es") sends "es".
					data.put("locale", TextUtils.isEmpty(localeStr) ? locale.getLanguage() : localeStr);
				}
				String dataString = encodeStringWithInfo(data);
				Map<String, Object> dataEncoded = getDefaultDataMap(CCService.STORE_MODEL_GET);
				dataEncoded.put("data", dataString);
				return dataEncoded;
			}

			@Override
			public void onError(int flags, ConnectionError error) {
				// The caller receives null on error, after handleError has run.
				handleError(error);
				callback.callback(null, flags, error);
			}

			@Override
			public void onResponse(int flags, Map<String, Object> data) {
				StoreModelInfo storeModelInfo = new StoreModelInfo(data);
				List<Map<String, Object>> elements = CollectionsUtils.optMapListFromMap(data, "elements", null);
				storeModelInfo.setStoreElementInfoList(getStoreElementInfoListFromMap(elements));
				// A successful response is always reported as NO_ERROR, even when "elements" is
				// missing, in which case the element list is empty.
				callback.callback(storeModelInfo, flags, ConnectionError.NO_ERROR);
			}
		};

		String baseUrl = _connectionManager.getCertificate().getCoreUrl();
		// The cache key covers key and locale, so each locale of the same model is cached
		// separately.
		String cacheKey = join("getStoreModel", key, locale);
		CCRequest request = new CCDictRequestBuilder(_connectionManager)
				.setBaseUrl(baseUrl)
				.setController(controller)
				.setCacheKey(cacheKey)
				.setSessionRequired(true)
				.setFlags(flags)
				.setTag(tag)
				.build();
		_connectionManager.add(request);
	}

	public void getStoreModelLocalizations(
			int flags,
			@Nullable Object tag,
			@NonNull final String key,
			@NonNull final Callback<List<String>> callback
	) {
		CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
			@Override
			public Map<String, Object> buildData() {
				Map<String, Object> data = getDefaultDataToEncrypt();
				data.put("key", !TextUtils.isEmpty(key) ? key : null);

				String dataString = encodeStringWithInfo(data);
				Map<String, Object> dataEncoded = getDefaultDataMap(CCService.STORE_MODEL_LOCALES);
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
				// The locale list is read from "issues" and defaults to an empty list when that
				// key is absent.
				List<String> locales = CollectionsUtils.optStringListFromMap(data, "issues", new ArrayList<String>());
				callback.callback(locales, flags, ConnectionError.NO_ERROR);
			}
		};

		String baseUrl = _connectionManager.getCertificate().getCoreUrl();
		String cacheKey = join("getStoreModelLocalizations", key);
		CCRequest request = new CCDictRequestBuilder(_connectionManager)
				.setBaseUrl(baseUrl)
				.setController(controller)
				.setCacheKey(cacheKey)
				.setSessionRequired(true)
				.setFlags(flags)
				.setTag(tag)
				.build();
		_connectionManager.add(request);
	}
}
