/*
 * Builds and queues search requests against two back ends: keyword searches for categories, issues
 * and titles go to the core URL as encoded dictionary requests, while content searches over issues
 * and pages and the issue-field listing go to the search URL as JSON requests that carry the
 * session token in a query string. Each public method creates an anonymous controller. Its
 * buildData assembles the payload when the request asks for it, its onResponse turns the reply
 * into model objects, and its onError runs handleError before reporting. The method then
 * configures a builder with URL, cache key, session requirement, flags and tag, and hands the
 * built request to the shared ConnectionManager. Results reach the caller's Callback, with null
 * data on any error.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.exception.ParseException;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.query.search.SearchIssueQuery;
import com.ralvavan.dp.connection.model.query.search.SearchPageQuery;
import com.ralvavan.dp.connection.model.search.GeoBox;
import com.ralvavan.dp.connection.model.search.LatLng;
import com.ralvavan.dp.connection.model.search.SearchField;
import com.ralvavan.dp.connection.model.search.SearchFieldTypeEnum;
import com.ralvavan.dp.connection.model.search.SearchIssuesResponse;
import com.ralvavan.dp.connection.model.search.SearchPagesResponse;
import com.ralvavan.dp.connection.model.search.SearchTypeEnum;
import com.ralvavan.dp.connection.request.CCJsonRequest;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.dp.connection.request.builder.CCJsonArrayRequestBuilder;
import com.ralvavan.dp.connection.request.builder.CCJsonObjectRequestBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage search requests.
 */
public class SearchRequestManager extends RequestManager {

	/**
	 * Log tag used only when a JSON request body cannot be built.
	 */
	private final static String TAG = "SearchRequestManager";

	/**
	 * Defines the unit nature of a radius
	 */
	public static enum RadiusUnit {
		METRE("m"),
		KILOMETRE("km");

		/**
		 * Suffix written after the number; from() also compares against this text.
		 */
		private final String _text;

		private RadiusUnit(String text) {
			_text = text;
		}

		@Override
		public String toString() {
			return _text;
		}

		/**
		 * Concatenate given value to unit. example : if toString get "km" and value = 5 toString(5) will return "5.0km"
		 */
		public String toString(double value) {
			// Relies on Java double formatting, so whole numbers keep a trailing .0 and large
			// values switch to exponent form, e.g. 1.0E7m for ten million metres.
			return String.valueOf(value) + toString();
		}

		/**
		 * Convert a string in enum value if valid
		 */
		public static RadiusUnit from(String text) {
			// The match is exact and case-sensitive, so "KM" or null gives null and callers must
			// check the result.
			if (METRE._text.equals(text)) {
				return METRE;
			}
			if (KILOMETRE._text.equals(text)) {
				return KILOMETRE;
			}

			return null;
		}
	}

	/**
	 * Constructor
	 */
	public SearchRequestManager(@NonNull ConnectionManager connectionManager) {
		super(connectionManager);
	}

	/**
	 * Set the limit and offset in jsonobject data with keys "size" and "from"
	 *
	 * @throws JSONException
	 */
	private static void setLimitOffset(@NonNull JSONObject data, int limit, int offset) throws JSONException {
		// The offset goes under "from" and the page size under "size": with limit 20 and offset 40
		// the body gets from=40, size=20, which is the third page of twenty.
		data.put("from", offset);
		data.put("size", limit);
	}

	/**
	 * Get the list of search fields associated to issue metadata
	 */
	public void getIssueSearchFields(int httpMethodId, @Nullable Object tag, Callback<List<String>> callback) {
		// The field list comes from the search URL, not the core URL, and the fixed cache key is
		// not passed through getUserCacheKey.
		String url = _connectionManager.getCertificate().getSearchUrl() + "/issues/fields";
		String cacheKey = "getIssueSearchFields";

		getSearchFields(url, cacheKey, httpMethodId, tag, callback);
	}

