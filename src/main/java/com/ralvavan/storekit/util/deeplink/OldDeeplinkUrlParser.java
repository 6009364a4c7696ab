/*
 * Reads deep-link values from query parameters such as issue_id=42 instead of from path segments.
 * The target is the raw URI host, without lower-casing or refinement. The location type is
 * ignored, and reader, voucher and product keys are null.
 */
package com.ralvavan.storekit.util.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class OldDeeplinkUrlParser implements DeeplinkUrlStrategy {

	public String getIntentParamFromUrl(String itemKey, Uri data) {
		String itemId = null;
		if (itemKey != null && data != null) {
			// A missing or empty parameter is logged with a stack trace and returned as null or
			// empty. hasParamFromUrl treats either result as absent.
			itemId = data.getQueryParameter(itemKey);
			if (TextUtils.isEmpty(itemId)) {
				new RuntimeException("Query parameter " + itemKey + " not found").printStackTrace();
			}
		}
		return itemId;
	}

	@Override
	public boolean hasParamFromUrl(String intentKey, Uri data) {
		return !TextUtils.isEmpty(getIntentParamFromUrl(intentKey, data));
	}

	public boolean setDetailIntentParamFromLink(Intent intent, Uri data, String itemKey) {
		// Unlike getIntentParamFromUrl, this reads the parameter without a null check, so data
		// must not be null here.
		String itemId = data.getQueryParameter(itemKey);
		if (TextUtils.isEmpty(itemId)) {
			new RuntimeException("Query parameter " + itemKey + " not found").printStackTrace();
			return false;
		}
		intent.putExtra("EXTRA_ITEM_ID", itemId);
		return true;
	}


	public String getIssueIdKey() {
		return "issue_id";
	}

	public String getStoreModelIdKey() {
		return "id";
	}

	public String getStoreModelLanguageKey() {
		return "lang";
	}

	public String getCategoryIdKey() {
		return "category_id";
	}

	@Override
	public String getReaderIdKey() {
		return null;
	}

	public String getTitleIdKey() {
		return "title_id";
	}

	@Override
	public String getVoucherIdKey() {
		return null;
	}

	/**
	 * Every location type reads the same single location parameter.
	 */
	public String getLocationFromUrl(int locationType, Uri data) {
		return getIntentParamFromUrl("location", data);
	}

	public String getLocationTypeKey() {
		return "location_type";
	}

	public String getTarget(Uri data) {
		return data != null ? data.getHost() : null;
	}

	@Override
	public String getProductIdKey() {
		return null;
	}
}
