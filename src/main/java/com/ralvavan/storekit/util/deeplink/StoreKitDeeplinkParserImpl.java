/*
 * Turns a deep link Uri into either a detail screen intent or an issue action, reading every part
 * of the URL through the injected DeeplinkUrlStrategy. parseDeeplink switches on the target
 * string. The issue, title, category and storemodel targets build the detail activity intent
 * through resolveDetail. The reader and buy targets hand an issue id to a new
 * IssueActionHandlerImpl, with the read or buy flags. Each synchronous path, and the handler's
 * cancel, error and complete callbacks, end with onParsingFinished; the restricted-access callback
 * only reports parsingError.
 */
package com.ralvavan.storekit.util.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.activity.detailview.StoreKitDetailActivity;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.util.issueAction.BaseIssueActionHandler;
import com.ralvavan.storekit.util.issueAction.IssueActionHandler;
import com.ralvavan.storekit.util.issueAction.IssueActionHandlerImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves a deep link read with a {@link DeeplinkUrlStrategy}: issue, title, category and store
 * model links give the detail screen intent; reader and buy links run the issue actions.
 */
public class StoreKitDeeplinkParserImpl implements DeeplinkParserInterface {

	/** Issue action flags: buy, download, read */
	private static final int FLAGS_BUY = 1;
	/**
	 * Combines all three flags, 1 | 2 | 4 = 7, while FLAGS_BUY sets only the lowest bit.
	 */
	private static final int FLAGS_READ = 1 | 2 | 4;

	/**
	 * Used to build the detail intent and to read the error strings shown to the listener.
	 */
	protected Context _context;
	/**
	 * Passed to every issue action handler started here.
	 */
	protected KioskDialogListener _dialogListener;
	protected DeeplinkUrlStrategy _urlStrategy;
	/**
	 * Replaced by each reader or buy link that has an id, so it holds only the latest handler, and
	 * cancel reaches only the most recent action.
	 */
	protected IssueActionHandler _issueActionHandler;

	/**
	 * No handler is created here; one is built per link in startIssueAction.
	 */
	public StoreKitDeeplinkParserImpl(Context context, KioskDialogListener dialogListener, DeeplinkUrlStrategy urlStrategy) {
		_context = context;
		_dialogListener = dialogListener;
		_urlStrategy = urlStrategy;
	}

	@Override
	public void parseDeeplink(Activity activity, Uri data, DeepLinkHandlerInterface.DeepLinkOrigin deepLinkOrigin, final DeeplinkParserListener listener) {
		// A null target is reported as malformed, and parsing ends at once.
		String target = _urlStrategy.getTarget(data);
		if (target == null) {
			listener.malformedUri();
			listener.onParsingFinished();
			return;
		}

		// Switching on a String needs a non-null value, which the check above ensures; an unknown
		// target falls through to the default malformed branch.
		switch (target) {
			case "issue":
				resolveDetail(data, _urlStrategy.getIssueIdKey(), Issue.class, null, listener);
				break;
			case "title":
				resolveDetail(data, _urlStrategy.getTitleIdKey(), Title.class, null, listener);
				break;
			case "category":
				resolveDetail(data, _urlStrategy.getCategoryIdKey(), Category.class, null, listener);
				break;
			case "storemodel":
				// The language is optional: when it is absent, locale stays null and resolveDetail
				// adds no locale extra.
				String languageKey = _urlStrategy.getStoreModelLanguageKey();
				String locale = _urlStrategy.hasParamFromUrl(languageKey, data) ? _urlStrategy.getIntentParamFromUrl(languageKey, data) : null;
				resolveDetail(data, _urlStrategy.getStoreModelIdKey(), StoreModel.class, locale, listener);
				break;
			case "reader":
				// Uses FLAGS_READ (7), together with the reader issue id and any location extras.
				startIssueAction(activity, data, getReaderIssueId(data), buildReaderExtras(data), FLAGS_READ, listener);
				break;
			case "buy":
				// A buy link reads its issue id only under the issue key and passes no reader
				// extras.
				startIssueAction(activity, data, _urlStrategy.getIntentParamFromUrl(_urlStrategy.getIssueIdKey(), data), null, FLAGS_BUY, listener);
				break;
			default:
				listener.malformedUri();
				listener.onParsingFinished();
				break;
		}
	}

	@Override
	public void cancel() {
		// Stays null until a reader or buy link reaches startIssueAction with an id, so calling
		// cancel before that does nothing.
		if (_issueActionHandler != null) {
			_issueActionHandler.cancel();
		}
	}

