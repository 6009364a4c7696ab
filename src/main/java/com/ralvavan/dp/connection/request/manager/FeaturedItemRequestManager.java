package com.ralvavan.dp.connection.request.manager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Issues FEATURED_ITEM_GET requests against the certificate's core URL. The context is kept so
 * responses can be turned into model objects and, in the legacy call, so the device type can be
 * read.
 */
public class FeaturedItemRequestManager extends RequestManager {

    private Context _context;

	/**
	 * The constructor
	 * @param connectionManager The connection manager that created this request manager
	 * @param context The application context
	 */
	public FeaturedItemRequestManager(@NonNull ConnectionManager connectionManager, @NonNull Context context) {
		super(connectionManager);
        _context = context;
    }

	/**
	 * Gets a list of featured items
	 * @param flags The request flags
	 * @param tag The tag object that will be attached to this request
	 * @param key Filters the featured with an additional key
	 * @param locale Forces the locale for the featured items
	 * @param callback The callback
	 */
	public void getFeaturedItems(int flags, @Nullable Object tag, @NonNull final String key, @NonNull final String locale, @NonNull final Callback<List<FeaturedItemInfo>> callback) {
		CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
			@Override
			public Map<String, Object> buildData() {
				// The key and forced locale go inside the encoded payload, not the outer request
				// map. The outer map only carries the service and the encoded string.
				Map<String, Object> data = getDefaultDataToEncrypt();
				data.put("key", key);
				data.put("forcedLocale", locale);

				String encodedData = encodeStringWithInfo(data);

				Map<String, Object> map = getDefaultDataMap(CCService.FEATURED_ITEM_GET);
				map.put("data", encodedData);

				return map;
			}

			@Override
			public void onError(int flags, ConnectionError error) {
				handleError(error);
				
				callback.callback(null, flags, error);
			}

			@Override
			public void onResponse(int flags, Map<String, Object> unserializedResponse) {
				List<FeaturedItemInfo> featuredItemInfoList = new ArrayList<>();
				// A response without "entries" falls back to an empty list. So a successful call
				// always delivers a non-null, possibly empty list; null is only passed on error.
				List<Map<String, Object>> entries = CollectionsUtils.optMapListFromMap(unserializedResponse, "entries", new ArrayList<Map<String, Object>>());
				for (Map<String, Object> featuredItemData : entries) {
					// Each item is given the requested key, so every entry is tagged with the
					// filter it was fetched under.
					featuredItemInfoList.add(new FeaturedItemInfo(_context, key, featuredItemData));
				}
				callback.callback(featuredItemInfoList, flags, ConnectionError.NO_ERROR);
			}
		};

		String coreUrl = _connectionManager.getCertificate().getCoreUrl();

		// Calls with the same key and locale share one cache key, for example "getFeaturedItems"
		// joined with "home" and "en".
		String cacheKey = RequestManager.join("getFeaturedItems", key, locale);
		CCRequest ccRequest = new CCDictRequestBuilder(_connectionManager)
				.setBaseUrl(coreUrl)
				.setController(controller)
				.setCacheKey(cacheKey)
				.setSessionRequired(true)
				.setFlags(flags)
				.setTag(tag)
				.build();

		_connectionManager.add(ccRequest);
	}


    /**
     * Gets a list of featured items.
     * <p/>
     * An empty key falls back to the device type ("phone" or "tablet"),
     * an empty locale to the default locale's language.
     *
     * @param flags    The request flags
     * @param tag      The tag object that will be attached to this request
     * @param key      Filters the featured with an additional key
     * @param locale   Forces the locale for the featured items
     * @param callback The callback
     */
    public void legacyGetFeaturedItems(int flags, @Nullable Object tag, final String key, final String locale, @NonNull final Callback<List<FeaturedItem>> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                String featuredKey = key;
                String featuredLocale = locale;
                // A null or empty key becomes "phone" only for the PHONE device type. Every other
                // device type becomes "tablet".
                if (TextUtils.isEmpty(featuredKey)) {
                    DeviceUtils.DeviceType deviceType = DeviceUtils.getDeviceType(_context);
                    if (deviceType == DeviceUtils.DeviceType.PHONE) {
                        featuredKey = "phone";
                    } else {
                        featuredKey = "tablet";
                    }
                }
                // This tests the original locale argument. At this point featuredLocale still
                // holds the same value, so the result is the same.
                if (TextUtils.isEmpty(locale)) {
                    // This is a language code only, such as "en", with no country part.
                    featuredLocale = Locale.getDefault().getLanguage();
                }

                Map<String, Object> data = getDefaultDataToEncrypt();
                data.put("key", featuredKey);
                data.put("forcedLocale", featuredLocale);

                String encodedData = encodeStringWithInfo(data);

                Map<String, Object> map = getDefaultDataMap(CCService.FEATURED_ITEM_GET);
                map.put("data", encodedData);

                return map;
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);

                callback.callback(null, flags, error);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(int flags, Map<String, Object> unserializedResponse) {
                List<FeaturedItem> featuredList = new ArrayList<>();

                // "entries" is read as a list of maps. A null or empty list yields an empty,
                // non-null featured list.
                List<HashMap> entries = (List<HashMap>) unserializedResponse.get("entries");

                if (entries != null && entries.size() > 0) {
                    for (HashMap map : entries) {
                        FeaturedItem featured = new FeaturedItem(_context, map);
                        featuredList.add(featured);
                    }
                }

                callback.callback(featuredList, flags, ConnectionError.NO_ERROR);
            }
        };

        String coreUrl = _connectionManager.getCertificate().getCoreUrl();

        // This key uses the default locale's language when the locale is empty, as buildData
        // does; the key argument is used as given. It matches the key format of getFeaturedItems.
        String cacheKey = RequestManager.join("getFeaturedItems", key, TextUtils.isEmpty(locale) ? Locale.getDefault().getLanguage() : locale);
        CCRequest ccRequest = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(coreUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        _connectionManager.add(ccRequest);
    }
}
