package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.Entity;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.connection.model.product.WSProductKey;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.utils.CollectionsUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager to handle the API calls related to remote purchasing.
 */
public class PurchaseRequestManager extends RequestManager {

    /**
     * Default Gson instance kept per manager; only buildFinalReceipt uses it, so its HTML escaping
     * applies to the receipt JSON but not to the voucher JSON built in encodeMapToBase64Json.
     */
    private Gson _jsonParser = new GsonBuilder().create();

    /**
     * The manager is stored by the superclass; every method here reaches it as _connectionManager
     * to read the certificate URL and to queue requests.
     */
    public PurchaseRequestManager(@NonNull ConnectionManager manager) {
        super(manager);
    }

    /**
     * Build a Json object out of the receipt information.
     * Base64 Encode receipt and signature if they are not null / not empty.
     *
     * @param receipt
     * @param signature
     * @param version
     * @param sandBoxSelected
     * @return String json (receipt and signature encoded with Base64) :
     *                    {"receipt": receiptValue , "signature": signatureValue, "version": version, "sandbox": "true"},
     *                    or an empty string if both receipt and signature are empty
     */
    private String buildFinalReceipt(String receipt, String signature, String version, boolean sandBoxSelected) {
        // Stays empty when there is neither a receipt nor a signature, so callers always get a
        // non-null string to put under "receipt".
        String finalReceipt = "";
        // Version and sandbox alone never produce JSON: with receipt and signature both null or
        // empty, a call with version "2" and sandbox true still returns "".
        if (!TextUtils.isEmpty(receipt) || !TextUtils.isEmpty(signature)) {
            Map<String, String> receiptMap = new HashMap<>();
            if(!TextUtils.isEmpty(receipt)) {
                // getBytes uses the platform default charset, and NO_WRAP keeps the Base64 output
                // on a single line; for example receipt "abc" is stored as "YWJj".
                receiptMap.put("receipt", Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP));
            }

            if(!TextUtils.isEmpty(signature)) {
                receiptMap.put("signature", Base64.encodeToString(signature.getBytes(), Base64.NO_WRAP));
            }

            // Version is added as plain text, not Base64, and only when non-empty.
            if (!TextUtils.isEmpty(version)) {
                receiptMap.put("version", version);
            }

            // The sandbox key appears only when true, and then with the string value "true"; a
            // false flag leaves the key out rather than sending "false".
            if (sandBoxSelected) {
                receiptMap.put("sandbox", String.valueOf(sandBoxSelected));
            }
            finalReceipt = _jsonParser.toJson(receiptMap);
        }

