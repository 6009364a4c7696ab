package com.ralvavan.dp.kioskkit.service;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.cache.CacheRequestTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs at most one database job and one web service job per task ID at a time. Later callers are
 * queued and answered from the running job. Values are cached per task ID, and a timer marks when
 * the last successful web service result is still fresh.
 */
public class Scheduler<CallbackType, CacheType> {

    private Map<String, CacheType> _cache = Collections.synchronizedMap(new HashMap<String, CacheType>());

    private final CacheRequestTimer<String> _requestTimers = new CacheRequestTimer<String>();

    private final List<String> _dbRunning = new ArrayList<String>();
    private final List<String> _wsRunning = new ArrayList<String>();

    private Map<String, CopyOnWriteArrayList<CallbackType>> _dbCallbacks = new HashMap<String, CopyOnWriteArrayList<CallbackType>>();
    private Map<String, CopyOnWriteArrayList<CallbackType>> _wsCallbacks = new HashMap<String, CopyOnWriteArrayList<CallbackType>>();


    /**
     * The caller must hold the lock of the matching running list. A callback already queued for
     * this task is not added twice, so it is notified once.
     */
    private void addCallback(Map<String, CopyOnWriteArrayList<CallbackType>> map, String taskID, CallbackType callback) {

        CopyOnWriteArrayList<CallbackType> list = map.get(taskID);
        if (list == null) {
            list = new CopyOnWriteArrayList<CallbackType>();
            map.put(taskID, list);
        }

        if (list.contains(callback)) {
            return;
        }

        list.add(callback);
    }


    /**
     * Scheduler.<br>Can manage a waterfall logic : Cache -> DB -> Web Service.
     * First task added to the scheduler use the first task, and the others are called back with the same values when finished.
     *
     * @param taskID          for now can be the id's request. Need to be define for each scheduler
     * @param scheduleRules   flags selecting the cache, database and web service steps
     * @param job	anonymous class to define all actions required on the scheduler
     * @param callbackToFill when finished, the job is called with this callback with the values.
     */
    public void schedule(@NonNull String taskID, int scheduleRules, @NonNull Job job, CallbackType callbackToFill) {

        //read scheduleRules
        boolean wsRequired = ((scheduleRules & 0x2) > 0);
        // 0x2000 skips the database query when nothing is cached; a cached value is still sent.
        final boolean skipDB = ((scheduleRules & 0x2000) > 0);

        //DB
        final boolean runDB = ((scheduleRules & 0x1) > 0);

        // Example: with rules 0x1003, a fresh cache and no request running, the cache answer
        // carries 0x10001 and the web service still runs because 0x1000 forces it.
        if (runDB) {

            //0x10000 tells the callback that a web service request follows, 0x1 marks the DB step
            int dbWsFinishRules = ((wsRequired) ? 0x10000 : 0) | 0x1;

            //if the value is cached, answer from the cache instead of querying the DB
            CacheType cacheValue = _cache.get(taskID);
            // A cached value replaces the database query entirely, and no database callback is
            // registered for it.
            boolean cacheNeeded = cacheValue != null;
            if (cacheNeeded) {
                // The timer is only set after a successful web service, so a cache filled only
                // from the database counts as outdated.
                if (_requestTimers.isUpToDate(taskID)) {
                    //up to date: only request again when forced (0x1000) or when a request is already running
                    wsRequired = (wsRequired && ((scheduleRules & 0x1000) > 0 || _wsRunning.contains(taskID)));
                    // Only this caller is notified here, not the callbacks queued for running
                    // jobs.
                    job.notifyCB(callbackToFill, cacheValue, ((wsRequired) ? 0x10000 : 0) | 0x1, ConnectionError.NO_ERROR);
                } else {
                    // Dropping the timer keeps the entry outdated until a web service succeeds
                    // again.
                    _requestTimers.remove(taskID);
                    //with 0x800 the outdated cache is not sent, the request will notify instead
                    if ((scheduleRules & 0x800) == 0) {
                        job.notifyCB(callbackToFill, cacheValue, dbWsFinishRules, ConnectionError.NO_ERROR);
                    }
                }
            } else if (!skipDB) {

                //a request and a callback can be launched only if there is 1 and only 1 request for each mediaID
                synchronized (_dbRunning) {
                    // The first caller starts the job; later callers only wait in the callback
                    // list.
                    boolean dbRunning = _dbRunning.contains(taskID);

                    //keep the callback to send a response when the request is finished
                    addCallback(_dbCallbacks, taskID, callbackToFill);

                    if (!dbRunning) {
                        _dbRunning.add(taskID);
                        // runDB is called while the _dbRunning lock is held.
                        job.runDB(dbWsFinishRules);
                    }

                }
            }
        }

        //web service (task already runnning/add request callback if already running)
        if (wsRequired) {
            synchronized (_wsRunning) {
                boolean wsRunning = _wsRunning.contains(taskID);

                //keep the callback to send a response when the request is finished
                addCallback(_wsCallbacks, taskID, callbackToFill);

                if (!wsRunning) {
                    _wsRunning.add(taskID);
                    // 0x2 makes cacheAndNotify answer the web service callbacks and end this
                    // request.
                    job.runWS(0x2);
                }
            }
        }

    }