	/**
	 * Builds the detail screen intent of the item whose id stands under itemKey
	 */
	protected void resolveDetail(Uri data, String itemKey, Class itemClass, @Nullable String locale, DeeplinkParserListener listener) {
		// Gets the intent from the application's intent factory; whether the strategy can fill in
		// the item id decides success or failure.
		Intent intent = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(_context);
		// On false, no intent is sent and the link is reported malformed, but parsing still
		// finishes below.
		if (_urlStrategy.setDetailIntentParamFromLink(intent, data, itemKey)) {
			// The item class goes under EXTRA_ITEM_CLASS next to the id, for example Title.class
			// for a title link.
			intent.putExtra(StoreKitDetailActivity.EXTRA_ITEM_CLASS, itemClass);
			if (locale != null) {
				intent.putExtra(StoreKitDetailActivity.EXTRA_ITEM_LOCALE, locale);
			}
			listener.onIntentResolved(intent);
		} else {
			listener.malformedUri();
		}
		// Runs on both branches, so the listener always learns that this link is done.
		listener.onParsingFinished();
	}

	/**
	 * The issue of a reader link stands under the reader key, else under the issue key
	 */
	protected String getReaderIssueId(Uri data) {
		String readerKey = _urlStrategy.getReaderIdKey();
		// The reader key may be null and is checked first; a missing or empty reader value makes
		// the next line fall back to the issue key's value.
		String issueId = readerKey != null && _urlStrategy.hasParamFromUrl(readerKey, data) ? _urlStrategy.getIntentParamFromUrl(readerKey, data) : null;
		return TextUtils.isEmpty(issueId) ? _urlStrategy.getIntentParamFromUrl(_urlStrategy.getIssueIdKey(), data) : issueId;
	}

	/**
	 * The reader opens at the link's location when it names one
	 */
	protected Map<String, Object> buildReaderExtras(Uri data) {
		// Starts empty, so a link without a usable location yields an empty map rather than null.
		Map<String, Object> extras = new HashMap<>();
		String locationType = _urlStrategy.hasParamFromUrl(_urlStrategy.getLocationTypeKey(), data) ? _urlStrategy.getIntentParamFromUrl(_urlStrategy.getLocationTypeKey(), data) : null;
		if (!TextUtils.isEmpty(locationType)) {
			// Receives the raw string; a null result means no location extra is added.
			ReaderLocation readerLocation = ReaderLocation.createReaderLocationFromInteger(locationType);
			if (readerLocation != null) {
				int type;
				try {
					// The numeric type from the URL wins, so "3" gives 3; a string that is not an
					// int falls back to the ReaderLocation's own type.
					type = Integer.parseInt(locationType);
				} catch (NumberFormatException e) {
					type = readerLocation.getLocationType();
				}
				// Reads the location value from the URL using the chosen type and stores it on the
				// same ReaderLocation before it goes into the extras.
				readerLocation.setLocation(_urlStrategy.getLocationFromUrl(type, data));
				extras.put(IReaderFactory.READER_EXTRA_GO_TO_LOCATION, readerLocation);
			}
		}
		return extras;
	}

	protected void startIssueAction(Activity activity, Uri data, String issueId, Map<String, Object> readerExtras, int flags, final DeeplinkParserListener listener) {
		// A null or empty id ends parsing as malformed without creating a handler, so
		// _issueActionHandler keeps any earlier handler.
		if (TextUtils.isEmpty(issueId)) {
			listener.malformedUri();
			listener.onParsingFinished();
			return;
		}
		// Replaces the field with a new handler whose anonymous callbacks forward its outcomes to
		// this link's listener.
		_issueActionHandler = new IssueActionHandlerImpl<>(new BaseIssueActionHandler() {
			@Override
			public void onCancel() {
				listener.onParsingFinished();
			}

			@Override
			public void onError(@Nullable ConnectionError connectionError) {
				// Uses the connection error's message when both the error and its message exist;
				// otherwise it uses the malformed link label.
				String message = connectionError != null && connectionError.getMessage() != null ? connectionError.getMessage() : _context.getString(R.string.deep_link_malformed_url_label);
				listener.parsingError(_context.getString(R.string.error), message);
				listener.onParsingFinished();
			}

			@Override
			public void onRestrictedAccess() {
				// Unlike the cancel, error and complete callbacks, this one does not call
				// onParsingFinished.
				listener.parsingError(_context.getString(R.string.error), _context.getString(R.string.issue_detail_restricted));
			}

			@Override
			public void onComplete(int flags) {
				// Ignores the flags argument; completion only ends parsing.
				listener.onParsingFinished();
			}
		});
		// readerExtras is null for buy links and a map, possibly empty, for reader links.
		_issueActionHandler.start(activity, issueId, readerExtras, flags, _dialogListener);
	}
}
