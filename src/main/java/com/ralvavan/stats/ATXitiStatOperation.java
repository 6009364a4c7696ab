/*
 * Turns one stat event into an AT Internet tag hit, using a tag and settings held in static fields
 * that every operation of this type shares. process calls initialize first, so the tag exists and
 * matches the current settings. It then fills an ATParams object according to the event type,
 * sends it, flushes, and reports success in every case.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.utils.StringUtils;
import com.at.ATParams;
import com.at.ATTag;

import java.util.HashMap;

/**
 * Tracker ATXiti implementation
 */
public class ATXitiStatOperation extends StatOperation {

	/**
	 * Read by process for the download, read and launch tags, so initialize must have set it
	 * before those branches run.
	 */
	private static ATXitiStatSettings atXitiSettings;

	private static ATTag attag;

	/**
	 * {@inheritDoc}
	 */
	public ATXitiStatOperation(Context context, int repetitionCount, HashMap<String, Object> restoredData) {
		super(context, repetitionCount, restoredData);
	}

	/**
	 * {@inheritDoc}
	 */
	public ATXitiStatOperation(Context context, StatEvent event, int repetitionCount, StatSettings settings) {
		super(context, event, repetitionCount, settings);
	}

	/**
	 * initialize the tracker with the configuration inside the settings
	 */
	private void initialize(Context context, StatSettings statSettings) {
		// The tag is rebuilt when there is no tag yet or when the incoming settings differ from
		// the stored ones; equal settings reuse the existing tag. The cast requires ATXiti
		// settings and throws ClassCastException for any other kind.
		if (attag == null || atXitiSettings == null || !atXitiSettings.equals(statSettings)) {
			atXitiSettings = (ATXitiStatSettings) statSettings;

			// Create an instance to use throughout the application

			attag = ATTag.getInstance(context, atXitiSettings.getSubDomain(),
					atXitiSettings.getSiteId(), atXitiSettings.getSubSiteId());
		}
	}

	@Override
	public boolean restoreIfNoService() {
		return false;
	}

	/**
	 * Process the event.
	 */
	@Override
	protected Boolean process(String operationToken) {
		ATParams atParams = new ATParams();

		initialize(_context, currentSettings);

		if (currentEvent.getType() == StatEventType.READ
				|| currentEvent.getType() == StatEventType.SUBLAYOUT) {

			String pageName = currentEvent.getPageName(currentSettings.getPagePattern());
			atParams.setPageName(pageName);
		} else if (currentEvent.getType() == StatEventType.CONTENT_VIEW) {
			String pageName = currentEvent.getPageId();
			atParams.setPageName(pageName);
		} else if (currentEvent.getType() == StatEventType.KIOSKBUYCANCELED) {
			atParams.setCartId(currentEvent.getTransactionId());
			atParams.setCommand(currentEvent.getTransactionId());
			atParams.setStreamType("2");
		} else if (currentEvent.getType() == StatEventType.KIOSKBUYCOMPLETED) {
			String transactionID = StringUtils.getStringNotNull(currentEvent.getTransactionId());
			String store = StringUtils.getStringNotNull(currentEvent.getStoreName());
			String sku = StringUtils.getStringNotNull(currentEvent.getSku());
			String price = StringUtils.getStringNotNull(currentEvent.getPrice());

			atParams.put("tp", "conf1");
			atParams.setMediaPlayer("8");
			atParams.setCartId(sku);
			atParams.setCommand(transactionID);
			atParams.setSiteId(store);
			atParams.setRoiAmount(price);
			atParams.setStreamType("3");
		} else if (currentEvent.getType() == StatEventType.KIOSKDOWNLOADISSUE) {
			// The click label joins the configured download tag and the issue name with two
			// colons; for example, tag dl and issue N12 give dl::N12.
			atParams.setPageClick("", atXitiSettings.getDowloadTag()+"::" + currentEvent.getIssueName(), ATParams.clicType.download);
		} else if (currentEvent.getType() == StatEventType.KIOSKREADISSUE) {
			atParams.setPageClick("", atXitiSettings.getReadTag() + "::"+ currentEvent.getIssueName(), ATParams.clicType.action);
		}else if (currentEvent.getType() == StatEventType.KIOSKLAUNCHAPP) {
			String appName;
			// The configured launch tag names the page when it is set; otherwise the event's app
			// id is used.
			if (TextUtils.isEmpty(atXitiSettings.getLaunchTag()))
				appName = currentEvent.getAppId();
			else
				appName = atXitiSettings.getLaunchTag();

			atParams.setPageName(appName);

		} else if (!TextUtils.isEmpty(currentEvent.getStatsInfo())) {

			// Any other event that carries stats info becomes an action click labelled
			// issue;type;info. A non-empty issue id in the settings replaces the event's own; with
			// no override, issue 1001 and info page3 give 1001;<type name>;page3.
			String overrideIssueId = ((ATXitiStatSettings) currentSettings).getIssueId();
			String issueId = TextUtils.isEmpty(overrideIssueId) ? currentEvent.getIssueId() : overrideIssueId;
			String combinedIssueInfos = String.format("%s;%s;%s", issueId, currentEvent.getType().toString(), currentEvent.getStatsInfo());
			atParams.setPageClick("", combinedIssueInfos, ATParams.clicType.action);
		}

		// Send and flush run for every event, including types that matched no branch and have no
		// stats info.
		atParams.send();
		ATTag.flush();

		return Boolean.TRUE;
	}
}
