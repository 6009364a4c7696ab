/*
 * Abstracts one deep link URL format: the parser asks it for the target name and for the parameter
 * key of each item kind, then reads parameter values from the Uri through those keys.
 */
package com.ralvavan.storekit.util.deeplink;

import android.content.Intent;
import android.net.Uri;

/**
 * A deep link URL format: where its target, ids and location stand
 */
public interface DeeplinkUrlStrategy {

	boolean hasParamFromUrl(String intentKey, Uri data);

	String getIntentParamFromUrl(String itemKey, Uri data);

	/**
	 * StoreKitDeeplinkParserImpl treats a false result as a malformed link and sends no intent.
	 */
	boolean setDetailIntentParamFromLink(Intent intent, Uri data, String itemKey);

	String getIssueIdKey();

	String getStoreModelIdKey();

	String getStoreModelLanguageKey();

	String getCategoryIdKey();

	String getReaderIdKey();

	String getTitleIdKey();

	String getVoucherIdKey();

	/**
	 * The parser passes the int it parsed from the location type parameter, or the
	 * ReaderLocation's own type when that parse fails.
	 */
	String getLocationFromUrl(int locationType, Uri data);

	String getLocationTypeKey();

	String getTarget(Uri data);

	String getProductIdKey();
}
