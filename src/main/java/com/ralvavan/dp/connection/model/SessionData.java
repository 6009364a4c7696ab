/*
 * Tracks a session's length and start time and broadcasts a local expiry intent when that time
 * runs out. The constructor only reads a duration from the metadata JSON; nothing is timed until
 * setStartTime stores the start and calls launchAlarm. launchAlarm either reports expiry at once
 * or schedules a Timer for the end time, and notifyExpiredSession sends EXPIRED_SESSION_ACTION and
 * clears the start time.
 */
package com.ralvavan.dp.connection.model;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class using for session
 */
public class SessionData {
    private static final String TAG = "SessionData";

    public static final String EXPIRED_SESSION_ACTION = "ExpiredSessionAction";
    public static final String EXPIRED_SESSION_ACTIVITY_EXTRA = "ExpiredSessionActivityExtra";
    /**
     * Held in milliseconds; 0 means no duration was configured, and then no alarm is ever set.
     */
    private long _duration;
    /**
     * Milliseconds since the epoch; reset to 0 once the session has been reported as expired.
     */
    private long _startTime;

    private Timer _timer;

    public SessionData(String metadata) {
        parseMetadata(metadata);
    }

    public void cancelTimer() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    @Nullable
    public long getDuration() {
        return _duration;
    }

    public long getStartTime() {
        return _startTime;
    }

    /**
     * With a start of 1000000 ms and a duration of 60000 ms, expiry falls at 1060000 ms: a later
     * current time notifies immediately, an earlier one schedules the timer for that instant.
     */
    private void launchAlarm(final Context context) {
        if (_startTime > 0 && _duration > 0) {
            if (System.currentTimeMillis() > _startTime + _duration) {
                cancelTimer();
                notifyExpiredSession(context);
            } else {
                Date timerDate = new Date(_startTime + _duration);

                if (_timer != null) {
                    _timer.cancel();
                }

                // The task captures this local Timer rather than reading _timer, because _timer
                // may be replaced or nulled before the task runs.
                final Timer timer = new Timer();
                _timer = timer;
                _timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own background thread, so the broadcast is sent from
                        // that thread.
                        notifyExpiredSession(context);
                        timer.cancel();
                    }
                }, timerDate);
            }
        }
    }

    private void notifyExpiredSession(final Context context) {
        _startTime = 0;
        Intent intent = new Intent(EXPIRED_SESSION_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void parseMetadata(String metadata) {
        if (!TextUtils.isEmpty(metadata)) {
            try {
                JSONObject session = new JSONObject(metadata).optJSONObject("session");
                if (session != null && session.has("duration")) {
                    setDuration(session.getString("duration"));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error while parsing metadata:", e);
            }
        }
    }

    private void setDuration(String duration) {
        // The metadata gives seconds as a string, so "60" becomes 60000 ms; an empty value gives
        // 0.
        _duration = !TextUtils.isEmpty(duration) ? Long.valueOf(duration) * 1000L : 0L;
    }

    /**
     * Calling this again cancels any pending timer and reschedules from the new start time.
     */
    public void setStartTime(long startTime, Context context) {
        _startTime = startTime;
        launchAlarm(context);
    }
}
