package com.ralvavan.framework.event;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.framework.utils.square.BusProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Class which represent a log event. <br/>
 * An event can contains multiple formats to be easy to use.
 * <ul>
 * <li> message : {@link #getMessage()}
 * <li> tags : {@link #getTags()}
 * <li> json data : {@link #getJson()}
 * <li> object data : not implemented
 * <li> throwable : not implemented
 * </ul>
 * <br/> An event is send to subscribers only if the logging has been activated, see {@link #isActivated()}.
 * 
 */
public class LogEvent {

    /**
     * Global switch, checked both in build and again in post, so an event built while active is
     * dropped if logging is deactivated before it is posted.
     */
    private static boolean _isActivated = false;

    /**
     * Activate the logging of the {@link LogEvent}, with this method all event will be dispatched to any subscribers
     * 
     */
    public static void activate() {
        _isActivated = true;
    }

    /**
     * Desactivate the logging of the {@link LogEvent}. With this method no event will be propagated, less consumption of
     * ressources.
     * 
     * @return false
     */
    public static boolean desactivate() {
        // Always returns false.
        _isActivated = false;
        return false;
    }

    /**
     * @return the state of the logging
     */
    public static boolean isActivated() {
        return _isActivated;
    }

    public static class LogEventBuilder {
        private final Level _level;
        private HashSet<String> _tags = new HashSet<String>();
        private String _json;
        private String _message;

        private Callable<String> _jsonCallable;

        /**
         * Create the builder with the level
         * 
         * @param level
         *            see {@link Level}
         */
        public LogEventBuilder(Level level) {
            this._level = level;
        }

        /**
         * Create the builder, with the level, message and tags
         * 
         * @param level
         *            see {@link Level}
         * @param message
         *            to log
         * @param tags
         */
        public LogEventBuilder(Level level, String message, String... tags) {
            this._level = level;
            this._message = message;
            // Tags are kept in a set, so repeated tags count once.
            addTags(tags);
        }

        /**
         * Create a builder from an event.
         * 
         * @param event
         */
        public LogEventBuilder(LogEvent event) {
            // Copies level, tags and message but neither the json nor the json callable; callers
            // set the data afterwards.
            this._level = event._level;
            this._tags.addAll(event._tags);
            this._message = event._message;
        }

        /**
         * Add tag to event
         * 
         * @param tag
         * @return the builder
         */
        public LogEventBuilder addTag(String tag) {
            this._tags.add(tag);
            return this;
        }

        /**
         * Add array tag to event
         * 
         * @param tags
         * @return the builder
         */
        public LogEventBuilder addTags(String... tags) {
            this._tags.addAll(Arrays.asList(tags));
            return this;
        }

        /**
         * Build the {@link LogEvent}
         * 
         * @return LogEvent if {@link LogEvent#isActivated()} is true, Level.NONE otherwise
         */
        public LogEvent build() {
            // When inactive, returns a bare NONE event whose tags, message and json are all null,
            // and the callable is not run.
            if (isActivated()) {
                try {
                    // The callable runs only here, so costly data is computed only while active.
                    // If it throws, the trace is printed and any value set through data is kept.
                    if (this._jsonCallable != null) {
                        this._json = this._jsonCallable.call();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return new LogEvent(this);
            } else {
                return new LogEvent(Level.NONE);
            }
        }

        public LogEventBuilder data(String json) {
            this._json = json;
            return this;
        }

        /**
         * Set the message to log
         * 
         * @param message
         * @return the builder
         */
        public LogEventBuilder message(String message) {
            _message = message;
            return this;
        }

        /**
         * Set the data string to {@link LogEvent} from a {@link Callable}
         * 
         * @param jsonCallable
         * @return the builder
         */
        public LogEventBuilder processData(Callable<String> jsonCallable) {
            _jsonCallable = jsonCallable;
            return this;
        }
    }

    private String _json;
    private Level _level;
    private String _message;
    private HashSet<String> _tags;
    /**
     * Bound to the main looper, so it can be created on any thread; post uses it to reach the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private LogEvent(Level level) {
        this._level = level;
    }

    private LogEvent(LogEventBuilder builder) {
        this._level = builder._level;
        // Copies the tags, so further use of the builder does not change this event.
        this._tags = new HashSet<String>(builder._tags);
        this._message = builder._message;
        this._json = builder._json;
    }

    public String getJson() {
        return _json;
    }

    public Level getLevel() {
        return _level;
    }

    public String getMessage() {
        return _message;
    }

    public Set<String> getTags() {
        return _tags;
    }

    /**
     * Post the event
     * 
     */
    public void post() {
        // Subscribers are always called on the main thread: directly when already on it, otherwise
        // through the handler. NONE events are never sent.
        if (isActivated() && _level != Level.NONE) {

            if (Looper.myLooper() == Looper.getMainLooper()) {
                BusProvider.getInstance().post(LogEvent.this);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.getInstance().post(LogEvent.this);
                    }
                });
            }
        }
    }

    /**
     * NONE marks an event that post never sends; build returns one while logging is inactive.
     */
    public enum Level {
        NONE, ERROR, WARN, INFO
    }

    public static final Level NONE = Level.NONE;
    public static final Level ERROR = Level.ERROR;
    public static final Level WARN = Level.WARN;
    public static final Level INFO = Level.INFO;

    public static final String REQUEST = "request";
    public static final String DATA = "data";
    public static final String SESSION = "session";

}
