/*
 * Issues the category API calls. Each public method builds a CCDictRequestBuilder.Controller whose
 * buildData puts the call's fields into the map from getDefaultDataToEncrypt, encodes that map
 * with encodeStringWithInfo, and stores the string under "data" in the service-specific map from
 * getDefaultDataMap. The method then configures a CCDictRequestBuilder with the core URL from the
 * connection manager's certificate, a cache key, a required session and the caller's flags and
 * tag. It builds the request and hands it to the connection manager. Map responses reach the
 * controller's onResponse and are parsed into CategoryInfo, IssueInfo or TitleInfo objects for the
 * Callback with NO_ERROR, while failures pass through handleError and reach the Callback with a
 * null result.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.query.CategoryQuery;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link RequestManager} for category requests.
 */
public class CategoryRequestManager extends RequestManager {

    /**
     * The methods below use the inherited _connectionManager for three things: the core URL, each
     * CCDictRequestBuilder, and queueing every built request.
     */
    public CategoryRequestManager(@NonNull ConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Holds one page returned by getCategoryItems. It keeps the list references it is given, and
     * the getters return those same lists, so a change made through one getter is seen by every
     * holder of the result.
     */
    public static class CategoryItemsResult {
        private final List<CategoryInfo> _categories;
        private final List<IssueInfo> _issues;
        private final List<TitleInfo> _titles;

        /**
         * The constructor is package-private, so only code in this package creates results. Its
         * argument order is issues, titles, categories, which differs from the field order, so
         * callers must match the parameters and not the fields.
         */
        CategoryItemsResult(@NonNull List<IssueInfo> issues, @NonNull List<TitleInfo> titles, @NonNull List<CategoryInfo> categories) {
            this._issues = issues;
            this._titles = titles;
            this._categories = categories;
        }

        @NonNull
        public List<CategoryInfo> getCategories() {
            return _categories;
        }

        @NonNull
        public List<IssueInfo> getIssues() {
            return _issues;
        }

        @NonNull
        public List<TitleInfo> getTitles() {
            return _titles;
        }
    }

    /**
     * Parse a list of {@link CategoryInfo} from the response.
     *
     * @param responseAsMap Response of the request as a {@link Map<String, Object>}.
     * @return List of parsed {@link CategoryInfo}.
     */
    static List<CategoryInfo> parseCategoryInfoList(final Map<String, Object> responseAsMap) {
        // create value parsed object
        final List<CategoryInfo> categories = new ArrayList<>();

        // parse
        final List<HashMap<String, Object>> categoryInfoEntries = CollectionsUtils.optHashMapListFromMap(responseAsMap, "categories", new ArrayList<HashMap<String, Object>>());
        // Each entry wraps its payload under the "category" key. An entry without that key hands
        // CategoryInfo the null fallback rather than being skipped, so the output list has one
        // element per entry.
        for (final HashMap<String, Object> categoryEntry : categoryInfoEntries) {
            categories.add(new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryEntry, "category", null)));
        }

