package com.ralvavan.storekit.util.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;

/**
 * Turns a deep link into the screen or the action it points at
 */
public interface DeeplinkParserInterface {

	void parseDeeplink(Activity activity, Uri data, DeepLinkHandlerInterface.DeepLinkOrigin deepLinkOrigin, DeeplinkParserListener listener);

	void cancel();

	interface DeeplinkParserListener {
		void onIntentResolved(Intent intent);

		void onParsingFinished();

		void malformedUri();

		void parsingError(String title, @NonNull String errorMessage);
	}
}
