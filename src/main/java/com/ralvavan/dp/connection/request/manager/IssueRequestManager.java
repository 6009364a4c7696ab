/*
 * Sends issue and source lookups to a server through the inherited _connectionManager and turns
 * each reply map into IssueInfo, SourceInfo or SourceForIssueResponse objects for a Callback. Each
 * request method builds a CCDictRequestBuilder.Controller. Its buildData fills the map from
 * getDefaultDataToEncrypt, passes it through encodeStringWithInfo, and stores the resulting string
 * under "data" in the map from getDefaultDataMap for one CCService operation. The request also
 * gets the certificate's core URL, a per-user cache key, a required session, the caller's flags
 * and the caller as its tag, and is then queued with _connectionManager.add. Replies reach
 * onResponse, which parses the map and reports NO_ERROR, or onError, which calls handleError
 * before handing the Callback a null result. The shorter overloads fill in defaults and delegate
 * to a full method, and getIssueById reuses getIssuesByIds.
 */
package com.ralvavan.dp.connection.request.manager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.dp.connection.request.builder.CCRequestBuilder;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.zave.ZavePart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no request state of its own apart from _context, so one instance can serve many requests
 * at once. Every method shares the connection manager passed to the base class constructor.
 */
public class IssueRequestManager extends RequestManager {
    /**
     * Used only by getSourceForIssue, which reads the device's screen size type and density from
     * it each time buildData runs.
     */
    private Context _context;

    /**
     * Pairs an issue with the source parsed from the same reply. Both fields are null when the
     * reply carries no "issue" map, so callers must check them even when the error is NO_ERROR.
     */
    public static class IssueSource {
        public final IssueInfo issue;
        public final SourceInfo source;

        public IssueSource(IssueInfo issue, SourceInfo source) {
            this.issue = issue;
            this.source = source;
        }
    }

    /**
     * Result of getSourceForIssue, read straight from the reply map. The string fields are
     * whatever the reply held, or null when a key is absent. kind falls back to "DEFAULT", and
     * parts may be null.
     */
    public static class SourceForIssueResponse {
        public final String applicationId;
        public final String issueHash;
        public final String source;
        public final String kind;
        public final List<ZavePart> parts;

        public SourceForIssueResponse(String applicationId, String issueHash, String source, String kind, List<ZavePart> parts) {
            this.applicationId = applicationId;
            this.issueHash = issueHash;
            this.source = source;
            this.kind = kind;
            this.parts = parts;
        }
    }

    public IssueRequestManager(@NonNull ConnectionManager connectionManager, @NonNull Context context) {
        super(connectionManager);
        _context = context;
    }

    /**
     * Never returns null, though both members of the result may be null. The source is read from
     * the nested "issue" → "source" map and then merged into the issue's own source collection, so
     * the returned issue lists the parsed source alongside any others.
     */
    @NonNull
    private IssueSource parseIssueSource(Map<String, Object> jsonDict) {
        IssueInfo issueInfo = null;
        SourceInfo sourceInfo = null;

        // A null default means a reply without an "issue" map leaves issueInfo and sourceInfo both
        // null instead of building empty models.
        HashMap<String, Object> issueDict = CollectionsUtils.optHashMapFromMap(jsonDict, "issue", null);
        if (issueDict != null) {
            issueInfo = new IssueInfo(issueDict);
            // An empty map default means a SourceInfo is still built when the issue has no
            // "source" entry. Its fields then come from the fallbacks below and from SourceInfo
            // itself.
            HashMap<String, Object> sourceDict = CollectionsUtils.optHashMapFromMap(issueDict, "source", new HashMap<String, Object>());
            // When the source names no "applicationId", the device's own package name is used, so
            // the SourceInfo always receives a package name.
            String packageName = CollectionsUtils.optStringFromMap(sourceDict, "applicationId", _connectionManager.getDeviceInfo().getPackageName());
            sourceInfo = new SourceInfo(sourceDict, packageName, issueInfo.getId());

            // Removes any source from `sourceInfos` in `issueInfo` whose identifier matches the parsed source.
            Iterator<SourceInfo> iterator = issueInfo.getSourceInfos().iterator();
            while (iterator.hasNext()) {
                SourceInfo sourceInfoItem = iterator.next();
                // contentEquals compares text, so an entry with an equal id is removed even when
                // it is a different String object. Every matching entry is removed, not just the
                // first.
                if (sourceInfoItem.getId().contentEquals(sourceInfo.getId())) {
                    iterator.remove();
                }
            }

            // Adds the parsed source to the `sourceInfos` collection.
            issueInfo.getSourceInfos().add(sourceInfo);
        }

        return new IssueSource(issueInfo, sourceInfo);
    }