	/**
	 * Search categories matching the search criteria
	 */
	public void searchCategories(int httpMethodId, @Nullable Object tag, @NonNull final String search, @Nullable final Map<String, Object> fields, @NonNull final Callback<List<CategoryInfo>> callback) {
		// The request calls back into this controller: buildData supplies the payload, and
		// onResponse or onError deliver the outcome to the caller.
		CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
			@Override
			public Map<String, Object> buildData() {
				// Search arguments are added to the default data before encoding, so they travel
				// inside the encoded "data" parameter rather than as plain params.
				Map<String, Object> data = getDefaultDataToEncrypt();
				putSearchArguments(data, search, fields, SearchTypeEnum.CATEGORY);
				String etdata = encodeStringWithInfo(data);
				Map<String, Object> params = getDefaultDataMap(CCService.SEARCH);
				params.put("data", etdata);
				return params;
			}

			@Override
			public void onResponse(int responseCode, Map<String, Object> amfResultData) {
				// Parsing is delegated to CategoryRequestManager, and this handler passes along
				// whatever list it returns with NO_ERROR.
				List<CategoryInfo> categories = CategoryRequestManager.parseCategoryInfoList(amfResultData);
				callback.callback(categories, responseCode, ConnectionError.NO_ERROR);
			}

			@Override
			public void onError(int responseCode, ConnectionError e) {
				// handleError runs before the caller is told, so shared error handling happens
				// first; the caller then gets null data and the error.
				handleError(e);
				callback.callback(null, responseCode, e);
			}
		};

		String url = _connectionManager.getCertificate().getCoreUrl();
		// The key covers both the search text and the fields map, so a change in either gives a
		// new key, while repeating the same search gives the same key.
		String cacheKey = getUserCacheKey(join("searchCategories", search, fields));

		CCRequest privatePublicationRequest =
				new CCDictRequestBuilder(_connectionManager).setBaseUrl(url)
						.setController(controller)
						.setCacheKey(cacheKey)
						.setSessionRequired(true)
						.setFlags(httpMethodId)
						.setTag(tag)
						.build();

