package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.stats.WebStatOperation;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.HashMap;

/**
 * Sends the event's stats info as the request URL and saves that URL so a restored operation can
 * send it again.
 */
public class URLBasedStatOperation extends WebStatOperation
{

	public URLBasedStatOperation(Context context, int startId, HashMap<String, Object> intent)
	{
		super(context, startId, intent);
	}

	public URLBasedStatOperation(Context context, StatEvent event, int startId, StatSettings settings)
	{
		super(context, event, startId, settings);
	}

	@Override
	protected void processResponse(HTTPRequest request)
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
		HashMap<String, Object> restoredData = new HashMap<String, Object>();
		// Copies the parent's entries into a fresh map, then adds "url": the saved one for a
		// restored operation, else the stats info when it is non-empty.
		restoredData.putAll(super.restoredData());
		if (restoredEvent != null)
			restoredData.put("url", restoredEvent.get("url"));
		else if (!TextUtils.isEmpty(currentEvent.getStatsInfo()))
			restoredData.put("url", currentEvent.getStatsInfo());
		return restoredData;
	}

	@Override
	protected String createUrlRequest()
	{
		// Stays null when there is no event or the stats info is null or empty.
		String urlString = null;

		// A restored event takes precedence, and its "url" entry gets the same "&amp;" replacement
		// as a live one. The result is null when the key is absent.
		if (restoredEvent != null)
		{
			urlString = (String) restoredEvent.get("url");
			if (urlString != null)
				urlString = urlString.replaceAll("&amp;", "&");
		}
		else if (currentEvent != null)
		{
			if (currentEvent.getStatsInfo() != null && currentEvent.getStatsInfo().length() > 0)
			{
				urlString = currentEvent.getStatsInfo();
				// For example, "a=1&amp;b=2" becomes "a=1&b=2".
				urlString = urlString.replaceAll("&amp;", "&");
			}

		}

		return urlString;
	}

}
