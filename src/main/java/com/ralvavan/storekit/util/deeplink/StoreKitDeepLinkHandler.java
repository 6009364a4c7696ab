/*
 * Routes an incoming URI to the app's deep-link parsing. Internal-scheme links are first
 * rewritten, or opened in another app when they don't use the app scheme. Malformed links go
 * either to an activity that can view a web URL or to an error dialog. Valid links go to a
 * path-style parser, which falls back to a query-style parser when it reports the URI as
 * malformed. Running parsers are kept in a map keyed by URI string so cancel can reach them.
 * handleDeepLink must run first, because it sets the application context the other helpers and
 * factories use.
 */
package com.ralvavan.storekit.util.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.controller.StoreKitDeepLinkHandlerInterface;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.support.IntentSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreKitDeepLinkHandler implements StoreKitDeepLinkHandlerInterface {
	/**
	 * A malformed link starting with one of these schemes is offered to an external viewer instead
	 * of producing the error popup.
	 */
	public static final String[] URL_SCHEME_TO_LOAD = new String[]{"http://", "https://", "ftp://"};

	/**
	 * Internal uri scheme used to deeplink to the app
	 */
	public static final String URL_SCHEME_INTERNAL = "aqfDeeplink";

	/**
	 * Keyed by the URI string, so a later parse of the same URI, including the query-style retry,
	 * replaces the earlier entry. Entries leave only through onParsingFinished.
	 */
	protected Map<String, DeeplinkParserInterface> _parserRunning = new HashMap<>();
	/**
	 * Null until the first handleDeepLink call assigns it.
	 */
	protected Context _appContext;

	public StoreKitDeepLinkHandler() {
	}

	private boolean isWebUrl(String fullUrlString) {
		boolean isWebUrl = false;
		for (String stringHTTP : URL_SCHEME_TO_LOAD) {
			if (fullUrlString.startsWith(stringHTTP)) {
				isWebUrl = true;
				break;
			}
		}
		return isWebUrl;
	}

	private Intent handleWrongDeepLink(Uri data) {

		Intent intent = new Intent(Intent.ACTION_VIEW, data);

		// Returns the VIEW intent only when some activity resolves it with the default category.
		// Otherwise it returns null, and the listener then receives null.
		return (_appContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) ? intent : null;
	}

	public boolean isUrlDeepLink(Context context, Uri uri) {
		return (hasCorrectScheme(context, uri) && hasCorrectHost(uri)) || isInternalDeeplink(uri);
	}

	public static boolean isInternalDeeplink(Uri uri) {
		return uri != null && URL_SCHEME_INTERNAL.equalsIgnoreCase(uri.getScheme());
	}

	private Uri transformInternalUri(Uri data) {
		Uri.Builder builder = new Uri.Builder();
		if (!TextUtils.isEmpty(data.getHost())) {
			builder.scheme(data.getHost());
		}

		List<String> segmentList = data.getPathSegments();
		if (segmentList.size() > 0) {
			String authority = segmentList.get(0);
			builder.authority(authority);
			String pathToTreat = data.toString().replace(authority + "/", "");
			if (data.getHost() != null) {
				int indexOfHost = pathToTreat.indexOf(data.getHost());
				// A path is set only when the host is found after position 0; otherwise the
				// rebuilt URI keeps just its scheme and authority.
				if (indexOfHost > 0) {
					builder.path(pathToTreat.substring(indexOfHost + data.getHost().length()));
				}
			}
		}
		return builder.build();
	}

	protected boolean hasCorrectScheme(Context context, Uri data) {
		boolean hasCorrectScheme = false;
		String scheme = data.getScheme();

		if (!TextUtils.isEmpty(scheme)) {
			// The scheme must equal the app scheme resource exactly, including case.
			hasCorrectScheme = scheme.equals(context.getResources().getString(R.string.afsmt_app_scheme));
		}

		return hasCorrectScheme;
	}

	protected boolean hasCorrectHost(Uri data) {
		boolean hasCorrectHost = false;
		String host = data.getHost();

		if (!TextUtils.isEmpty(host)) {
			// The comparison is case-sensitive, so "Issue" fails here even though
			// DeepLinkUrlParser.getTarget lower-cases hosts.
			hasCorrectHost = host.equals("issue")
				|| host.equals("storemodel")
				|| host.equals("category")
				|| host.equals("reader")
				|| host.equals("title")
				|| host.equals("buy");
		}
		return hasCorrectHost;
	}
	
	@Override
	public boolean isDeepLinkMalformed(Context context, Uri data) {
		String host = data.getHost();
		// With the right scheme, only a letters-only host outside the known list counts as
		// malformed. For example, "foo" is malformed, while "issue2" or "a.b" are passed on to the
		// parser.
		boolean isDeepLinkMalformed = TextUtils.isEmpty(host) || !hasCorrectScheme(context, data);
		if (!isDeepLinkMalformed) {
			boolean hostHasOnlyLetters = host.matches("[a-zA-Z]+");
			isDeepLinkMalformed = !hasCorrectHost(data) && hostHasOnlyLetters;
		}
		return isDeepLinkMalformed;
	}

	@Override
	public void handleDeepLink(final Activity activity, Uri data, final OnDeepLinkHandledListener listener, DeepLinkHandlerInterface.DeepLinkOrigin deepLinkOrigin) {
		_appContext = activity.getApplicationContext();
		// Stops every running parser before starting a new one, so an earlier link cannot resolve
		// after this one.
		cancel();

		if (isInternalDeeplink(data)) {
			Uri internalUri = transformInternalUri(data);

			if (!hasCorrectScheme(_appContext, internalUri)) {
				Intent externalLinkI = new Intent(Intent.ACTION_VIEW, internalUri);
				externalLinkI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// If no app can take the rewritten link, its original host and path are appended
				// to the configured deep-link URL and checked as a normal link.
				if (IntentSupport.isIntentAvailable(activity, externalLinkI)) {
					activity.startActivity(externalLinkI);
					return;
				} else {
					String deeplinkUrl = ConnectionManager.getInstance(_appContext).getApplicationData().getDeeplinkUrl();
					if (data.getHost() != null && data.getHost().length() > 0) {
						data = Uri.parse(deeplinkUrl + "/" + data.getHost() + data.getPath());
					} else {
						data = internalUri;
					}
				}
			} else {
				data = internalUri;
			}
		}

		if (isDeepLinkMalformed(_appContext, data)) {
			Intent intent = null;
			// With no listener, the web case does nothing, whereas the other case still shows the
			// popup before returning.
			if (isWebUrl(data.toString())) {
				if (listener != null) {
					intent = handleWrongDeepLink(data);
					listener.onDeepLinkHandled(intent);
				} else {
					return;
				}
			} else {
				String title = _appContext.getString(R.string.deep_link_malformed_url);
				String message = _appContext.getString(R.string.deep_link_malformed_url_label);
				showPopup(activity, title, message);
				if (listener != null) {
					listener.onDeepLinkHandled(intent);
				} else {
					return;
				}
			}
		} else {
			final Uri parsedUri = data; // to be used in event listeners
			DeeplinkParserInterface deeplinkParser = getDeeplinkParser(new KioskDialogListener() {
				@Override
				public void showInfoDialog(int titleId, String title, String details, DialogUtils.SimpleQuestionListener simpleQuestionListener) {
					StoreKitDeepLinkHandler.this.showPopup(activity, title, details, simpleQuestionListener);
				}
			});

			// Registered before parsing starts, so cancel can reach the parser even if its
			// callbacks arrive later.
			_parserRunning.put(data.toString(), deeplinkParser);

			deeplinkParser.parseDeeplink(activity, data, deepLinkOrigin, new DeeplinkParserInterface.DeeplinkParserListener() {
				@Override
				public void onIntentResolved(Intent intent) {
					if (listener != null) {
						listener.onDeepLinkHandled(intent);
					}
				}

				@Override
				public void onParsingFinished() {
					_parserRunning.remove(parsedUri.toString());
				}

				@Override
				public void malformedUri() {
					// try old deepLinkParser
					parseOldDeeplink(activity, parsedUri, deepLinkOrigin, listener);
				}

				@Override
				public void parsingError(String title, @NonNull String errorMessage) {
					StoreKitDeepLinkHandler.this.showPopup(activity, title, errorMessage);

				}
			});
		}
	}

	@Override
	public void cancel() {
		// Cancelling leaves the entries in the map; each one is removed only when its parser
		// reports it has finished.
		for (DeeplinkParserInterface dpi : _parserRunning.values()) {
			if (dpi != null) {
				dpi.cancel();
			}
		}
	}

	@Override
	public void cancel(String deepLinkUrl) {
		DeeplinkParserInterface dpi = _parserRunning.get(deepLinkUrl);
		if (dpi != null) {
			dpi.cancel();
		}
	}


	protected void parseOldDeeplink(final Activity activity, final Uri uri, DeepLinkHandlerInterface.DeepLinkOrigin deepLinkOrigin, final OnDeepLinkHandledListener listener) {
		DeeplinkParserInterface oldDeeplinkParser = getOldDeeplinkParser(new KioskDialogListener() {
			@Override
			public void showInfoDialog(int titleId, String title, String details, DialogUtils.SimpleQuestionListener simpleQuestionListener) {
				StoreKitDeepLinkHandler.this.showPopup(activity, title, details, simpleQuestionListener);
			}
		});

		_parserRunning.put(uri.toString(), oldDeeplinkParser);

		oldDeeplinkParser.parseDeeplink(activity, uri, deepLinkOrigin, new DeeplinkParserInterface.DeeplinkParserListener() {
			@Override
			public void onIntentResolved(Intent intent) {
				// Unlike the first parser's callback, a null intent is not forwarded here.
				if (listener != null && intent != null) {
					listener.onDeepLinkHandled(intent);
				}
			}

			@Override
			public void onParsingFinished() {
				_parserRunning.remove(uri.toString());
			}

			@Override
			public void malformedUri() {
				// Reached only after both URL formats failed, so the user gets the malformed-link
				// popup.
				String title = _appContext.getString(R.string.deep_link_malformed_url);
				String message = _appContext.getString(R.string.deep_link_malformed_url_label);
				showPopup(activity, title, message);
			}

			@Override
			public void parsingError(String title, @NonNull String errorMessage) {
				StoreKitDeepLinkHandler.this.showPopup(activity, title, errorMessage);
			}
		});
	}

	/**
	 * Both factories read _appContext, so they only work after handleDeepLink has set it.
	 * Subclasses can override them to supply other parsers.
	 */
	@NonNull
	protected DeeplinkParserInterface getDeeplinkParser(@NonNull final KioskDialogListener dialogListener) {
		return new StoreKitDeeplinkParserImpl(_appContext, dialogListener, new DeepLinkUrlParser());
	}

	@NonNull
	protected DeeplinkParserInterface getOldDeeplinkParser(@NonNull final KioskDialogListener dialogListener) {
		return new StoreKitDeeplinkParserImpl(_appContext, dialogListener, new OldDeeplinkUrlParser());
	}

	protected void showPopup(Activity activity, String title, String message) {
		DialogUtils.showSimpleDialog(activity, R.style.ThemeLightAlertDialog, 0, title, message, null);
	}

	/**
	 * Parsers ask yes/no questions through this overload, and the answer goes back to the given
	 * listener.
	 */
	protected void showPopup(Activity activity, String title, String message, DialogUtils.SimpleQuestionListener simpleQuestionListener) {
		DialogUtils.showSimpleQuestionDial(activity, R.style.ThemeLightAlertDialog, 0, title, message,
			activity.getString(R.string.afdpkw_dialog_yes), activity.getString(R.string.afdpkw_dialog_no), simpleQuestionListener, null);
	}
}