        // The list is freshly created on every call, and the caller owns it.
        return categories;
    }

    /**
     * No method in this class enables headers cache control. CCRequestBuilder.checkState therefore
     * throws IllegalStateException from build() unless flags has bit 1 or bit 2 set. For example,
     * flags 0 throws and flags 1 passes.
     */
    public void getAllCategories(int flags,
                                 @Nullable Object tag,
                                 @NonNull final Callback<List<CategoryInfo>> callback) {
        // The builder wraps this controller. buildData supplies the request body, and the
        // builder's listeners forward results to onResponse and errors, already converted by the
        // error factory, to onError.
        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                // build data
                final Map<String, Object> data = getDefaultDataToEncrypt();
                // This call sends only the default fields, because there is no filter, so the
                // encoded payload carries no category-specific data.
                final String encryptedStringParameter = encodeStringWithInfo(data);

                // build parameters
                final Map<String, Object> parameters = getDefaultDataMap(CCService.CATEGORY_GET_ALL);
                // The server receives the encoded payload only under the "data" key. The other
                // entries come from getDefaultDataMap for CATEGORY_GET_ALL.
                parameters.put("data", encryptedStringParameter);

                return parameters;
            }

            @Override
            public void onError(int details, ConnectionError error) {
                // handleError runs before the callback, so any shared error handling happens
                // before the caller sees the failure. The result passed is always null here.
                handleError(error);
                callback.callback(null, details, error);
            }

            @Override
            public void onResponse(int details, Map<String, Object> pElement) {
                final List<CategoryInfo> categories = parseCategoryInfoList(pElement);
                // The callback receives the details value unchanged.
                callback.callback(categories, details, ConnectionError.NO_ERROR);
            }
        };

        // get server url
        String url = _connectionManager.getCertificate().getCoreUrl();

        // create request and add it to RequestQueue
        final CCRequest<?, ?> request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setCacheKey("getAllCategories")
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        // The request was fully configured by build(): no TTL was set, so CACHE_DEFAULT_TTL
        // applies, and no retry policy was set, so getConnectRetryPolicy(false) gives zero
        // retries. Queueing is the last step.
        _connectionManager.add(request);
    }

    ///////////////////
    // getCategoriesByIds
    ///////////////////
    public void getCategoriesByIds(int flags,
                                   @Nullable Object tag,
                                   @NonNull final List<String> categoryIds,
                                   @NonNull final Callback<List<CategoryInfo>> callback) {
        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                // build data
                // the category ids are used to filter the categories
                final Map<String, Object> data = getDefaultDataToEncrypt();
                // The whole id list goes inside the encoded payload under "categoriesIds", not as
                // separate request parameters.
                data.put("categoriesIds", categoryIds);
                final String encryptedStringParameter = encodeStringWithInfo(data);

                // build parameters
                final Map<String, Object> dataMap = getDefaultDataMap(CCService.CATEGORY_GET);
                dataMap.put("data", encryptedStringParameter);

                return dataMap;
            }

            @Override
            public void onError(int details, ConnectionError error) {
                // This mirrors getAllCategories: the error is handled first, then reported with a
                // null list.
                handleError(error);
                callback.callback(null, details, error);
            }

            @Override
            public void onResponse(int details, Map<String, Object> pElement) {
                // The response has the same "categories" shape as getAllCategories, so the shared
                // parser is reused.
                final List<CategoryInfo> categories = parseCategoryInfoList(pElement);
                callback.callback(categories, details, ConnectionError.NO_ERROR);
            }
        };

        // get server url
        String url = _connectionManager.getCertificate().getCoreUrl();

        // create request and add it to RequestQueue
        final CCRequest<?, ?> request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setCacheKey(join("getCategoriesByIds", categoryIds))
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        // The cache key is joined from the method name and the ids. Different id lists therefore
        // map to separate cached entries, while the same flags rule on bits 1 and 2 still applies
        // in build().
        _connectionManager.add(request);
    }

    public void getCategoryById(int flags,
                                @Nullable Object tag,
                                @NonNull final String categoryId,
                                @NonNull final Callback<CategoryInfo> callback) {
        final List<String> categoryIdsAsList = Collections.singletonList(categoryId);
        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                // build data
                final Map<String, Object> data = getDefaultDataToEncrypt();
                // This call sends a single "categoryId" string, while getCategoriesByIds sends a
                // "categoriesIds" list, although both use CATEGORY_GET.
                data.put("categoryId", categoryId);
                final String encryptedStringParameter = encodeStringWithInfo(data);

                // build parameters
                final Map<String, Object> dataMap = getDefaultDataMap(CCService.CATEGORY_GET);
                dataMap.put("data", encryptedStringParameter);
                return dataMap;
            }

            @Override
            public void onError(int details, ConnectionError error) {
                handleError(error);
                callback.callback(null, details, error);
            }

            @Override
            public void onResponse(int details, Map<String, Object> pElement) {
                // The response holds one category under "category" rather than a "categories"
                // list, so parseCategoryInfoList is not used here.
                final HashMap<String, Object> categoryAsMap = CollectionsUtils.optHashMapFromMap(pElement, "category", null);
                CategoryInfo result = null;
                // A missing or empty "category" map leaves result null, and the callback still
                // gets NO_ERROR. Callers must treat a null category with NO_ERROR as not found,
                // not as a failure.
                if (categoryAsMap != null && !categoryAsMap.isEmpty()) {
                    result = new CategoryInfo(categoryAsMap);
                }
                callback.callback(result, details, ConnectionError.NO_ERROR);
            }
        };

        // get server url
        String url = _connectionManager.getCertificate().getCoreUrl();

        // create request and add it to RequestQueue
        final CCRequest<?, ?> request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setCacheKey(join("getCategoryById", categoryId))
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        // The key includes the id, so each category is cached on its own.
        _connectionManager.add(request);
    }

    ///////////////////
    // getCategoryItems
    ///////////////////
    public void getCategoryItems(int flags,
                                 @Nullable Object tag,
                                 @NonNull final CategoryQuery query,
                                 @NonNull final Callback<List<CategoryItemsResult>> callback) {
        // Every query value is read once, before the controller exists, so buildData encodes these
        // snapshots and later changes to the query do not affect this request or its cache key.
        final String categoryId = query.getCategoryId();

        // build fields and filters
        final Map filtersMap = query.getIssueFieldsMap();
        final int limit = query.getLimit();
        final int offset = query.getOffset();
        final boolean ajaxButtons = query.fetchCategories();
        final ConnectionGlobals.IssueAvailability issueAvailabilityFilter = query.getIssueAvailability();

        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                final Map<String, Object> data = getDefaultDataToEncrypt();
                data.put("categoryId", categoryId);
                data.put("getCategories", ajaxButtons);
                data.put("filter", issueAvailabilityFilter.getFilterCode());
                // The "issueFields" entry is sent only when the query provides a field map.
                // Without one, the key is absent from the payload.
                if (filtersMap != null) {
                    data.put("issueFields", filtersMap);
                }
                // Limit and offset are added by the inherited putLimitOffset after the other
                // fields and before encoding, so they are inside the encrypted data.
                putLimitOffset(data, limit, offset);
                final String encryptedStringParameter = encodeStringWithInfo(data);

                // build parameters
                final Map<String, Object> dataMap = getDefaultDataMap(CCService.CATEGORY_GET_ITEMS);
                dataMap.put("data", encryptedStringParameter);

                return dataMap;
            }

            @Override
            public void onError(int details, ConnectionError error) {
                handleError(error);
                callback.callback(null, details, error);
            }

            @Override
            public void onResponse(int details, Map<String, Object> pElement) {
                // fill response
                final List<IssueInfo> issueInfoList = new ArrayList<>();
                final List<TitleInfo> titleInfoList = new ArrayList<>();
                final List<CategoryInfo> categoryInfoList = new ArrayList<>();

                // if the response contains issues, titles or categories, parse them
                final HashMap<String, Object> contentMap = CollectionsUtils.optHashMapFromMap(pElement, "content", null);
                // A response without "content" still reaches the callback, with all three lists
                // empty.
                if (contentMap != null) {
                    final List<HashMap<String, Object>> categoriesList = CollectionsUtils.optHashMapListFromMap(contentMap, "categories", null);
                    // Each of the three sections is optional. A missing one leaves its list empty,
                    // and the other sections are still parsed.
                    if (categoriesList != null) {
                        for (final HashMap<String, Object> categoryResponse : categoriesList) {
                            final CategoryInfo info = new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryResponse, "category", null));
                            categoryInfoList.add(info);
                        }
                    }

                    final List<HashMap<String, Object>> issuesList = CollectionsUtils.optHashMapListFromMap(contentMap, "issues", null);
                    if (issuesList != null) {
                        for (final HashMap<String, Object> issueResponse : issuesList) {
                            // Issue entries wrap their payload under "issue" and title entries
                            // under "title", just as categories use "category".
                            final IssueInfo info = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueResponse, "issue", null));
                            issueInfoList.add(info);
                        }
                    }

                    final List<HashMap<String, Object>> titlesList = CollectionsUtils.optHashMapListFromMap(contentMap, "titles", null);
                    if (titlesList != null) {
                        for (final HashMap<String, Object> titleResponse : titlesList) {
                            final TitleInfo info = new TitleInfo(CollectionsUtils.optHashMapFromMap(titleResponse, "title", null));
                            titleInfoList.add(info);
                        }
                    }
                }

                // give results to callback
                final List<CategoryItemsResult> result = Collections.singletonList(new CategoryItemsResult(issueInfoList, titleInfoList, categoryInfoList));

                // build details
                // flag 0x20000 is added to the details when more items can be loaded
                int newDetails = details;
                // A missing "moreToLoad" key counts as false.
                final boolean moreToLoad = pElement.containsKey("moreToLoad") &&
                        (boolean) pElement.get("moreToLoad");
                if (moreToLoad) {
                    // Bit 0x20000 is OR-ed into the incoming details, so other bits survive. For
                    // example, details 0x1 with moreToLoad true becomes 0x20001, and details 0
                    // becomes 0x20000 (131072).
                    newDetails |= 0x20000;
                }

                // giving result to the callback
                callback.callback(result, newDetails, ConnectionError.NO_ERROR);
            }
        };

        // get server url
        String url = _connectionManager.getCertificate().getCoreUrl();
        // Unlike the other methods, this key is passed through getUserCacheKey. It joins every
        // input that changes the payload, so each category, page (offset, limit), categories
        // toggle, availability filter and field map gets its own cache entry.
        final String cacheKey = getUserCacheKey(join("getCategoryItems", categoryId, offset, limit, ajaxButtons, issueAvailabilityFilter, filtersMap));

        // create request and add it to RequestQueue
        final CCRequest<?, ?> request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        // The callback always receives a one-element list wrapping a single CategoryItemsResult,
        // even when all three lists are empty.
        _connectionManager.add(request);
    }

    ////////////////////
    // getNavigationMenu
    ////////////////////
    public void getNavigationMenu(int flags,
                                  @Nullable Object tag,
                                  @NonNull final Callback<List<CategoryInfo>> callback) {
        // This controller matches getAllCategories except for the NAVIGATION_MENU_GET service and
        // the cache key. Its response is parsed with the same "categories" shape.
        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                // build data
                final Map<String, Object> data = getDefaultDataToEncrypt();
                final String encryptedStringParameter = encodeStringWithInfo(data);

                // build parameters
                final Map<String, Object> dataMap = getDefaultDataMap(CCService.NAVIGATION_MENU_GET);
                dataMap.put("data", encryptedStringParameter);

                return dataMap;
            }

            @Override
            public void onError(int details, ConnectionError error) {
                handleError(error);
                callback.callback(null, details, error);
            }

            @Override
            public void onResponse(int details, Map<String, Object> pElement) {
                // parse all objects in the result
                final List<CategoryInfo> categories = parseCategoryInfoList(pElement);
                callback.callback(categories, details, ConnectionError.NO_ERROR);
            }
        };

        // get server url
        String url = _connectionManager.getCertificate().getCoreUrl();

        // create request and add it to RequestQueue
        final CCRequest<?, ?> request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setCacheKey(join("getNavigationMenu"))
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        // Because the key is fixed and carries no parameters, every navigation-menu call shares
        // one cache entry.
        _connectionManager.add(request);
    }
}
