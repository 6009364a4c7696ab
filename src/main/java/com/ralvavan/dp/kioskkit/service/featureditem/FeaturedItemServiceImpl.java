/*
 * Serves lists of featured items for a search key, either from a background load through the
 * controller or from a network request, caching the results in memory. Both paths build the same
 * task id from the key and the current user's crypted id, and use it to look up waiting listeners,
 * in-flight markers and the query cache. The two paths share the item cache and the query cache,
 * so a successful network request lets a later getFeaturedItemsWithKey rebuild its result from
 * cached ids. Concurrent calls for the same task id only add their listener; one run notifies
 * every waiting listener and then clears the entry.
 */
package com.ralvavan.dp.kioskkit.service.featureditem;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.service.featureditem.interfaces.FeaturedItemServiceInterface;
import com.ralvavan.dp.kioskkit.service.featureditem.listener.FeaturedItemServiceListener;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.cache.CacheRequestTimer;
import com.ralvavan.utils.cache.CacheService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeaturedItemServiceImpl implements FeaturedItemServiceInterface {

    private Context _context;

    private KioskKitController _kkController;

    /**
     * Item objects keyed by item id. Both the background load and the successful network request
     * fill it, and it is read when a query's id list is replayed.
     */
    private CacheService<String, FeaturedItem> _featuredItemsCache;

    /**
     * Maps a task id to the ordered item ids last returned for it. A hit lets
     * getFeaturedItemsWithKey skip the keyed controller lookup.
     */
    private CacheService<String, List<String>> _featuredItemsQueriesCache;

    /**
     * Task ids whose background load is in flight. A second call with the same id only joins the
     * listener list.
     */
    private List<String> _featuredItemsDBIsRunning;

    /**
     * Task ids whose network request is in flight, playing the same role for
     * requestFeaturedItemsWithKey.
     */
    private List<String> _featuredItemsRequestIsRunning;

    /**
     * Records task ids whose network request succeeded. hasFeaturedItemsAlreadyBeenRequested asks
     * it whether that entry is still up to date.
     */
    private CacheRequestTimer<String> _featuredItemsRequestedList;

    /**
     * Listeners waiting for the background load, per task id. The whole list is taken out and
     * notified once when the load ends.
     */
    private HashMap<String, CopyOnWriteArrayList<FeaturedItemServiceListener>> _featuredItemsDBServiceListener;

    private HashMap<String, CopyOnWriteArrayList<FeaturedItemServiceListener>> _featuredItemsRequestServiceListener;

    public FeaturedItemServiceImpl(Context context) {
        this._context = context;
        this._kkController = KioskKitController.getInstance(context);

        this._featuredItemsCache = new CacheService<>(100);
        this._featuredItemsQueriesCache = new CacheService<>(10);

        this._featuredItemsDBIsRunning = new ArrayList<>();
        this._featuredItemsRequestIsRunning = new ArrayList<>();
        this._featuredItemsRequestedList = new CacheRequestTimer<>();

        this._featuredItemsDBServiceListener = new HashMap<>();
        this._featuredItemsRequestServiceListener = new HashMap<>();
    }

    /**
     * Joins the arguments with a single space. For example, key "news" and user id "u1" give "news
     * u1", so the same key for two users maps to separate cache and listener entries.
     */
    private String getTaskId(Object... param) {
        return StringUtils.join(param, " ");
    }

    /**
     * Ids found in the item cache are added first, in id order. The rest are fetched together from
     * the controller, cached, then appended. With ids [a, b, c] and only b missing, the result is
     * [a, c, b]. The HashSet drops duplicate missing ids.
     */
    private void setFeaturedItemListFromFeaturedItemIdsFromDBAndCache(List<String> featuredItemIds,
                                                                      List<FeaturedItem> featuredItemList) {
        Set<String> partialFeaturedItemIds = new HashSet<>();
        for (String featuredId : featuredItemIds) {
            FeaturedItem featuredItem = _featuredItemsCache.get(featuredId);
            if (featuredItem != null) {
                featuredItemList.add(featuredItem);
            } else {
                partialFeaturedItemIds.add(featuredId);
            }
        }
        List<FeaturedItem> featuredItemsFromDBPartial = _kkController.getFeaturedItemsWithIds(partialFeaturedItemIds);
        for (FeaturedItem featuredItem : featuredItemsFromDBPartial) {
            this._featuredItemsCache.put(featuredItem.getId(), featuredItem);
        }
        featuredItemList.addAll(featuredItemsFromDBPartial);
    }

    /**
     * Every task id includes this value. Each getter in the chain must return non-null, otherwise
     * a NullPointerException is thrown before any listener is stored.
     */
    public String getCryptedUserId() {
        return this._kkController.getUserData().getAccount().getCryptedMail();
    }

    /**
     * Get all the {@link FeaturedItem} from a specific key
     *
     * @param key      the key of research
     * @param listener the callback of the request
     */
    @Override
    public void getFeaturedItemsWithKey(@NonNull final String key,
                                        FeaturedItemServiceListener listener) {

        final String taskId = getTaskId(key, getCryptedUserId());

        CopyOnWriteArrayList<FeaturedItemServiceListener> featuredItemServiceListenerList = _featuredItemsDBServiceListener.get
                (taskId);

        if (featuredItemServiceListenerList == null) {
            featuredItemServiceListenerList = new CopyOnWriteArrayList<>();
            this._featuredItemsDBServiceListener.put(taskId, featuredItemServiceListenerList);
        }

        // A listener that is already waiting on this task id is not added twice, so it is notified
        // once per run.
        if (!featuredItemServiceListenerList.contains(listener)) {
            featuredItemServiceListenerList.add(listener);
        }

        // Read before the task is started. When true, the task built below is never executed, and
        // this listener is served by the run already in flight.
        final boolean isAlreadyRunning = _featuredItemsDBIsRunning.contains(taskId);

        AsyncTask<Void, Void, Void> getFeaturedItemsTask = new AsyncTask<Void, Void, Void>() {

            private List<FeaturedItem> _featuredItemList = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                // On a hit, items are rebuilt from memory, with a controller lookup only for
                // evicted ids. On a miss, the full lookup by key runs, each item is cached by id,
                // and the ids are stored under the task id so the next call takes the hit path.
                List<String> featuredItemIds = _featuredItemsQueriesCache.get(taskId);
                if (featuredItemIds == null) {
                    _featuredItemList = _kkController.getFeaturedItems(key);
                    featuredItemIds = new ArrayList<>();

                    for (FeaturedItem featuredItem : _featuredItemList) {
                        featuredItemIds.add(featuredItem.getId());
                        _featuredItemsCache.put(featuredItem.getId(), featuredItem);
                    }

                    _featuredItemsQueriesCache.put(taskId, featuredItemIds);
                } else {
                    _featuredItemList = new ArrayList<>();
                    setFeaturedItemListFromFeaturedItemIdsFromDBAndCache(featuredItemIds, _featuredItemList);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void params) {

                // The listener list is removed before notifying, so a later call with the same key,
                // even one made from a listener, starts with a fresh list and a new run.
                List<FeaturedItemServiceListener> featuredItemServiceListenerList = _featuredItemsDBServiceListener.remove(taskId);

                _featuredItemsDBIsRunning.remove(taskId);

                if (featuredItemServiceListenerList != null) {
                    for (FeaturedItemServiceListener featuredItemServiceListener : featuredItemServiceListenerList) {
                        if (featuredItemServiceListener != null) {
                            // This path has no connection error, so listeners always get null as
                            // the second argument.
                            featuredItemServiceListener.onRequestFeaturedItemsWithKeyGot(_featuredItemList, null);
                        }
                    }
                }
            }
        };

        // The running marker is set on the calling thread before execute. A call made before
        // onPostExecute therefore sees it and only adds its listener.
        if (!isAlreadyRunning) {
            _featuredItemsDBIsRunning.add(taskId);
            getFeaturedItemsTask.execute();
        }
    }

    /**
     * Check if the {@link FeaturedItem} from a specific key has already been
     * requested.
     *
     * @param key the research key
     * @return boolean true if already requested
     */
    @Override
    public boolean hasFeaturedItemsAlreadyBeenRequested(@NonNull String key) {
        String taskId = getTaskId(key, getCryptedUserId());
        return this._featuredItemsRequestedList.isUpToDate(taskId);
    }

    /**
     * Request the {@link FeaturedItem} from a specific key, unless the same
     * request is already running
     *
     * @param key      the key of research
     * @param listener the callback of the request
     */
    @Override
    public void requestFeaturedItemsWithKey(final String key,
                                            FeaturedItemServiceListener listener) {

        final String taskId = getTaskId(key, getCryptedUserId());

        CopyOnWriteArrayList<FeaturedItemServiceListener> featuredItemServiceListenerList = _featuredItemsRequestServiceListener
                .get(taskId);

        if (featuredItemServiceListenerList == null) {
            featuredItemServiceListenerList = new CopyOnWriteArrayList<>();
            this._featuredItemsRequestServiceListener.put(taskId, featuredItemServiceListenerList);
        }

        if (!featuredItemServiceListenerList.contains(listener)) {
            featuredItemServiceListenerList.add(listener);
        }

        boolean isAlreadyRunning = _featuredItemsRequestIsRunning.contains(taskId);

        // The runnable is run directly on the calling thread, not posted. Whether the callback
        // arrives before this method returns depends on the controller.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                _kkController.requestFeaturedItems(key, Locale.getDefault().getLanguage(), new KioskKitFeaturedItemListener() {

                    @Override
                    public void onFeaturedItemsRetrieved(@NonNull String keyResearch,
                                                         @NonNull String language,
                                                         @NonNull List<FeaturedItem> featuredItemList,
                                                         @NonNull ConnectionError error) {

                        // Only a success refreshes the caches and the requested marker. On
                        // failure, listeners are still called with the returned list and the
                        // error.
                        if (ConnectionError.isSuccess(error)) {
                            List<String> featuredItemIds = new ArrayList<>();

                            for (FeaturedItem featuredItem : featuredItemList) {
                                featuredItemIds.add(featuredItem.getId());
                                _featuredItemsCache.put(featuredItem.getId(), featuredItem);
                            }

                            _featuredItemsQueriesCache.put(taskId, featuredItemIds);
                            _featuredItemsRequestedList.add(taskId);
                        }

                        List<FeaturedItemServiceListener> featuredItemServiceListenerList = _featuredItemsRequestServiceListener.remove(taskId);

                        // Cleared before notifying, so a call made from inside a listener registers
                        // afresh and starts its own request.
                        _featuredItemsRequestIsRunning.remove(taskId);

                        if (featuredItemServiceListenerList != null) {
                            for (FeaturedItemServiceListener featuredItemServiceListener : featuredItemServiceListenerList) {
                                if (featuredItemServiceListener != null) {
                                    featuredItemServiceListener.onRequestFeaturedItemsWithKeyGot(featuredItemList, error);
                                }
                            }
                        }
                    }
                });
            }
        };

        // The marker is added before run, so a callback that re-enters this method with the same
        // key cannot start a duplicate while this request is still open.
        if (!isAlreadyRunning) {
            _featuredItemsRequestIsRunning.add(taskId);
            runnable.run();
        }
    }

    /**
     * Only detaches the listener from the pending list; the background load keeps running and
     * still fills the caches. The task id is built as in getFeaturedItemsWithKey, so a list is
     * found only when the argument equals the key passed there.
     */
    @Override
    public void stopGetFeaturedItemsWithId(@NonNull String featuredItemId, FeaturedItemServiceListener listener) {
        String taskId = getTaskId(featuredItemId, getCryptedUserId());
        List<FeaturedItemServiceListener> listeners = _featuredItemsDBServiceListener.get(taskId);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Does the same for the network-request listeners: the request itself is not cancelled, and on
     * success it still updates the caches.
     */
    @Override
    public void stopRequestFeaturedItemWithId(@NonNull String featuredItemId, FeaturedItemServiceListener listener) {
        String taskId = getTaskId(featuredItemId, getCryptedUserId());
        List<FeaturedItemServiceListener> listeners = _featuredItemsRequestServiceListener.get(taskId);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

}
