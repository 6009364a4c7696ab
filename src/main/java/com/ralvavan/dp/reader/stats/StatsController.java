/*
 * Builds statistics events from reader actions and fans each one out to every registered stats
 * settings. One shared instance is made by the first getInstance, using that call's Context. It
 * holds the settings list and the issue id from the latest register call. releaseInstance drops
 * it, so the next getInstance starts with an empty list. Each public method builds an event
 * through newEvent, fills its own fields and calls send. send posts one operation per settings to
 * the serial queue of TasksManagerProxy. Until register is called, events carry a null issue id
 * and reach no settings.
 */
package com.ralvavan.dp.reader.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.tasks.TasksManagerProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Turns what the reader does into statistics events and hands each to an operation of every
 * stats settings registered for the issue (made by the factory registered for its type; a type
 * without factory sends nothing).
 */
public class StatsController {

    private static StatsController _instance;

    private final Context _context;
    private final List<StatSettings> _settings = new ArrayList<StatSettings>();
    private String _issueId;

    private StatsController(Context context) {
        _context = context;
    }

    public static synchronized StatsController getInstance(Context context) {
        if (_instance == null) {
            _instance = new StatsController(context);
        }
        return _instance;
    }

    public static synchronized void releaseInstance() {
        _instance = null;
    }

    public void register(String issueId, StatSettings settings) {
        // Each call replaces the issue id stamped on every later event, for all registered
        // settings and not just this one.
        _issueId = issueId;
        settings.setIssueId(issueId);
        // contains goes by equals, so settings equal to one already held are not added again and
        // receive one operation per event, not two.
        if (!_settings.contains(settings)) {
            _settings.add(settings);
        }
    }

    public void isAtPage(String position, String statTag, String articleTitle) {
        StatEvent event = newEvent(StatEventType.READ, statTag);
        event.setPageId(position);
        event.setTitle(articleTitle);
        send(event);
    }

    public void isAtSubPage(String statTag) {
        send(newEvent(StatEventType.SUBLAYOUT, statTag));
    }

    public void pageViewed(String statTag) {
        send(newEvent(StatEventType.READ, statTag));
    }

    public void selectLink(String url, String statTag) {
        StatEvent event = newEvent(StatEventType.ACTION, statTag);
        event.setItemName(url);
        send(event);
    }

    public void triggerAction(StatEventType type, String statTag) {
        send(newEvent(type, statTag));
    }

    public void watchVideo(String id, int duration, double aspectRatio, String statTag) {
        send(media(StatEventType.CONTENT_VIEW, id, duration, aspectRatio, statTag, "video"));
    }

    public void listenPodcast(String id, int duration, double aspectRatio, String statTag) {
        send(media(StatEventType.CONTENT_VIEW, id, duration, aspectRatio, statTag, "podcast"));
    }

    private StatEvent media(StatEventType type, String id, int duration, double aspectRatio, String statTag, String kind) {
        StatEvent event = newEvent(type, statTag);
        event.setItemName(id);
        HashMap<String, Object> extras = new HashMap<String, Object>();
        extras.put("kind", kind);
        extras.put("duration", duration);
        extras.put("ratio", aspectRatio);
        event.setExtraInfos(extras);
        return event;
    }

    private StatEvent newEvent(StatEventType type, String statTag) {
        StatEvent event = new StatEvent();
        event.setType(type);
        event.setIssueId(_issueId);
        event.setStatsInfo(statTag);
        event.setDate(new Date());
        return event;
    }

    private void send(StatEvent event) {
        for (StatSettings settings : _settings) {
            StatOperation operation = StatOperationFactory.create(_context, settings.getType(), event, settings);
            // A null operation is skipped, so that settings gets nothing for this event while the
            // others still do.
            if (operation != null) {
                TasksManagerProxy.getInstance(_context).postSerial(operation);
            }
        }
    }
}