    /**
     * True only while the timer from the last successful web service is valid.
     */
    public boolean hasBeenRequested(String taskID) {

        return _requestTimers.isUpToDate(taskID);
    }


    /**
     * Only cached values are dropped; request timers are kept.
     */
    public void clearCache() {

        clearQueriesCache();
        clearRequestsCache();

    }

    public void clearQueriesCache() {

        _cache.clear();
    }

    public void clearRequestsCache() {

        _cache.clear();
    }

    /**
     * Forgets the queued callbacks and the running marks, so the next schedule starts a new job. A
     * job still finishing notifies no one, but still caches its values.
     */
    public void stop(String taskID) {

        synchronized (_dbRunning) {

            _dbCallbacks.remove(taskID);
            _dbRunning.remove(taskID);
        }

        synchronized (_wsRunning) {

            _wsCallbacks.remove(taskID);
            _wsRunning.remove(taskID);
        }
    }

    /**
     * A Job belongs to one scheduler instance. Its task ID must equal the one passed to schedule,
     * because the results are cached and delivered under it.
     */
    public abstract class Job {

        String _taskID;
        int _originalFlags;

        public abstract void runDB(int finishWithFlags);

        public abstract void runWS(int finishWithFlags);

        public abstract void notifyCB(CallbackType callback, CacheType values, int finishWithFlags, @NonNull ConnectionError error);

        public Job(@NonNull String taskID, int flags) {
            _taskID = taskID;
            _originalFlags = flags;
        }

        /**
         * Call with 0x1 to end the database step, with 0x2 to end the web service step, or with
         * both.
         */
        public final void cacheAndNotify(CacheType values, int flags, @NonNull ConnectionError error) {

            boolean hasValues = values != null;

            //cache values if not null
            if (hasValues && error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                // Only non-null values without an error are cached, so failures never overwrite a
                // good entry.
                _cache.put(_taskID, values);
            }

            //required : inform db callbacks
            if ((flags & 0x1) > 0) {

                synchronized (_dbRunning) {
                    //inform callbacks except if values are not needed
                    if (hasValues || ((_originalFlags & 0x100) == 0)) {

                        // With 0x100 in the original flags, a null database result notifies no one but
                        // still ends the database step.
                        //inform all callbacks waiting for this task
                        CopyOnWriteArrayList<CallbackType> toInform = _dbCallbacks.get(_taskID);
                        if (toInform != null) {

                            for (CallbackType aCallback : toInform) {
                                notifyCB(aCallback, values, flags, error);
                            }
                        }
                    }

                    //handle this like a way to end the request
                    _dbRunning.remove(_taskID);
                    _dbCallbacks.remove(_taskID);
                }
            }

            //not required : inform ws callbacks
            if (((flags & 0x2) > 0)) {

                //inform callbacks, some can be needed without values some not
                synchronized (_wsRunning) {

                    //inform all callbacks waiting for this task
                    CopyOnWriteArrayList<CallbackType> toInform = _wsCallbacks.get(_taskID);
                    if (toInform != null) {

                        for (CallbackType aCallback : toInform) {
                            notifyCB(aCallback, values, flags, error);
                        }
                    }

                    //handle this like a way to end the request
                    _wsRunning.remove(_taskID);
                    _wsCallbacks.remove(_taskID);

                    if (error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                        // The timer starts only on success, so a failed request is tried again on
                        // the next schedule.
                        _requestTimers.add(_taskID);
                    }
                }
            }
        }
    }
}