		_connectionManager.add(privatePublicationRequest);
	}

	/**
	 * Search issues matching the search criteria
	 */
	public void searchIssues(int httpMethodId, @Nullable Object tag, @NonNull final String search, final @Nullable Map<String, Object> fields, @NonNull final Callback<List<IssueInfo>> callback) {
		CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
			@Override
			public Map<String, Object> buildData() {
				Map<String, Object> data = getDefaultDataToEncrypt();
				// Same encoding path as searchCategories, with ISSUE selecting the issue field key
				// and the issue entity.
				putSearchArguments(data, search, fields, SearchTypeEnum.ISSUE);
				String etdata = encodeStringWithInfo(data);
				Map<String, Object> params = getDefaultDataMap(CCService.SEARCH);
				params.put("data", etdata);
				return params;
			}

			@Override
			public void onResponse(int responseCode, Map<String, Object> amfResultData) {
				// Parsed by IssueRequestManager and reported with NO_ERROR.
				List<IssueInfo> categories = IssueRequestManager.parseIssueInfoList(amfResultData);
				callback.callback(categories, responseCode, ConnectionError.NO_ERROR);
			}

			@Override
			public void onError(int responseCode, ConnectionError e) {
				handleError(e);
				callback.callback(null, responseCode, e);
			}
		};

		String url = _connectionManager.getCertificate().getCoreUrl();
		String cacheKey = getUserCacheKey(join("searchIssues", search, fields));

		CCRequest privatePublicationRequest =
				new CCDictRequestBuilder(_connectionManager).setBaseUrl(url)
						.setController(controller)
						.setCacheKey(cacheKey)
						.setSessionRequired(true)
						.setFlags(httpMethodId)
						.setTag(tag)
						.build();

		_connectionManager.add(privatePublicationRequest);
	}

	/**
	 * Search issues matching a complex search
	 */
	public void searchIssuesContent(int httpMethodId, @Nullable Object tag, final SearchIssueQuery query,
	                                final Callback<SearchIssuesResponse> callback) {

		CCJsonObjectRequestBuilder.Controller controller = new CCJsonObjectRequestBuilder.Controller() {

			@Override
			public CCJsonRequest.Params buildData() {
				// The token is read while the body is being built, so the request carries the
				// session token current at that moment.
				String token = getTokenQueryString();
				JSONObject jsonBody = new JSONObject();
				// A JSONException is only logged, and the request still goes out with whatever
				// keys were set before the failure.
				try {
					setLimitOffset(jsonBody, query.getLimit(), query.getOffset());

					jsonBody.put("query", query.getSearchRequest());
				} catch (JSONException e) {
					Log.e(TAG, "Error while building params: ", e);
				}

				return new CCJsonRequest.Params(token, jsonBody);

			}

			@Override
			public void onResponse(int responseCode, JSONObject data) {
				try {
					// SearchIssuesResponse parses in its constructor; a ParseException becomes a
					// DecodedResponseError that carries the parser message, and the caller gets
					// null data.
					SearchIssuesResponse response = new SearchIssuesResponse(data);
					callback.callback(response, responseCode, ConnectionError.NO_ERROR);
				} catch (ParseException e) {
					ConnectionError parseError = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.DecodedResponseError);
					parseError.setAditionalMessage(e.getMessage());
					callback.callback(null, responseCode, parseError);
				}
			}

			@Override
			public void onError(int responseCode, ConnectionError e) {
				handleError(e);
				callback.callback(null, responseCode, e);
			}
		};

		// The key is built from limit, offset and search request and is not passed through
		// getUserCacheKey, so it depends on the query alone.
		String cacheKey = join("searchIssuesContent", query.getLimit(), query.getOffset(), query.getSearchRequest());
		String url = _connectionManager.getCertificate().getSearchUrl() + "/issues/content/_search";

		CCRequest privatePublicationRequest =
				new CCJsonObjectRequestBuilder(_connectionManager).setMethod(1)
						.setBaseUrl(url)
						.setController(controller)
						.setCacheKey(cacheKey)
						.setSessionRequired(true)
						.setFlags(httpMethodId)
						.setTag(tag)
						.build();

		_connectionManager.add(privatePublicationRequest);
	}

	/**
	 * Search pages matching a complex search
	 */
	public void searchPagesContent(int httpMethodId, @Nullable Object tag, final SearchPageQuery query,
	                               final Callback<SearchPagesResponse> callback) {
		CCJsonObjectRequestBuilder.Controller controller = new CCJsonObjectRequestBuilder.Controller() {

			@Override
			public CCJsonRequest.Params buildData() {
				String token = getTokenQueryString();
				JSONObject jsonBody = new JSONObject();
				try {
					// Paging, query and the three ids are always put; only the line width below is
					// optional.
					setLimitOffset(jsonBody, query.getLimit(), query.getOffset());

					jsonBody.put("query", query.getSearchRequest());
					jsonBody.put("issue_id", query.getIssueId());
					jsonBody.put("zave_id", query.getZaveId());
					jsonBody.put("reader_id", query.getReaderId());
					// A width of zero or less leaves the key out: 0 sends no line_num_chars, while
					// 60 sends 60.
					if (query.getNumCharsLine() > 0) {
						jsonBody.put("line_num_chars", query.getNumCharsLine());
					}
				} catch (JSONException e) {
					Log.e(TAG, "Error while building params: ", e);
				}

				return new CCJsonRequest.Params(token, jsonBody);

			}

			@Override
			public void onResponse(int responseCode, JSONObject data) {
				try {
					// This constructor throws JSONException rather than ParseException, but the
					// failure is reported the same way.
					SearchPagesResponse response = new SearchPagesResponse(data);
					callback.callback(response, responseCode, ConnectionError.NO_ERROR);
				} catch (JSONException e) {
					ConnectionError parseError = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.DecodedResponseError);
					parseError.setAditionalMessage(e.getMessage());
					callback.callback(null, responseCode, parseError);
				}
			}

			@Override
			public void onError(int responseCode, ConnectionError e) {
				handleError(e);
				callback.callback(null, responseCode, e);
			}
		};

		// numCharsLine is part of the key even when it is not sent, so 0 and -1 give different
		// keys for identical bodies.
		String cacheKey = join("searchPagesContent", query.getLimit(), query.getOffset(), query.getSearchRequest(), query.getIssueId(), query.getZaveId(), query.getReaderId(), query.getNumCharsLine());
		String url = _connectionManager.getCertificate().getSearchUrl() + "/pages/content/_search";

		CCRequest privatePublicationRequest =
				new CCJsonObjectRequestBuilder(_connectionManager).setMethod(1)
						.setBaseUrl(url)
						.setController(controller)
						.setCacheKey(cacheKey)
						.setSessionRequired(true)
						.setFlags(httpMethodId)
						.setTag(tag)
						.build();

		_connectionManager.add(privatePublicationRequest);

	}

	/**
	 * Search titles matching the search criteria
	 */
	public void searchTitles(int httpMethodId, @Nullable Object tag, @NonNull final String search, final @Nullable Map<String, Object> fields, @NonNull final Callback<List<TitleInfo>> callback) {
		CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
			@Override
			public Map<String, Object> buildData() {
				Map<String, Object> data = getDefaultDataToEncrypt();
				// TITLE selects the title field key and the title entity.
				putSearchArguments(data, search, fields, SearchTypeEnum.TITLE);
				String etdata = encodeStringWithInfo(data);
				Map<String, Object> params = getDefaultDataMap(CCService.SEARCH);
				params.put("data", etdata);
				return params;
			}

			@Override
			public void onResponse(int responseCode, Map<String, Object> amfResultData) {
				// Parsed by TitleRequestManager and reported with NO_ERROR.
				List<TitleInfo> categories = TitleRequestManager.parseTitleInfoList(amfResultData);
				callback.callback(categories, responseCode, ConnectionError.NO_ERROR);
			}

			@Override
			public void onError(int responseCode, ConnectionError e) {
				handleError(e);
				callback.callback(null, responseCode, e);
			}
		};

		String url = _connectionManager.getCertificate().getCoreUrl();
		String cacheKey = getUserCacheKey(join("searchTitles", search, fields));

		CCRequest privatePublicationRequest =
				new CCDictRequestBuilder(_connectionManager).setBaseUrl(url)
						.setController(controller)
						.setCacheKey(cacheKey)
						.setSessionRequired(true)
						.setFlags(httpMethodId)
						.setTag(tag)
						.build();

		_connectionManager.add(privatePublicationRequest);
	}





	/**
	 * Get the list of search fields available at the given url
	 */
	private void getSearchFields(String url, String cacheKey, int httpMethodId, @Nullable Object tag, final Callback<List<String>> callback) {

		CCJsonArrayRequestBuilder.Controller controller = new CCJsonArrayRequestBuilder.Controller() {
			@Override
			public CCJsonRequest.Params buildData() {

				// There is no body; the token query string is the only parameter.
				String token = getTokenQueryString();
				return new CCJsonRequest.Params(token, null);

			}

			@Override
			public void onResponse(int responseCode, JSONArray data) {
				List<String> list = new ArrayList<String>();
				try {
					// Elements are copied in order, and an empty array yields an empty list
					// reported with NO_ERROR.
					for (int i = 0; i < data.length(); i++) {
						list.add(data.getString(i));
					}
					callback.callback(list, responseCode, ConnectionError.NO_ERROR);
				} catch (JSONException e) {
					ConnectionError parseError = _connectionManager.getErrorFactory().getError(ConnectionError.ConnectionErrorType.DecodedResponseError);
					parseError.setAditionalMessage(e.getMessage());
					callback.callback(null, responseCode, parseError);
				}
			}

			@Override
			public void onError(int responseCode, ConnectionError e) {
				handleError(e);
				callback.callback(null, responseCode, e);
			}
		};

		CCRequest privatePublicationRequest =
				new CCJsonArrayRequestBuilder(_connectionManager).setMethod(0)
						.setBaseUrl(url)
						.setController(controller)
						.setCacheKey(cacheKey)
						.setSessionRequired(true)
						.setFlags(httpMethodId)
						.setTag(tag)
						.build();

		_connectionManager.add(privatePublicationRequest);
	}

	/**
	 * Utility to get the query string in the Search Service
	 */
	private String getTokenQueryString() {
		// The token is looked up on every call, giving a string of the form ?token= followed by
		// the current session token.
		return "?token=" + _connectionManager.getSessionManager().getToken();
	}

	/**
	 * Utility to put each argument in the given map
	 */
	private static void putSearchArguments(@NonNull Map<String, Object> data, @NonNull String search, @Nullable Map<String, Object> fields, @NonNull SearchTypeEnum searchType) {

		// Splits on the space character only, so tabs or newlines stay inside a token.
		StringTokenizer st = new StringTokenizer(search, " ");

		String fieldString = "";

		String value = "";
		// Tokens are joined with semicolons: " red  car " becomes "red;car".
		while (st.hasMoreElements()) {
			String string = st.nextElement().toString();
			if (!TextUtils.isEmpty(string)) {
				if (TextUtils.isEmpty(value)) {
					value = string;
				} else {
					value += ";" + string;
				}
			}
		}

		// A blank or space-only search adds no "tokens" key at all.
		if (!TextUtils.isEmpty(value)) {
			data.put("tokens", value);
		}

		// The fields map is stored as given, under the key matching the search type: issue, title
		// or category.
		if (fields != null) {
			if (searchType.equals(SearchTypeEnum.ISSUE)) {
				fieldString = SearchFieldTypeEnum.ISSUE_FIELD.getValue();
			} else if (searchType.equals(SearchTypeEnum.TITLE)) {
				fieldString = SearchFieldTypeEnum.TITLE_FIELD.getValue();
			} else if (searchType.equals(SearchTypeEnum.CATEGORY)) {
				fieldString = SearchFieldTypeEnum.CATEGORY_FIELD.getValue();
			}
			data.put(fieldString, fields);
		}

		// "entities" always holds a one-element list naming the searched type.
		List<String> entities = new ArrayList<String>();
		entities.add(searchType.getValue());
		data.put("entities", entities);

	}

	/**
	 * Utility to convert a LatLng into a JSON object
	 *
	 * @throws JSONException
	 */
	private static JSONObject positionToJSON(@NonNull LatLng position) throws JSONException {
		JSONObject latlng = new JSONObject();

		// Keys are "latitude" and "longitude", taken straight from the LatLng fields.
		latlng.put("latitude", position.latitude);
		latlng.put("longitude", position.longitude);
		return latlng;
	}

	/**
	 * Utility to convert a GeoBox into a JSON object
	 *
	 * @throws JSONException
	 */
	private static JSONObject boxToJSON(@NonNull GeoBox box) throws JSONException {
		JSONObject boxObject = new JSONObject();

		// Both corners are nested objects in the format produced by positionToJSON.
		boxObject.put("topLeft", positionToJSON(box.topLeft));
		boxObject.put("bottomRight", positionToJSON(box.bottomRight));

		return boxObject;
	}

	/**
	 * Utility to convert a list of Search Field into a JSON array
	 */
	private static JSONArray fieldsToJSON(List<SearchField> fields) {

		JSONArray fieldsArray = new JSONArray();
		// Each field serialises itself, and the list order is kept in the array.
		for (SearchField field : fields) {
			fieldsArray.put(field.toJson());
		}
		return fieldsArray;
	}

}
