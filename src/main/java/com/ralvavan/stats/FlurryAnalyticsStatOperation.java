/*
 * Sends stat events to Flurry through a session that is configured once and kept in a static
 * settings field shared by all operations of this type. process skips all work when there are no
 * settings. Otherwise it starts or restarts the session through initialize, then logs page views
 * for reading and content events, or logs a named event for other events that carry stats info.
 * release tears the session down and clears the settings, so the next process call starts a new
 * session.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.model.stats.FlurryStatSettings;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import flurry.FlurryHelper;

import java.util.HashMap;

public class FlurryAnalyticsStatOperation extends StatOperation {

    /**
     * A null value means no session is active; any non-null value records the settings the running
     * session was started with.
     */
    private static FlurryStatSettings _fleuryStatSettings = null;

    /**
     * {@inheritDoc}
     */
    public FlurryAnalyticsStatOperation(Context context, int repetitionCount, HashMap<String, Object> restoredData) {
        super(context, repetitionCount, restoredData);
    }

    /**
     * {@inheritDoc}
     */
    public FlurryAnalyticsStatOperation(Context context, StatEvent event, int repetitionCount, StatSettings settings) {
        super(context, event, repetitionCount, settings);
    }

    /**
     * initialize the tracker with the configuration inside the {@link StatSettings}
     */
    private void initialize(Context context, StatSettings statSettings) {
        // When the settings change, the running session is torn down before the new one starts, so
        // only one session exists at a time.
        if (_fleuryStatSettings == null || !_fleuryStatSettings.equals(statSettings)) {

            if (_fleuryStatSettings != null) {
                FlurryHelper.teardown(context);
            }

            _fleuryStatSettings = (FlurryStatSettings) statSettings;

            // configure Flurry
            FlurryHelper.setLoggingEnabled(false);
            FlurryHelper.setCaptureUncaughtExceptions(true);
            FlurryHelper.setIncludeBackgroundSessions(true);
            FlurryHelper.setSecureTransport(true);
            FlurryHelper.setLogLevel(Log.VERBOSE);

            // init Flurry
            FlurryHelper.startSession(_context, ((FlurryStatSettings) currentSettings).getApiKey());
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Send to Flurry all info related to the {@link StatEvent} provided to the {@link StatOperation}.
     */
    @Override
    protected Boolean process(String operationToken) {
        if (currentSettings != null) {
            initialize(_context, currentSettings);

            if (currentEvent.getType() == StatEventType.READ
                    || currentEvent.getType() == StatEventType.SUBLAYOUT) {

                String pageName = currentEvent.getPageName(currentSettings.getPagePattern());
                if (pageName != null) {
                    FlurryHelper.logPageView(pageName);
                }
            } else if (currentEvent.getType() == StatEventType.CONTENT_VIEW) {
                String pageName = currentEvent.getPageId();
                FlurryHelper.logPageView(pageName);
            } else if (!TextUtils.isEmpty(currentEvent.getStatsInfo())) {

                HashMap<String, String> params = new HashMap<String, String>() {
                    {
                        put("label", currentEvent.getStatsInfo());
                        put("action", currentEvent.getType().toString());
                    }
                };

                // The dur extra must be a Long; it is cut to an int and sent as text, so 125L
                // becomes value 125.
                if (currentEvent.getExtraInfos() != null && currentEvent.getExtraInfos().containsKey("dur")) {
                    String nb = Integer.toString(((Long) currentEvent.getExtraInfos().get("dur")).intValue());
                    params.put("value", nb);
                }
                // The event name is the issue id, and a non-empty issue id in the settings
                // replaces the event's own.
                String overrideIssueId = _fleuryStatSettings.getIssueId();
                String issueId = TextUtils.isEmpty(overrideIssueId) ? currentEvent.getIssueId() : overrideIssueId;

                FlurryHelper.logEvent(issueId, params);
            }
        }

        return Boolean.TRUE;
    }

    @Override
    public void release() {
        super.release();

        FlurryHelper.teardown(_context);
        _fleuryStatSettings = null;
    }
}
