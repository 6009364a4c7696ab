/*
 * Decides whether a LogEvent passes a set of tag rules and, for events that pass, rewrites their
 * JSON data through a JsonTransform. The builder gathers tag sets with onTags and JsonTransform
 * filters with apply, and build freezes both into a LogFilter. process then returns null for a
 * rejected event, the same event when its data is unchanged, or a rebuilt copy carrying the new
 * data.
 */
package com.ralvavan.framework.event;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class LogFilter {

    public static class LogFilterBuilder {

        private JsonTransform _jsonTransform;

        private final JsonTransform.JsonTransformBuilder _jsonTransformBuilder = new JsonTransform.JsonTransformBuilder();

        private final List<Set<String>> _tagFilters = new ArrayList<Set<String>>();

        public LogFilterBuilder apply(@NonNull JsonTransform.Filter filter) {
            _jsonTransformBuilder.addTransform(filter);
            return this;
        }

        public LogFilter build() {
            this._jsonTransform = _jsonTransformBuilder.build();
            return new LogFilter(this);
        }

        public void clear() {
            this._tagFilters.clear();
            this._jsonTransform = null;
        }

        public LogFilterBuilder onTags(@NonNull String... tagFilter) {
            _tagFilters.add(new TreeSet<String>(Arrays.asList(tagFilter)));
            return this;
        }
    }

    private final List<Set<String>> _tagFilters = new ArrayList<Set<String>>();

    private JsonTransform _jsonTransform;

    private LogFilter(LogFilterBuilder builder) {
        this._tagFilters.addAll(builder._tagFilters);
        this._jsonTransform = builder._jsonTransform;
    }

    private boolean isProcessed(LogEvent logEvent) {

        // With no tag rules, or an event without tags, every event passes; otherwise one rule
        // whose tags all appear on the event is enough, e.g. with rules {request} and {data,
        // session}, an event tagged {data, session, x} passes and one tagged {data} does not.
        if (_tagFilters.isEmpty() || logEvent.getTags().isEmpty()) {
            return true;
        } else {
            boolean processed = false;

            for (Set<String> tags : _tagFilters) {
                processed = logEvent.getTags().containsAll(tags);
                if (processed) {
                    break;
                }
            }
            return processed;
        }

    }

    public LogEvent process(LogEvent decodedLogEvent) {
        LogEvent transformedLogEvent = null;
        if (isProcessed(decodedLogEvent)) {
            transformedLogEvent = decodedLogEvent;
            Set<String> tags = decodedLogEvent.getTags();
            String json = decodedLogEvent.getJson();
            if (!TextUtils.isEmpty(json)) {
                // JsonTransform returns its input string when no filter produces a value, so the
                // equals check below detects whether anything was rewritten.
                String newData = _jsonTransform.process(json, tags);
                if (!newData.equals(decodedLogEvent.getJson())) {
                    // The copy constructor keeps level, tags and message; build returns a
                    // Level.NONE event instead if logging has been deactivated.
                    transformedLogEvent = new LogEvent.LogEventBuilder(decodedLogEvent).data(newData).build();
                }
            }
        }
        return transformedLogEvent;
    }
}
