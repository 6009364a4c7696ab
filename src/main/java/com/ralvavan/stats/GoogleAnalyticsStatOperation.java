/*
 * Sends stat events to Google Analytics through a tracker that each operation instance creates
 * lazily from the account id in its settings. process first tags the tracker with the user id, or
 * anonymous when there is none. It then sends a screen view for reading and content events, a
 * transaction, an item and an event hit for a completed purchase, and one event hit for the other
 * kiosk, account and app events. Any remaining event with stats info becomes an event hit whose
 * value is its duration. Every path returns true.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.utils.StringUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

/**
 * GA Tracker
 *
 */
public class GoogleAnalyticsStatOperation extends StatOperation {

	/**
	 * Kept per instance rather than shared, so each operation asks GoogleAnalytics for a new
	 * tracker the first time it processes.
	 */
	private Tracker _tracker;

    /**
     * {@inheritDoc}
     */
    public GoogleAnalyticsStatOperation(Context context, int repetitionCount, HashMap<String, Object> restoredData) {
		super(context, repetitionCount, restoredData);
	}

    /**
     * {@inheritDoc}
     */
    public GoogleAnalyticsStatOperation(Context context, StatEvent event, int repetitionCount, StatSettings settings) {
		super(context, event, repetitionCount, settings);
	}

	/**
	 * initialize a new tracker with the configuration inside the {@link StatSettings}
	 */
	private void initialize(Context context, StatSettings statSettings) {
		if (_tracker == null) {
			GoogleStatSettings googleSettings = (GoogleStatSettings) statSettings;
			_tracker = GoogleAnalytics.getInstance(context).newTracker(googleSettings.getAccountID());

			// Advertising id collection is switched on only when Play Services reports SUCCESS;
			// otherwise the tracker keeps its default.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
				_tracker.enableAdvertisingIdCollection(true);
			}
		}
	}

	private static final String CATEGORY_ORDER = "Order";
	private static final String CATEGORY_ACCOUNT = "Account";
	private static final String CATEGORY_APP = "Application";

	/**
	 * {@inheritDoc}
	 * <p>
	 * Send a GA hit that contains all info related to the {@link StatEvent} provide to the {@link StatOperation}.
	 */
	@Override
	protected Boolean process(String operationToken) {

		initialize(_context, currentSettings);

		String userId = TextUtils.isEmpty(currentEvent.getUserId()) ? "anonymous" : currentEvent.getUserId();
		String nameAPP = TextUtils.isEmpty(currentEvent.getApplicationName()) ? "" : currentEvent.getApplicationName();
		// The uid field is set on the tracker before any hit is built, so every hit sent below
		// carries it.
		_tracker.set("&uid", userId);

		if (currentEvent.getType() == StatEventType.READ
				|| currentEvent.getType() == StatEventType.SUBLAYOUT) {

			String pageName = currentEvent.getPageName(currentSettings.getPagePattern());

			// When there is no page name, the screen name is not touched and the screen view goes
			// out with whatever name the tracker already holds.
			if (pageName != null) {
				_tracker.setScreenName(pageName);
			}
			_tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} else if (currentEvent.getType() == StatEventType.CONTENT_VIEW) {
			String pageName = currentEvent.getPageId();
			_tracker.setScreenName(pageName);
			_tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} else if (currentEvent.getType() == StatEventType.KIOSKBUYCANCELED) {
			_tracker.send(new HitBuilders.EventBuilder()
					.setCategory(CATEGORY_ORDER)
					.setAction(currentEvent.getType().toString()).setLabel(userId).build());
		} else if (currentEvent.getType() == StatEventType.KIOSKBUYCOMPLETED) {

			String transactionID = StringUtils.getStringNotNull(currentEvent.getTransactionId());
			String store = StringUtils.getStringNotNull(currentEvent.getStoreName());
			String sku = StringUtils.getStringNotNull(currentEvent.getSku());
			String title = StringUtils.getStringNotNull(currentEvent.getItemName());
			// The price starts at 0 and stays 0 when parsing fails or the price is missing,
			// because the exception is caught. For example, 4.99 gives 4.99, while abc or null
			// gives 0.
			double price = 0;
			try {
				price = Double.valueOf(currentEvent.getPrice());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A completed purchase sends three hits in a row: the transaction, one item with
			// quantity 1 under the same transaction id, and an Order event labelled with the user
			// id.
			_tracker.send(new HitBuilders.TransactionBuilder()
					.setTransactionId(transactionID)
					.setRevenue(price)
					.setAffiliation(store)
					.build());

			_tracker.send(new HitBuilders.ItemBuilder()
					.setTransactionId(transactionID)
					.setSku(sku)
					.setPrice(price)
					.setName(title)
					.setQuantity(1l)
					.build());

			_tracker.send(new HitBuilders.EventBuilder()
					.setCategory(CATEGORY_ORDER)
					.setAction(currentEvent.getType().toString()).setLabel(userId).build());

		} else if (currentEvent.getType() == StatEventType.KIOSKDOWNLOADISSUE) {
			// Download, read and remove events use the event's own issue id as the category, with
			// no override from the settings.
			_tracker.send(new HitBuilders.EventBuilder()
					.setCategory(currentEvent.getIssueId())
					.setAction(currentEvent.getType().toString()).setLabel(userId).build());
		} else if (currentEvent.getType() == StatEventType.KIOSKREADISSUE) {
			_tracker.send(new HitBuilders.EventBuilder()
					.setCategory(currentEvent.getIssueId()).setAction(currentEvent.getType().toString()).setLabel(userId).build());
		} else if (currentEvent.getType()==StatEventType.KIOSKREMOVEISSUE) {
			_tracker.send(new HitBuilders.EventBuilder()
					.setCategory(currentEvent.getIssueId()).setAction(currentEvent.getType().toString()).setLabel(userId).build());
		}else if (currentEvent.getType() == StatEventType.KIOSKLAUNCHAPP) {
			_tracker.send(new HitBuilders.EventBuilder()
					.setCategory(CATEGORY_APP).setAction(currentEvent.getType().toString()).setLabel(userId).build());
		}
		else if (currentEvent.getType() == StatEventType.KIOSKUSERLOGOUT) {
			_tracker.send(new HitBuilders.EventBuilder()
					.setCategory(CATEGORY_ACCOUNT)
					.setAction(currentEvent.getType().toString()).setLabel(userId).build());
		}
		else if (currentEvent.getType() ==StatEventType.KIOSKUSERLOGIN) {
			_tracker.send(new HitBuilders.EventBuilder()
					.setCategory(CATEGORY_ACCOUNT).setAction(currentEvent.getType().toString()).setLabel(userId).build());
		}
		else if (!TextUtils.isEmpty(currentEvent.getStatsInfo())) {
			// Duration stays 0 unless the dur extra exists. The extra must be a Long and is cut to
			// an int.
			int duration = 0;

			if (currentEvent.getExtraInfos() != null && currentEvent.getExtraInfos().containsKey("dur")) {
				duration = ((Long) currentEvent.getExtraInfos().get("dur")).intValue();
			}

			// A non-empty issue id in the settings replaces the event's issue id as the category.
			// The stats info becomes the label.
			String overrideIssueId = ((GoogleStatSettings) currentSettings).getIssueId();
			String issueId = TextUtils.isEmpty(overrideIssueId) ? currentEvent.getIssueId() : overrideIssueId;

			_tracker.send(new HitBuilders.EventBuilder()
					.setCategory(issueId).setAction(currentEvent.getType().toString())
					.setLabel(currentEvent.getStatsInfo()).setValue(duration).build());
		}
		return Boolean.TRUE;
	}
}
