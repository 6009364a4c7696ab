/*
 * Reads deep-link values from path-style URLs, where a key is one slash-separated segment and its
 * value is the segment right after it, with any query string cut off. The key getters name the
 * segments the parser looks for. getTarget picks the destination from the URI host, turning an
 * issue host into reader or buy when those segments are present.
 */
package com.ralvavan.storekit.util.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class DeepLinkUrlParser implements DeeplinkUrlStrategy {

	public DeepLinkUrlParser() {
	}

	public boolean hasParamFromUrl(String intentKey, Uri data) {
		if (intentKey != null && data != null) {
			// The whole URI string is split, so the scheme part and the empty piece between the
			// two slashes are tested too. Each segment is compared only up to its first '?', so a
			// segment "read?x=1" matches the key "read".
			String[] segments = data.toString().split("/");
			for (String segment : segments) {
				if (intentKey.equals(segment.split("\\?", -1)[0])) {
					return true;
				}
			}
		}
		return false;
	}

	public String getIntentParamFromUrl(String itemKey, Uri data) {
		if (itemKey != null && data != null) {
			int keyIndex = -1;
			String itemId = null;
			String[] segments = data.toString().split("/");

			for (int i = 0; i <  segments.length; i++) {
				// Matching is exact and stops at the first hit, so a key segment that carries its
				// own query, such as "issue?a=1", is not found here.
				if (itemKey.equals(segments[i])) {
					keyIndex = i;
					break;
				}
			}

			if (keyIndex != -1 && (keyIndex + 1) < segments.length) {
				if (!segments[keyIndex + 1].startsWith("?")) {
					itemId = segments[keyIndex + 1];
					if (itemId.contains("?")) {
						itemId = itemId.split("\\?")[0];
					}
				}
			}
			return itemId;
		}
		return null;
	}

	public boolean setDetailIntentParamFromLink(Intent intent, Uri data, String itemKey) {
		String itemId = getIntentParamFromUrl(itemKey, data);
		if (TextUtils.isEmpty(itemId)) {
			new RuntimeException("Query parameter " + itemKey + " not found").printStackTrace();
			return false;
		}
		intent.putExtra("EXTRA_ITEM_ID", itemId);
		return true;
	}

	public String getIssueIdKey() {
		return "issue";
	}

	public String getStoreModelIdKey() {
		return "storemodel";
	}

	public String getStoreModelLanguageKey() {
		return "storemodelLanguage";
	}

	public String getCategoryIdKey() {
		return "category";
	}

	public String getReaderIdKey() {
		return "reader";
	}

	public String getTitleIdKey() {
		return "title";
	}

	@Override
	public String getVoucherIdKey() {
		return null;
	}

	public String getLocationFromUrl(int locationType, Uri data) {
		String location;
		if (locationType == 0) {
			// Type 0 joins three path values as section/spread/page. A missing value is
			// concatenated as the text null.
			location = getIntentParamFromUrl("section", data) + "/" + getIntentParamFromUrl("spread", data) + "/" + getIntentParamFromUrl("page", data);
		} else {
			String itemId;
			switch (locationType) {
				case 1:
					itemId = "anchor";
					break;
				case 2:
					itemId = "scene";
					break;
				case 3:
					itemId = "element";
					break;
				case 4:
					itemId = "article";
					break;
				// Location types above 4, or below 0, have no key and give null.
				default:
					return null;
			}
			location = getIntentParamFromUrl(itemId, data);
		}
		return location;
	}

	public String getLocationTypeKey() {
		return "locationType";
	}

	public String getTarget(Uri data) {
		String target = null;
		String host = null;
		if (data != null) {
			host = data.getHost();
		}
		if (host != null && !TextUtils.isEmpty(host)) {
			// The host is lower-cased, so "Issue" and "ISSUE" both reach the issue case. Any other
			// host is returned lower-cased and otherwise unchanged.
			target = host.toLowerCase();
			switch (target) {
				case "issue":
					// read is checked before buy, so a link containing both segments resolves to
					// reader.
					if (hasParamFromUrl("read", data)) {
						target = "reader";
					} else if (hasParamFromUrl("buy", data)) {
						target = "buy";
					}
					break;
			}
		}
		return target;
	}

	public String getProductIdKey() {
		return null;
	}


}