    /**
     * Reads the "issues" list, where each element wraps its issue under "issue", and builds one
     * IssueInfo per element in reply order. A missing "issues" key yields an empty list. Several
     * request methods here share this parser.
     */
    @NonNull
    static List<IssueInfo> parseIssueInfoList(Map<String, Object> jsonDict) {
        List<HashMap<String, Object>> issuesDict = CollectionsUtils.optHashMapListFromMap(jsonDict, "issues", new ArrayList<HashMap<String, Object>>());
        List<IssueInfo> issuesInfos = new ArrayList<>();

        for (HashMap<String, Object> issuesInfoDict : issuesDict) {
            HashMap<String, Object> issueDict = CollectionsUtils.optHashMapFromMap(issuesInfoDict, "issue", null);
            IssueInfo issueInfo = new IssueInfo(issueDict);
            issuesInfos.add(issueInfo);
        }

        return issuesInfos;
    }

    /**
     * Fetches one issue together with a source through ISSUE_GET_WITH_SOURCE. The account
     * credentials travel inside the encoded data. The reply is parsed by parseIssueSource.
     */
    public void getIssueAndSource(int flags, @Nullable Object caller, @NonNull final String issueId, @Nullable final Account account, @Nullable final Map<String, Object> issueFields, @NonNull final Callback<IssueSource> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();
                dataToEncrypt.put("issueId", issueId);
                // A null account is resolved to the stored user account inside buildData, so the
                // current account is read when the request data is built, not when this method is
                // called.
                Account localAccount = account == null ? _connectionManager.getUserData().getAccount() : account;
                dataToEncrypt.put("email", localAccount.getMail());
                dataToEncrypt.put("password", localAccount.getPassword());
                dataToEncrypt.put("connectionType", localAccount.getConnectionType().getKey());

                // issueFields is only added when given. A null value leaves the key out of the
                // request rather than sending an empty entry.
                if (issueFields != null) {
                    dataToEncrypt.put("issueFields", issueFields);
                }

                // Every value placed in dataToEncrypt must be added before this call, because only
                // the encoded string, not the map, is put into the map that is sent.
                String encryptedStr = encodeStringWithInfo(dataToEncrypt);
                Map<String, Object> dataToSend = getDefaultDataMap(CCService.ISSUE_GET_WITH_SOURCE);
                dataToSend.put("data", encryptedStr);
                return dataToSend;
            }

