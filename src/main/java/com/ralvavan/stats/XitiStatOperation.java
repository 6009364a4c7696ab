package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.XitiStatSettings;
import com.ralvavan.dp.reader.stats.WebStatOperation;
import com.ralvavan.utils.web.HTTPRequest;
import com.backelite.stats.xiti.XitiTagger;

import java.util.HashMap;

public class XitiStatOperation extends WebStatOperation
{

	/**
	 * Static, so the last applied settings are shared by every instance in the process.
	 */
	private static XitiStatSettings xitiSettings = null;

	private String xitiUrl;

	public XitiStatOperation(Context context, int startId, HashMap<String, Object> intent)
	{
		super(context, startId, intent);
	}

	public XitiStatOperation(Context context, StatEvent event, int startId, StatSettings settings)
	{
		super(context, event, startId, settings);
	}

	@Override
	protected void processResponse(HTTPRequest httpRequest)
	{
	}

	@Override
	public boolean restoreIfNoService()
	{
		return true;
	}

	@Override
	public HashMap<String, Object> restoredData()
	{
		// Adds to the parent's map directly. xitiUrl is null until createUrlRequest has run.
		HashMap<String, Object> restoredData = super.restoredData();
		restoredData.put("xitiUrl", xitiUrl);
		return restoredData;
	}

	/**
	 * Xiti settings initialization.
	 * 
	 * @param context - the application {@link Context}.
	 * @param statSettings - the {@link StatSettings}
	 */
	private void initialize(Context context, StatSettings statSettings)
	{
		// Returns early when equal settings were already applied, so XitiTagger.getInstance().init runs only
		// when the settings change. A StatSettings that is not a XitiStatSettings throws
		// ClassCastException at the cast below.
		if (null != xitiSettings && xitiSettings.equals(statSettings))
		{
			return;
		}

		xitiSettings = (XitiStatSettings) statSettings;

		if (null != xitiSettings)
		{
			XitiTagger.getInstance().init(context, xitiSettings.getSubDomain(), xitiSettings.getSiteId(), xitiSettings.getSubSiteId(), false);
		}
	}

	/**
	 * Call the Xiti API to create the URL.
	 * 
	 * @return the URL with the Xiti tags.
	 */
	@Override
	protected String createUrlRequest()
	{
		String req = "";
		// A restored operation skips initialization and reuses the saved "xitiUrl". The result is
		// "" when that key is absent.
		if (restoredEvent != null)
		{
			if (restoredEvent.containsKey("xitiUrl"))
				req = (String) restoredEvent.get("xitiUrl");
			xitiUrl = req;
		}
		else
		{
			initialize(_context, currentSettings);

			if (currentEvent.getType() == StatEventType.READ || currentEvent.getType() == StatEventType.SUBLAYOUT)
			{
				req = XitiTagger.getInstance().tagPage(currentEvent.getPageName(currentSettings.getPagePattern()));
			}
			else if (currentEvent.getType() == StatEventType.CONTENT_VIEW)
			{
				req = XitiTagger.getInstance().tagPage(currentEvent.getPageId());
			}
			else
			{
				// Other event types are tagged only when stats info is present; otherwise req
				// stays "".
				if (!TextUtils.isEmpty(currentEvent.getStatsInfo()))
				{
					String issueId = ((XitiStatSettings) currentSettings).getIssueId();

					// The issue id from the settings wins, and the event's issue id is used only
					// when it is null or empty.
					if (TextUtils.isEmpty(issueId))
						issueId = currentEvent.getIssueId();

					// Built as "issueId;type;statsInfo", for example "12;<type>;btn".
					String identifier = String.format("%s;%s;%s", issueId, currentEvent.getType().toString(), currentEvent.getStatsInfo());
					req = XitiTagger.getInstance().tagAction(XitiTagger.ActionType.ACTION, identifier);
				}
			}

			// Kept so that restoredData can persist it under "xitiUrl".
			xitiUrl = req;
		}

		return req;
	}

}
