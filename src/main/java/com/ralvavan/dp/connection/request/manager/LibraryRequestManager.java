package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;

import java.util.List;
import java.util.Map;

/**
 * The LibraryRequestManager allows to get from the server, the list of issues added to the user's library
 * 
 */
public class LibraryRequestManager extends RequestManager {

	/**
	 * Instantiates the library request manager
	 * @param connectionManager Instance of the connection manager that created this request manager
	 */
	public LibraryRequestManager(@NonNull ConnectionManager connectionManager) {
		super(connectionManager);
	}

	/**
	 * Updates the library by adding issues to the user's library
	 *
	 * @param issueIds The list of all issue ids to add to the library
	 * @param callback The callback to call when request is finished
	 */
	public void addIssuesToLibrary(@NonNull final List<String> issueIds, @NonNull final Callback<Void> callback) {
		// Unlike the read calls, this request uses the fixed flags value 2 and no tag. It sets
		// only a debug name and no cache key.
		CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
			@Override
			public Map<String, Object> buildData() {
				Map<String, Object> data = getDefaultDataToEncrypt();

				data.put("issueIds", issueIds);

				String encodedData = encodeStringWithInfo(data);

				Map<String, Object> map = getDefaultDataMap(CCService.ISSUE_ADD_TO_LIB);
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
				// The response body is not read. Success is reported as a null result with
				// NO_ERROR.
				callback.callback(null, flags, ConnectionError.NO_ERROR);
			}
		};

		String coreUrl = _connectionManager.getCertificate().getCoreUrl();

		// The issue ids are joined into the debug name only to label the request. Nothing here is
		// used for caching.
		String debugName = RequestManager.join("addIssuesToLibrary", issueIds);
		CCRequest ccRequest = new CCDictRequestBuilder(_connectionManager)
				.setBaseUrl(coreUrl)
				.setController(controller)
				.setDebugName(debugName)
				.setSessionRequired(true)
				.setFlags(2)
				.build();
		
		_connectionManager.add(ccRequest);
	}
	
	/**
	 * Gets the list of issues added in the user's library
	 *
	 * @param flags The request flags
	 * @param tag The tag object that will be attached to this request
	 * @param limit   For pagination : the maximum number of elements in the list
	 * @param offset  For pagination : the offset of the elements to return in the list
	 * @param callback The callback to call when request is finished
	 */
	public void getIssuesInLibrary(int flags, @Nullable Object tag, final int limit, final int offset, @NonNull final Callback<List<IssueInfo>> callback) {
		// Delegates with a null issueFields, so no "issueFields" entry is sent.
		getIssuesInLibrary(flags, tag, limit, offset, null, callback);
	}

	/**
	 * Gets the list of issues added in the user's library
	 *
	 * @param flags       The request flags
	 * @param tag The tag object that will be attached to this request
	 * @param limit       For pagination : the maximum number of elements in the list
	 * @param offset      For pagination : the offset of the elements to return in the list
	 * @param issueFields Fields you want to get back in the IssueInfo object
	 * @param callback    The callback to call when request is finished
	 */
	public void getIssuesInLibrary(int flags, @Nullable Object tag, final int limit, final int offset,
	                               @Nullable final Map<String, Object> issueFields, @NonNull final Callback<List<IssueInfo>> callback) {
		CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
			@Override
			public Map<String, Object> buildData() {
				Map<String, Object> data = getDefaultDataToEncrypt();

				// The shortest overload passes -1 for both limit and offset. Any filtering of
				// those values is left to putLimitOffset.
				putLimitOffset(data, limit, offset);

				// issueFields is added only when given, so a null map leaves the payload without
				// that entry.
				if (issueFields != null) {
					data.put("issueFields", issueFields);
				}

				String encodedData = encodeStringWithInfo(data);

				Map<String, Object> map = getDefaultDataMap(CCService.ISSUE_GET_FROM_LIB);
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
				// Parsing of the issue list is shared with IssueRequestManager.
				List<IssueInfo> issueInfoList = IssueRequestManager.parseIssueInfoList(unserializedResponse);

				// When "moreToLoad" is absent, the flags are passed on unchanged. When it is
				// present, its value is unboxed as a Boolean.
				if (unserializedResponse.containsKey("moreToLoad")) {
					boolean moreToLoad = (Boolean) unserializedResponse.get("moreToLoad");
					if (moreToLoad) {
						// flag telling the caller that more items can be loaded
						flags |= 0x20000;
					}
				}

				callback.callback(issueInfoList, flags, ConnectionError.NO_ERROR);
			}
		};

		String coreUrl = _connectionManager.getCertificate().getCoreUrl();

		// Each limit, offset and issueFields combination gets its own cache entry. For example,
		// limit 20 at offset 0 and limit 20 at offset 20 are cached separately.
		String cacheKey = RequestManager.join("getIssuesInLibrary", limit, offset, issueFields);
		// The key is passed through getUserCacheKey before use, so the request is cached under
		// that derived key rather than the plain joined string.
		cacheKey = getUserCacheKey(cacheKey);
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
	 * Gets the list of issues added in the user's library
	 * @param flags The request flags
	 * @param tag The tag object that will be attached to this request
	 * @param callback The callback to call when request is finished
	 */
	public void getIssuesInLibrary(int flags, @Nullable Object tag, @NonNull final Callback<List<IssueInfo>> callback) {
		// Uses -1 for both limit and offset and sends no issueFields.
		getIssuesInLibrary(flags, tag, -1, -1, callback);
	}

	/**
	 * Updates the library by removing Issues from the library
	 *
	 * @param issueIds The list of all issue ids to remove from the library
	 * @param callback The callback to call when request is finished
	 */
	public void removeIssuesFromLibrary(@NonNull final List<String> issueIds, @NonNull final Callback<Void> callback) {
		// Mirrors addIssuesToLibrary with ISSUE_REMOVE_FROM_LIB: same payload shape, fixed flags
		// 2, no cache key, and the response body is ignored.
		CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
			@Override
			public Map<String, Object> buildData() {
				Map<String, Object> data = getDefaultDataToEncrypt();

				data.put("issueIds", issueIds);

				String encodedData = encodeStringWithInfo(data);

				Map<String, Object> map = getDefaultDataMap(CCService.ISSUE_REMOVE_FROM_LIB);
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
				callback.callback(null, flags, ConnectionError.NO_ERROR);
			}
		};

		String coreUrl = _connectionManager.getCertificate().getCoreUrl();

		// The debug label here is "removeIssueFromLibrary", which differs from the method name.
		String debugName = RequestManager.join("removeIssueFromLibrary", issueIds);
		CCRequest ccRequest = new CCDictRequestBuilder(_connectionManager)
				.setBaseUrl(coreUrl)
				.setController(controller)
				.setDebugName(debugName)
				.setSessionRequired(true)
				.setFlags(2)
				.build();
		
		_connectionManager.add(ccRequest);
	}
}