        return finalReceipt;
    }

    /**
     * Serializes the map to JSON with HTML escaping off, so characters such as "=" and "<" stay
     * literal, then Base64-encodes the whole JSON text on one line using the platform default
     * charset. For example {"issueIds":["a","b"]} becomes the Base64 form of exactly that text.
     */
    private static String encodeMapToBase64Json(final Map<String, Object> hashMap) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String json = gson.toJson(hashMap);
        String base64json = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);

        return base64json;
    }


    /**
     * Turns a reply of the form {"products":[{"product":{...}}, ...]} into one ProductInfo per
     * array element. A missing "products" key gives an empty list rather than null. An element
     * without a "product" entry still adds a ProductInfo built from an empty map, so the list
     * length always equals the array length.
     */
    @NonNull
    private static List<ProductInfo> parseSubscriptions(Map<String, Object> response) {
        List<ProductInfo> list = new ArrayList<>();

        // The fresh empty list given as default means a reply with no products is not an error.
        List<HashMap<String, Object>> arrayProducts = CollectionsUtils.optHashMapListFromMap(response, "products", new ArrayList<HashMap<String, Object>>());
        for (HashMap<String, Object> item : arrayProducts) {
            // The default empty map is passed to ProductInfo, never null, when "product" is
            // absent.
            ProductInfo productInfo = new ProductInfo(CollectionsUtils.optHashMapFromMap(item, "product", new HashMap<String, Object>()));
            list.add(productInfo);
        }

        return list;
    }

    /**
     * Call the WS and use this voucher to acquire a product(s).
     *
     * @param voucherCode
     * @param consumptionData
     * @param response
     */
    private void useVoucherCode(@NonNull final String voucherCode, @Nullable final String consumptionData, @NonNull final Callback<Void> response) {
        // Shared by both public useVoucherCode overloads: one passes no consumption data, the
        // other passes the Base64 JSON list of issue ids. The reply body is ignored, and success
        // is signalled only by a null result with NO_ERROR.
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> data = getDefaultDataToEncrypt();

                // The voucher code is sent inside the encoded payload, not as a top-level field of
                // the outer map.
                data.put("code", voucherCode);

                // With null consumption data the "data" key is left out of the inner map entirely
                // rather than sent as null.
                if (consumptionData != null) {
                    data.put("data", consumptionData);
                }

                // Everything put into data must be added before this call, because only the string
                // produced here reaches the request body.
                String encryptedData = encodeStringWithInfo(data);

                // The outer map from getDefaultDataMap selects the VOUCHER_USE service; its "data"
                // entry carries the encoded inner map.
                Map<String, Object> map = getDefaultDataMap(CCService.VOUCHER_USE);
                map.put("data", encryptedData);

                return map;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> dict) {
                // Callback<Void> has no value to return, so null is always the result and the
                // error argument tells success from failure.
                response.callback(null, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                // handleError runs before the caller is notified, so any shared handling it
                // performs happens even if the caller's callback throws.
                handleError(error);
                response.callback(null, flags, error);
            }
        };

        // The URL is read when the request is created, not when the controller later builds its
        // data.
        String url = _connectionManager.getCertificate().getCoreUrl();
        // No debug name or cache key is set here, unlike acquireIssue; flags are fixed at 2 and do
        // not come from the caller.
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setSessionRequired(true)
                .setFlags(2)
                .build();

        // The request is only queued; the result arrives later through the controller callbacks.
        _connectionManager.add(request);
    }

    /**
     * Use this method to acquire a free issue/product
     */
    public void acquireFreeIssue(final String issueId, @NonNull final Callback<Void> response) {
        // With receipt, signature and version all null and sandbox false, buildFinalReceipt
        // returns "", so the server receives issueId with an empty "receipt" string.
        acquireIssue(issueId, null, null, null, false, response);
    }

    /**
     * Request to acquire an issue
     *
     * @param issueId
     * @param response
     */
    public void acquireIssue(@NonNull final String issueId, @Nullable final String receipt, @Nullable final String signature, final String version, final boolean sandBoxSelected,@NonNull final Callback<Void> response) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                // Built inside buildData, so the receipt JSON is produced from the captured final
                // arguments each time the controller is asked for data.
                String finalReceipt = buildFinalReceipt(receipt, signature, version, sandBoxSelected);
                Map<String, Object> data = getDefaultDataToEncrypt();

                data.put("issueId", issueId);

                // The key is always present, and its value is "" when there is no receipt and no
                // signature, as in acquireFreeIssue.
                data.put("receipt", finalReceipt);

                String encryptedData = encodeStringWithInfo(data);

                Map<String, Object> map = getDefaultDataMap(CCService.ISSUE_ACQUIRE);
                map.put("data", encryptedData);

                return map;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> dict) {
                response.callback(null, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                response.callback(null, flags, error);
            }
        };

        String url = _connectionManager.getCertificate().getCoreUrl();
        // The debug name is built from the raw receipt and signature strings, before any Base64
        // encoding, together with the issue id, version and sandbox flag.
        String name = join("acquireIssue", issueId, receipt, signature, version, sandBoxSelected);
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setDebugName(name)
                .setSessionRequired(true)
                .setFlags(2)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Request to acquire an issue using the available user subscription for this title
     *
     * @param issueId
     * @param response
     */
    public void acquireIssueWithSubscription(@NonNull final String issueId, @Nullable final Map<String, Object> issueFields,
                                             @NonNull final Callback<Void> response) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> data = getDefaultDataToEncrypt();

                data.put("issueId", issueId);
                // The key is added explicitly with a null value, so "receipt" exists in the map
                // even though no store receipt applies to a subscription acquisition.
                data.put("receipt", null);
                // Optional: when null, no "issueFields" key is added.
                if (issueFields != null) {
                    data.put("issueFields", issueFields);
                }

                String encryptedData = encodeStringWithInfo(data);

                Map<String, Object> map = getDefaultDataMap(CCService.ISSUE_ACQUIRE_WITH_SUB);
                map.put("data", encryptedData);

                return map;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> dict) {
                response.callback(null, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                response.callback(null, flags, error);
            }
        };

        String url = _connectionManager.getCertificate().getCoreUrl();
        // Only the issue id goes into the debug name; issueFields is not included.
        String name = join("acquireIssueWithSubscription", issueId);
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setDebugName(name)
                .setSessionRequired(true)
                .setFlags(2)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Request to reset all purchases of an user (issue, packs, etc.)
     *
     * @param response
     */
    public void resetPurchases(@NonNull final Callback<Void> response) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                // No fields beyond the defaults: the service id in the outer map alone selects the
                // reset operation.
                Map<String, Object> data = getDefaultDataToEncrypt();

                String encryptedData = encodeStringWithInfo(data);

                Map<String, Object> map = getDefaultDataMap(CCService.ACCOUNT_RESET_PURCHASES);
                map.put("data", encryptedData);

                return map;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> dict) {
                response.callback(null, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                response.callback(null, flags, error);
            }
        };

        String url = _connectionManager.getCertificate().getCoreUrl();
        String name = join("resetPurchases");
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setDebugName(name)
                .setSessionRequired(true)
                .setFlags(2)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Convenience overload with no filter and no order; both are forwarded as null, so no "filter"
     * entry is built.
     */
    public void getAcquiredIssues(final int flags, final Object tag, final int limit, final int offset, final Map<String, Object> issueFields, final @NonNull Callback<List<IssueInfo>> callback) {
        getAcquiredIssues(flags, tag, limit, offset, issueFields, null, null, callback);
    }

    /**
     * Read request whose parameters are all captured for buildData and also joined into the cache
     * key, so two calls that differ in any of limit, offset, issueFields, filter or order use
     * different cache entries.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void getAcquiredIssues(final int flags,
                                  final Object tag,
                                  final int limit,
                                  final int offset,
                                  final Map<String, Object> issueFields,
                                  final PurchasedIssueFilter filter,
                                  final PurchasedIssueOrder order,
                                  final @NonNull Callback<List<IssueInfo>> callback) {

        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> data = getDefaultDataToEncrypt();
                // limit and offset are added by putLimitOffset, including the -1 values forwarded
                // by the short overload.
                putLimitOffset(data, limit, offset);
                if (issueFields != null) {
                    data.put("issueFields", issueFields);
                }

                // Filter and order travel nested under one "filter" key, as {"filter": {...},
                // "order": {...}}, with each inner key present only when its argument is non-null;
                // when both are null the outer key is omitted.
                if (filter != null || order != null) {
                    Map<String, Object> filterAndOrderParam = new HashMap<>();
                    if (filter != null) {
                        filterAndOrderParam.put("filter", filter.convertFilterObjectToMap());
                    }

                    if (order != null) {
                        filterAndOrderParam.put("order", order.getOrderMap());
                    }

                    data.put("filter", filterAndOrderParam);
                }

                String encryptedData = encodeStringWithInfo(data);

                Map<String, Object> map = getDefaultDataMap(CCService.ISSUE_GET_ACQUIRED);
                map.put("data", encryptedData);

                return map;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> dict) {
                // Issue parsing is delegated to IssueRequestManager so acquired issues use the
                // same structure as other issue lists.
                List<IssueInfo> list = IssueRequestManager.parseIssueInfoList(dict);
                // A missing "moreToLoad" key counts as false; only a present true value adds the
                // extra bit.
                boolean moreToLoad = dict.containsKey("moreToLoad") && (boolean) dict.get("moreToLoad");
                if (moreToLoad) {
                    // flag telling the caller that more results are available
                    flags = flags | 0x20000;
                }
                callback.callback(list, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String url = _connectionManager.getCertificate().getCoreUrl();
        // Built from the request arguments but not from tag or flags, so requests with the same
        // arguments and a different tag share one cache key.
        String name = join("getAcquiredIssues", limit, offset, issueFields, filter, order);
        // getUserCacheKey scopes the joined name, so the same arguments for different users are
        // not meant to collide.
        String cacheKey = getUserCacheKey(name);
        // Unlike the state-changing requests, this read uses the caller's flags and tag rather
        // than the fixed value 2.
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Shortest form: forwards -1 as both limit and offset and null issueFields, then reaches the
     * full method with null filter and order.
     */
    public void getAcquiredIssues(final int flags, final Object tag, final @NonNull Callback<List<IssueInfo>> callback) {
        getAcquiredIssues(flags, tag, -1, -1, null, callback);
    }

    /**
     * Use this voucher code to acquire an issue
     * @param voucherCode
     * @param callback
     */
    public void useVoucherCode(@NonNull String voucherCode, @NonNull Callback<Void> callback) {
        // The (String) cast picks the private String overload; a bare null would be ambiguous
        // between the String and List<String> parameter types.
        useVoucherCode(voucherCode, (String) null, callback);
    }

    /**
     * Use this voucher code to acquire issue(s)
     * @param issuesIds
     * @param voucherCode
     * @param callback
     */
    public void useVoucherCode(@NonNull String voucherCode, @NonNull List<String> issuesIds, @NonNull Callback<Void> callback) {
        // The ids are stored as an array, so Gson writes them as a JSON array under "issueIds".
        Map<String, Object> issues = new HashMap<>();
        issues.put("issueIds", issuesIds.toArray());

        // The whole JSON object is Base64-encoded and passed as the consumption data string, which
        // is then sent as "data" inside the voucher payload.
        String jsonBase64 = encodeMapToBase64Json(issues);

        useVoucherCode(voucherCode, jsonBase64, callback);
    }

    /**
     * Request to restore the transaction
     * @param response
     */
    public void restoreTransaction(@NonNull final String receipt,
                                   @NonNull final String signature,
                                   @NonNull final String version,
                                   final boolean sandBoxSelected,
                                   @NonNull final Callback<Void> response) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> data = getDefaultDataToEncrypt();

                // Only the receipt JSON is sent, with no issue or title id, so the restore applies
                // to whatever that receipt covers.
                data.put("receipt", buildFinalReceipt(receipt, signature, version, sandBoxSelected));

                String encryptedData = encodeStringWithInfo(data);

                Map<String, Object> map = getDefaultDataMap(CCService.PURCHASE_RESTORE);
                map.put("data", encryptedData);

                return map;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> dict) {
                response.callback(null, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                response.callback(null, flags, error);
            }
        };

        String url = _connectionManager.getCertificate().getCoreUrl();
        // The debug name carries the raw receipt and signature, not their Base64 form.
        String name = join("restoreTransaction", receipt, signature, version, sandBoxSelected);
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setDebugName(name)
                .setSessionRequired(true)
                .setFlags(2)
                .build();

        _connectionManager.add(request);
    }


    /**
     * Request to subscribe to have access to all product for a title
     * @param subscriptionId
     * @param titleId
     * @param receipt
     * @param signature
     * @param version
     * @param sandBoxSelected
     * @param response
     */
    public void subscribeToTitle(@NonNull final String subscriptionId,
                                @NonNull final String titleId,
                                final String receipt,
                                final String signature,
                                final String version,
                                final boolean sandBoxSelected,
                                @NonNull final Callback<Void> response) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                // Same receipt JSON as acquireIssue; with empty receipt and signature the value
                // sent is "".
                String finalReceipt = buildFinalReceipt(receipt, signature, version, sandBoxSelected);
                Map<String, Object> data = getDefaultDataToEncrypt();

                data.put("titleId", titleId);

                data.put("receipt", finalReceipt);

                // The subscription id is sent under the "productId" key, next to titleId and the
                // receipt.
                data.put("productId", subscriptionId);

                String encryptedData = encodeStringWithInfo(data);

                Map<String, Object> map = getDefaultDataMap(CCService.TITLE_SUBSCRIBE);
                map.put("data", encryptedData);

                return map;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> dict) {
                response.callback(null, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                response.callback(null, flags, error);
            }
        };

        String url = _connectionManager.getCertificate().getCoreUrl();
        // Every argument except the callback goes into the debug name.
        String name = join("subscribeToTitle", subscriptionId, titleId, receipt, signature, version, sandBoxSelected);
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setDebugName(name)
                .setSessionRequired(true)
                .setFlags(2)
                .build();

        _connectionManager.add(request);
    }


    /**
     * Request to get the user subscriptions for a title
     * @param flags
     * @param tag
     * @param titleId
     * @param callback
     */
    public void getUserSubscriptionsForTitle(final int flags, final Object tag, @NonNull final String titleId, @NonNull final Callback<List<ProductInfo>> callback) {
        // Read request that lists the user's subscriptions for one title; the reply is parsed with
        // parseSubscriptions and cached per user and title id.
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> data = getDefaultDataToEncrypt();

                data.put("titleId", titleId);

                String encryptedData = encodeStringWithInfo(data);

                Map<String, Object> map = getDefaultDataMap(CCService.TITLE_GET_SUBS);
                map.put("data", encryptedData);

                return map;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> dict) {
                // A reply without "products" yields an empty list, not null, so the callback
                // receives a list on every successful reply.
                List<ProductInfo> list = parseSubscriptions(dict);
                callback.callback(list, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String url = _connectionManager.getCertificate().getCoreUrl();
        // The cache key depends only on titleId, so different titles are cached apart while flags
        // and tag do not affect it.
        String name = join("getUserSubscriptionsForTitle", titleId);
        String cacheKey = getUserCacheKey(name);
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Get all subscriptions for a user
     * @param flags
     * @param tag
     * @param callback
     */
    public void getAllUserSubscriptions(final int flags, final Object tag, @NonNull final Callback<List<ProductInfo>> callback) {
        // Same shape as getUserSubscriptionsForTitle but without a titleId, so the payload holds
        // only the default fields and one cache entry covers all titles.
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> data = getDefaultDataToEncrypt();

                String encryptedData = encodeStringWithInfo(data);

                Map<String, Object> map = getDefaultDataMap(CCService.PURCHASE_GET_ALL_SUBS);
                map.put("data", encryptedData);

                return map;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> dict) {
                List<ProductInfo> list = parseSubscriptions(dict);
                callback.callback(list, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String url = _connectionManager.getCertificate().getCoreUrl();
        // With no arguments besides the method name, every call for the same user maps to the same
        // cache key.
        String name = join("getAllUserSubscriptions");
        String cacheKey = getUserCacheKey(name);
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Retrieve the product informations using SKUs
     *
     * @param flags
     * @param tag
     * @param productsSku
     * @param productsTypes
     * @param callback
     */
    public void getProductsFromSku(final int flags, final Object tag, @NonNull final List<String> productsSku,
                                   @Nullable final List<ProductType> productsTypes, final int limit, final int offset,
                                   @NonNull final Callback<List<ProductInfo>> callback) {
        // Looks up products by SKU and optional product types, parsing the reply with the Entity
        // key names and reporting more pages through the 0x20000 flag bit.
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> data = getDefaultDataToEncrypt();

                // An empty SKU list leaves the key out rather than sending an empty array.
                if (!productsSku.isEmpty()) {
                    data.put(WSProductKey.PRODUCT_SKUS.getValue(), productsSku);
                }

                // Null entries in productsTypes are skipped; if every entry is null, an empty list
                // is still put under the types key.
                if (productsTypes != null && !productsTypes.isEmpty()) {
                    List<String> productTypesString = new ArrayList<>();
                    for (ProductType productType : productsTypes) {
                        if (productType != null) {
                            // Each ProductType is sent as its string value, not as the enum
                            // itself.
                            productTypesString.add(productType.getValue());
                        }
                    }
                    data.put(WSProductKey.PRODUCT_TYPES.getValue(), productTypesString);
                }

                String encryptedData = encodeStringWithInfo(data);

                Map<String, Object> map = getDefaultDataMap(CCService.APP_PRODUCT_GET_FROM_SKU);
                map.put("data", encryptedData);

                return map;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> dict) {
                List<ProductInfo> productInfoList = new ArrayList<>();
                // Same two-level "products"/"product" shape as parseSubscriptions, but read
                // through the Entity constants instead of literal keys.
                List<HashMap<String, Object>> productInfoArray = CollectionsUtils.optHashMapListFromMap(dict, Entity.PRODUCTS.getValue(), new ArrayList<HashMap<String, Object>>());

                for (HashMap<String, Object> productDict : productInfoArray) {
                    // A missing product entry falls back to an empty map, so one ProductInfo is
                    // still added per array element.
                    HashMap<String, Object> productItemDict = CollectionsUtils.optHashMapFromMap(productDict, Entity.PRODUCT.getValue(), new HashMap<String, Object>());
                    productInfoList.add(new ProductInfo(productItemDict));
                }

                // Absent "moreToLoad" counts as false; only true sets the extra bit on the flags
                // passed to the callback.
                boolean moreToLoad = dict.containsKey("moreToLoad") && (boolean) dict.get("moreToLoad");
                if (moreToLoad) {
                    // flag telling the caller that more results are available
                    flags = flags | 0x20000;
                }

                callback.callback(productInfoList, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String url = _connectionManager.getCertificate().getCoreUrl();
        // limit and offset are part of the name, so each page size and offset pair gets its own
        // cache entry.
        String name = join("getProductsFromSku", productsSku, productsTypes, limit, offset);
        String cacheKey = getUserCacheKey(name);
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Convenience overload that forwards -1 as both limit and offset to the full
     * getProductsFromSku.
     */
    public void getProductsFromSku(final int flags, final Object tag, @NonNull final List<String> productsSku,
                                   @Nullable final List<ProductType> productsTypes,
                                   @NonNull final Callback<List<ProductInfo>> callback) {
        getProductsFromSku(flags, tag, productsSku, productsTypes, -1, -1, callback);
    }
}