            @Override
            public void onResponse(int callerFlags, Map<String, Object> result) {
                IssueSource issueSource = parseIssueSource(result);
                callback.callback(issueSource, callerFlags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int callerFlags, ConnectionError connectionError) {
                // handleError runs before the caller is told, so any shared reaction to the error
                // happens first. The caller then gets a null result with the same error object.
                handleError(connectionError);
                callback.callback(null, callerFlags, connectionError);
            }
        };
        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        // The key combines the method name with the same arguments that shape the request data.
        // Calls for a different issue, account or field set are therefore cached apart.
        String cacheKey = getUserCacheKey(join("getIssueAndSource", issueId, account, issueFields));
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(caller)
                .build();
        // Once queued, the request runs asynchronously. This method returns at once, and the
        // result arrives only through the callback.
        _connectionManager.add(request);
    }

    /**
     * Convenience overload that requests the issue without an issueFields selection.
     */
    public void getIssueById(int flags, @Nullable Object caller, @NonNull String issueId, @NonNull final Callback<IssueInfo> callback) {
        getIssueById(flags, caller, issueId, null, callback);
    }

    public void getIssueById(int flags, @Nullable Object caller, @NonNull String issueId, @Nullable Map<String, Object> issueFields, @NonNull final Callback<IssueInfo> callback) {
        // Reuses the list request with a one-element id list, so a single issue follows the same
        // ISSUE_GET path and parsing as a batch.
        this.getIssuesByIds(flags, caller, Collections.singletonList(issueId), issueFields, new Callback<List<IssueInfo>>() {
            @Override
            public void callback(@Nullable List<IssueInfo> result, int callerFlags, @NonNull ConnectionError connectionError) {
                // Reduces the list to its first element. A null list (the error path) or an empty
                // list (no match) gives a null issue, and the error and flags pass through
                // unchanged.
                IssueInfo issueInfo = result != null && result.size() > 0 ? result.get(0) : null;
                callback.callback(issueInfo, callerFlags, connectionError);
            }
        });
    }

    /**
     * Convenience overload without an issueFields selection.
     */
    public void getIssuesByIds(int flags, @Nullable Object caller, @NonNull List<String> issueIds, @NonNull final Callback<List<IssueInfo>> callback) {
        getIssuesByIds(flags, caller, issueIds, null, callback);
    }

    public void getIssuesByIds(int flags, @Nullable Object caller, @NonNull List<String> issueIds, @Nullable final Map<String, Object> issueFields, @NonNull final Callback<List<IssueInfo>> callback) {
        // The ids are joined with ";" into one string; for example ["12", "34"] becomes "12;34".
        // That string goes both into the request and into the cache key.
        final String csvIssueIds = StringUtils.join(issueIds.toArray(), ";");
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();
                dataToEncrypt.put("issueIds", csvIssueIds);

                if (issueFields != null) {
                    dataToEncrypt.put("issueFields", issueFields);
                }

                String encryptedStr = encodeStringWithInfo(dataToEncrypt);
                Map<String, Object> dataToSend = getDefaultDataMap(CCService.ISSUE_GET);
                dataToSend.put("data", encryptedStr);
                return dataToSend;
            }

            @Override
            public void onResponse(int callerFlags, Map<String, Object> result) {
                // The issues come back in the order the reply lists them, which need not match the
                // order of issueIds.
                List<IssueInfo> issues = parseIssueInfoList(result);
                callback.callback(issues, callerFlags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int callerFlags, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, callerFlags, connectionError);
            }
        };
        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        // The joined id string is used in the key, so the same ids in a different order produce a
        // different key.
        String cacheKey = getUserCacheKey(join("getIssuesByIds", csvIssueIds, issueFields));
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(caller)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Narrows to the full overload with no start date. A null date is sent as timestamp 0.
     */
    public void getIssuesForTitle(int flags, @Nullable Object caller, @NonNull String titleId, @NonNull final Callback<List<IssueInfo>> callback) {
        getIssuesForTitle(flags, caller, titleId, null, callback);
    }

    /**
     * Defaults availability to IssueAvailability.All.
     */
    public void getIssuesForTitle(int flags, @Nullable Object caller, @NonNull String titleId, @Nullable Date sinceDate, @NonNull final Callback<List<IssueInfo>> callback) {
        getIssuesForTitle(flags, caller, titleId, sinceDate, ConnectionGlobals.IssueAvailability.All, callback);
    }

    /**
     * Defaults to no issueFields selection.
     */
    public void getIssuesForTitle(int flags, @Nullable Object caller, @NonNull String titleId, @Nullable Date sinceDate, ConnectionGlobals.IssueAvailability availability, @NonNull final Callback<List<IssueInfo>> callback) {
        getIssuesForTitle(flags, caller, titleId, sinceDate, availability, null, callback);
    }

    /**
     * Passes -1 for both limit and offset to the full overload. The full overload forwards them
     * unchanged to putLimitOffset and into the cache key.
     */
    public void getIssuesForTitle(int flags, @Nullable Object caller, @NonNull String titleId, @Nullable final Date sinceDate, ConnectionGlobals.IssueAvailability availability, @Nullable final Map<String, Object> issueFields, @NonNull final Callback<List<IssueInfo>> callback) {
        getIssuesForTitle(flags, caller, titleId, sinceDate, availability, issueFields, -1, -1, callback);
    }

    /**
     * Lists the issues of one title through ISSUE_GET_ALL, optionally filtered by start date and
     * availability and paged by limit and offset.
     */
    public void getIssuesForTitle(int flags, @Nullable Object caller, @NonNull final String titleId, @Nullable final Date sinceDate, final ConnectionGlobals.IssueAvailability availability, @Nullable final Map<String, Object> issueFields, final int limit, final int offset, @NonNull final Callback<List<IssueInfo>> callback) {
        List<String> titlesIds = Collections.singletonList(titleId);
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();
                dataToEncrypt.put("titleId", titleId);
                // The date is sent in whole seconds. For example, getTime() of 90500 ms becomes 90
                // through integer division, and a null date becomes 0.
                dataToEncrypt.put("timestamp", sinceDate == null ? 0 : sinceDate.getTime() / 1000);
                // Availability is sent as its filter code, not by its name.
                dataToEncrypt.put("filter", availability.getFilterCode());
                if (issueFields != null) {
                    dataToEncrypt.put("issueFields", issueFields);
                }
                // Paging values are added before encoding so they are part of the encoded data.
                putLimitOffset(dataToEncrypt,limit,offset);
                String encryptedStr = encodeStringWithInfo(dataToEncrypt);
                Map<String, Object> dataToSend = getDefaultDataMap(CCService.ISSUE_GET_ALL);
                dataToSend.put("data", encryptedStr);
                return dataToSend;
            }

            @Override
            public void onResponse(int callerFlags, Map<String, Object> result) {
                List<IssueInfo> issuesInfos = parseIssueInfoList(result);
                // Marks that more results are available
                if (result.containsKey("moreToLoad") && (Boolean) result.get("moreToLoad")) {
                    // The server's "moreToLoad" flag is reported by setting bit 0x20000 in the
                    // flags handed to the callback, while the caller's other flag bits are kept.
                    callerFlags |= 0x20000;
                }
                callback.callback(issuesInfos, callerFlags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int callerFlags, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, callerFlags, connectionError);
            }
        };
        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        // Every argument that changes the request, including limit and offset, is part of the key,
        // so each page is cached separately.
        String cacheKey = getUserCacheKey(join("getIssuesForTitle", titleId, sinceDate, availability, issueFields, limit, offset));
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(caller)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Looks up issues for several title queries in one ISSUE_SIMPLE_QUERY request. The result is a
     * map from title identifier to that title's issues.
     */
    public void getIssuesForTitleQuery(int flags, @Nullable Object caller, @NonNull final List<TitleQuery> queries, @Nullable final Map<String, Object> issueFields, @NonNull final Callback<Map<String, List<IssueInfo>>> callback) {
        CCRequestBuilder.BaseController<Map<String, Object>> controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();
                JSONArray jsonQuery = new JSONArray();
                for (TitleQuery query : queries) {
                    HashMap<String, Object> queryHash = query.toHashMap();
                    // A query whose toHashMap returns null is skipped, so the array can hold fewer
                    // entries than queries.
                    if(queryHash != null) {
                        jsonQuery.put(new JSONObject(queryHash));
                    }
                }
                // The queries are sent as one JSON array string, not as a nested map like
                // issueFields.
                dataToEncrypt.put("query", jsonQuery.toString());
                if (issueFields != null) {
                    dataToEncrypt.put("issueFields", issueFields);
                }
                String encryptedStr = encodeStringWithInfo(dataToEncrypt);
                Map<String, Object> dataToSend = getDefaultDataMap(CCService.ISSUE_SIMPLE_QUERY);
                dataToSend.put("data", encryptedStr);
                return dataToSend;
            }

            @Override
            public void onResponse(int callerFlags, Map<String, Object> result) {
                Map<String, List<IssueInfo>> res = new HashMap<>();
                List<HashMap<String, Object>> issuesDicts = CollectionsUtils.optHashMapListFromMap(result, "issues", new ArrayList<HashMap<String, Object>>());
                for (HashMap<String, Object> issuesDict : issuesDicts) {
                    // A group without "titleIdentifier" is stored under the empty string key.
                    String identifier = CollectionsUtils.optStringFromMap(issuesDict, "titleIdentifier","");
                    List<IssueInfo> issuesInfos = new ArrayList<>();
                    // The list is registered before it is filled, so a title that comes back with
                    // no issues still appears with an empty list. A later group with the same
                    // identifier replaces the earlier list.
                    res.put(identifier, issuesInfos);

                    List<HashMap<String, Object>> issuesInfosDicts = CollectionsUtils.optHashMapListFromMap(issuesDict, "issues", new ArrayList<HashMap<String, Object>>());
                    for (HashMap<String, Object> issuesInfoDict : issuesInfosDicts) {
                        // An empty map default means an entry without "issue" still yields an
                        // IssueInfo built from no fields.
                        HashMap<String, Object> issueDict = CollectionsUtils.optHashMapFromMap(issuesInfoDict, "issue", new HashMap<String, Object>());
                        IssueInfo issueInfo = new IssueInfo(issueDict);
                        issuesInfos.add(issueInfo);
                    }
                }

                callback.callback(res, callerFlags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int callerFlags, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, callerFlags, connectionError);
            }
        };

        // An empty query list is rejected without contacting the server. The callback gets a null
        // result and a MalformedDataError, with 1 as the caller flags in place of the passed
        // flags.
        if (queries.isEmpty()) {
            controller.onError(1, _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.MalformedDataError));
        } else {
            String baseUrl = _connectionManager.getCertificate().getCoreUrl();
            String cacheKey = getUserCacheKey(join("getIssuesForTitleQuery", queries, issueFields));
            CCRequest request = new CCDictRequestBuilder(_connectionManager)
                    .setBaseUrl(baseUrl)
                    .setController(controller)
                    .setCacheKey(cacheKey)
                    .setSessionRequired(true)
                    .setFlags(flags)
                    .setTag(caller)
                    .build();
            _connectionManager.add(request);
        }
    }

    /**
     * Same as getIssueAndSource, but the issue is selected by title through
     * ISSUE_GET_LATEST_WITH_SOURCE instead of by issue id. The reply is parsed by parseIssueSource
     * in the same way.
     */
    public void getLatestIssueAndSource(int flags, @Nullable Object caller, @NonNull final String titleId, @Nullable final Account account, @Nullable final Map<String, Object> issueFields, @NonNull final Callback<IssueSource> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();
                dataToEncrypt.put("titleId", titleId);
                // A null account falls back to the stored user account when the data is built, as
                // in getIssueAndSource.
                Account localAccount = account == null ? _connectionManager.getUserData().getAccount() : account;
                dataToEncrypt.put("email", localAccount.getMail());
                dataToEncrypt.put("password", localAccount.getPassword());
                dataToEncrypt.put("connectionType", localAccount.getConnectionType().getKey());

                if (issueFields != null) {
                    dataToEncrypt.put("issueFields", issueFields);
                }

                String encryptedStr = encodeStringWithInfo(dataToEncrypt);
                Map<String, Object> dataToSend = getDefaultDataMap(CCService.ISSUE_GET_LATEST_WITH_SOURCE);
                dataToSend.put("data", encryptedStr);
                return dataToSend;
            }

            @Override
            public void onResponse(int callerFlags, Map<String, Object> result) {
                IssueSource issueSource = parseIssueSource(result);
                callback.callback(issueSource, callerFlags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int callerFlags, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, callerFlags, connectionError);
            }
        };
        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        // The account object is part of the key, so calls with an explicit account and with null
        // are cached separately.
        String cacheKey = getUserCacheKey(join("getLatestIssueAndSource", titleId, account, issueFields));
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(caller)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Asks ISSUE_GET_LATEST for one title and hands back only the first issue of the reply, or
     * null when the reply lists none. This request sends no issueFields and no paging values.
     */
    public void getLatestIssueForTitle(int flags, @Nullable Object caller, @NonNull final String titleId, @Nullable final Date sinceDate, @NonNull final ConnectionGlobals.IssueAvailability availability, @NonNull final Callback<IssueInfo> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();
                dataToEncrypt.put("titleId", titleId);
                // The start date goes under "fromDate" in whole seconds, with 0 for null, unlike
                // the "timestamp" key that getIssuesForTitle uses.
                dataToEncrypt.put("fromDate", sinceDate == null ? 0 : sinceDate.getTime() / 1000);
                dataToEncrypt.put("filter", availability.getFilterCode());

                String encryptedStr = encodeStringWithInfo(dataToEncrypt);
                Map<String, Object> dataToSend = getDefaultDataMap(CCService.ISSUE_GET_LATEST);
                dataToSend.put("data", encryptedStr);
                return dataToSend;
            }

            @Override
            public void onResponse(int callerFlags, Map<String, Object> result) {
                List<IssueInfo> issuesInfos = parseIssueInfoList(result);
                // Only the first parsed issue is used, and any further issues in the reply are
                // dropped.
                IssueInfo issueInfo = issuesInfos.size() > 0 ? issuesInfos.get(0) : null;
                callback.callback(issueInfo, callerFlags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int callerFlags, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, callerFlags, connectionError);
            }
        };
        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        String cacheKey = getUserCacheKey(join("getLatestIssueForTitle", titleId, sinceDate, availability));
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(caller)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Gets latest issues for titles
     *
     * @param flags                  The request flags
     * @param caller                 The caller
     * @param titleIds               The title ids
     * @param sinceDate              The date
     * @param limit                  Limit
     * @param offset                 Offset
     * @param numberOfIssuesByTitle  The number of issues for each title (negative values are sent as 0)
     * @param groupByTitle           Whether the issues are grouped by title identifier
     * @param callback               The callback
     */
    public void getLatestIssuesForTitles(int flags, @Nullable Object caller, @NonNull final List<String> titleIds, @Nullable final Date sinceDate, final int limit, final int offset, final int numberOfIssuesByTitle, final boolean groupByTitle, @NonNull final Callback<List<IssueInfo>> callback) {
        // Uses the same ISSUE_GET_LATEST service as getLatestIssueForTitle, but sends the id list,
        // paging values and per-title count, and returns the whole parsed list.
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();
                // A null date is sent as 0, and any other date is sent as whole seconds.
                dataToEncrypt.put("fromDate", sinceDate == null ? 0 : sinceDate.getTime() / 1000);
                putLimitOffset(dataToEncrypt, limit, offset);
                dataToEncrypt.put("groupByTitle", groupByTitle);
                // A negative count is clamped before sending; for example, -1 is sent as 0 and 3
                // is sent as 3. The cache key below uses the unclamped value.
                dataToEncrypt.put("numberOfIssuesByTitle", numberOfIssuesByTitle < 0 ? 0 : numberOfIssuesByTitle);
                // The id list is stored as a List object inside the data map, unlike
                // getIssuesByIds, which joins its ids into one string.
                dataToEncrypt.put("titleIdentifiers", titleIds);

                String encryptedStr = encodeStringWithInfo(dataToEncrypt);
                Map<String, Object> dataToSend = getDefaultDataMap(CCService.ISSUE_GET_LATEST);
                dataToSend.put("data", encryptedStr);
                return dataToSend;
            }

            @Override
            public void onResponse(int callerFlags, Map<String, Object> result) {
                List<IssueInfo> issuesInfos = parseIssueInfoList(result);
                // Marks that more results are available
                if (result.containsKey("moreToLoad") && (Boolean) result.get("moreToLoad")) {
                    // As in getIssuesForTitle, the bit 0x20000 is ORed into the callback flags
                    // when the reply sets "moreToLoad".
                    callerFlags |= 0x20000;
                }
                callback.callback(issuesInfos, callerFlags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int callerFlags, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, callerFlags, connectionError);
            }
        };
        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        String cacheKey = getUserCacheKey(join("getLatestIssuesForTitles", titleIds, sinceDate, limit, offset, numberOfIssuesByTitle, groupByTitle));
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(caller)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Fetches one source of an issue through ISSUE_GET_SOURCE. The whole reply map is read as the
     * source's fields.
     */
    public void getSource(int flags, @Nullable Object caller, @NonNull final String issueId, @NonNull final String sourceId, @NonNull final Callback<SourceInfo> callback) {
        List<String> sourceIds = Collections.singletonList(sourceId);
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();
                dataToEncrypt.put("issueId", issueId);
                // The source id is sent under the key "zaveId", as it stands.
                dataToEncrypt.put("zaveId", sourceId);

                String encryptedStr = encodeStringWithInfo(dataToEncrypt);
                Map<String, Object> dataToSend = getDefaultDataMap(CCService.ISSUE_GET_SOURCE);
                dataToSend.put("data", encryptedStr);
                return dataToSend;
            }

            @Override
            public void onResponse(int callerFlags, Map<String, Object> result) {
                String packageName = _connectionManager.getDeviceInfo().getPackageName();
                // The device package name and the requested issueId are passed in, not read from
                // the reply, to build the SourceInfo.
                SourceInfo sourceInfo = new SourceInfo(result, packageName, issueId);
                callback.callback(sourceInfo, callerFlags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int callerFlags, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, callerFlags, connectionError);
            }
        };
        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        String cacheKey = getUserCacheKey(join("getSource", issueId, sourceId));
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(caller)
                .build();
        _connectionManager.add(request);
    }

    /**
     * Requests an issue's source and resource parts through ISSUE_LEGACY_GET_SOURCE, tuned to this
     * device's screen. The reply is returned as a SourceForIssueResponse.
     */
    public void getSourceForIssue(int flags, @Nullable Object caller, @NonNull final String issueId, @Nullable final String kind, @Nullable final HashMap<String, Object> alternativeMedia, @NonNull final Callback<SourceForIssueResponse> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();
                dataToEncrypt.put("issueId", issueId);
                // A null kind is sent as "DEFAULT", the same value the reply parsing falls back
                // to.
                dataToEncrypt.put("kind", kind != null ? kind : "DEFAULT");
                // Screen size and density are read from _context each time the data is built, so
                // the request reflects the device's current configuration.
                String deviceSizeType = ConnectionHelper.getDeviceSizeType(_context);
                String deviceDensity = ConnectionHelper.getDeviceDensity(_context);
                dataToEncrypt.put("screenSize", deviceSizeType);
                dataToEncrypt.put("screenDensity", deviceDensity);
                if(alternativeMedia != null) {
                    dataToEncrypt.put("alternativeMedia", alternativeMedia);
                }

                String encryptedStr = encodeStringWithInfo(dataToEncrypt);
                Map<String, Object> dataToSend = getDefaultDataMap(CCService.ISSUE_LEGACY_GET_SOURCE);
                dataToSend.put("data", encryptedStr);
                return dataToSend;
            }

            @Override
            public void onResponse(int callerFlags, Map<String, Object> result) {
                SourceForIssueResponse source = null;
                // A null result map is reported through the callback as a DecodedResponseError,
                // not as a success with null.
                if (result != null) {
                    // The values are cast to String directly, so a missing key gives null for that
                    // field.
                    String issueHash = (String) result.get("hash");
                    String applicationId = (String) result.get("applicationId");
                    String source2 = (String) result.get("source");
                    String sourceKind = CollectionsUtils.optStringFromMap(result, "kind", "DEFAULT");
                    // Resource parts come from the "resources" list. When createZaveParts returns
                    // a list, a part built from the whole reply is inserted at index 0, so that
                    // part always comes first. When it returns null, parts stays null and no first
                    // part is added.
                    List<ZavePart> parts = ZavePart.createZaveParts(CollectionsUtils.optHashMapListFromMap(result, "resources", null));
                    if (null != parts) {
                        parts.add(0, ZavePart.createFirstZavePart(result));
                    }
                    source = new SourceForIssueResponse(applicationId, issueHash, source2, sourceKind, parts);
                }

                if (source != null) {
                    callback.callback(source, callerFlags, ConnectionError.NO_ERROR);
                } else {
                    ConnectionError error = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.DecodedResponseError);
                    callback.callback(null, callerFlags, error);
                }
            }

            @Override
            public void onError(int callerFlags, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, callerFlags, connectionError);
            }
        };
        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        // The key includes kind as given (possibly null) and the alternativeMedia map, but not the
        // screen values, which are read only in buildData.
        String cacheKey = getUserCacheKey(join("getSourceForIssue", issueId, kind, alternativeMedia));
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(caller)
                .build();
        _connectionManager.add(request);
    }
}
