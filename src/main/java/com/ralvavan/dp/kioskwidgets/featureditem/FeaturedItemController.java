/*
 * Keeps the last successful featured item list for each key and limits server requests to one per
 * key per DELAY_BETWEEN_TWO_REQUESTS_IN_MS. requestFeaturedItems first asks needUpdate. If the
 * last success is recent, it replays the cached list to every registered listener. Otherwise it
 * asks KioskKitController for the list. On success the callback stores the list and the current
 * uptime under the key, then broadcasts to every listener. getFeaturedItems only reads the cache
 * and never triggers a request. State lives in one lazily created instance, and its maps are plain
 * HashMaps with no locking.
 */
package com.ralvavan.dp.kioskwidgets.featureditem;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.KioskKitController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Controller to request the {@link FeaturedItem} from the server.
 *
 * This class should be replaced by {@link FeaturedItemsController}.
 */
@Deprecated
public class FeaturedItemController
{

    /**
     * 15 * 60 * 1000 = 900,000 ms, which is 15 minutes. The field is public, static and not final,
     * so callers can change the throttle window that needUpdate reads.
     */
    public static long DELAY_BETWEEN_TWO_REQUESTS_IN_MS = 15 * 60 * 1000;

    public static interface FeaturedItemControllerListener
    {
        /**
         * Callback when the featured items are retrieved.
         * @param featuredItems List of FeaturedItem retrieved
         */
        public void onFeaturedItemRetrieved(List<FeaturedItem> featuredItems);
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static FeaturedItemController _instance = null;

    /**
     * Listeners are notified in the order they were added, and addFeaturedItemControllerListener
     * rejects equal duplicates.
     */
    private List<FeaturedItemControllerListener> _featuredItemsControllerListeners;

    private static String LOG_TAG = FeaturedItemController.class.getSimpleName();

    private HashMap<String, List<FeaturedItem>> _featuredItems;

    /**
     * Holds the SystemClock.uptimeMillis value of the last successful response per key. It is
     * written only together with the matching _featuredItems entry.
     */
    private HashMap<String, Long> _requestsDelay;

    private FeaturedItemController()
    {
        _featuredItemsControllerListeners = new ArrayList<FeaturedItemControllerListener>();
        _featuredItems = new HashMap<String, List<FeaturedItem>>();
        _requestsDelay = new HashMap<String, Long>();
    }

    public final static FeaturedItemController getInstance()
    {
        if (_instance == null)
        {
            _instance = new FeaturedItemController();
        }
        return _instance;
    }

    /**
     * Returns false only for a non-empty key whose last success is under the window old. Example:
     * stored 1,000,000 and now 1,500,000 gives 500,000 < 900,000, so false. At 1,900,000 the
     * difference is 900,000, which is not less, so true. A null or empty key always returns true.
     * Uptime stops during deep sleep, so more wall-clock time than the window may pass.
     */
    private boolean needUpdate(String key)
    {
        if (!TextUtils.isEmpty(key) && _requestsDelay.containsKey(key) &&
                SystemClock.uptimeMillis() - _requestsDelay.get(key) < DELAY_BETWEEN_TWO_REQUESTS_IN_MS)
        {
            Log.w(LOG_TAG, "Doesn't need update, request already made " + (SystemClock.uptimeMillis() - _requestsDelay.get(key)) + "ms ago.");
            return false;
        }
        return true;
    }

    private void performFeaturedItemsRetrieved(List<FeaturedItem> featuredItems)
    {
        // Iterates over a copy, so a listener that removes itself during the callback does not
        // break the loop.
        for (FeaturedItemControllerListener featuredItemsControllerListener : new ArrayList<FeaturedItemControllerListener>(_featuredItemsControllerListeners))
        {
            featuredItemsControllerListener.onFeaturedItemRetrieved(featuredItems);
        }
    }

    /**
     * Add a new FeaturedItemControllerListener on the FeaturedItemController.
     *
     * @param featuredItemsControllerListener the listener to add.
     */
    public void addFeaturedItemControllerListener(FeaturedItemControllerListener featuredItemsControllerListener)
    {
        if (!_featuredItemsControllerListeners.contains(featuredItemsControllerListener))
        {
            _featuredItemsControllerListeners.add(featuredItemsControllerListener);
        }
    }

    /**
     * Getting featured items already requested.
     *
     * @param context       Context
     * @param featuredItemHardcodedKey featured id (e.g.: the id of the featured board)
     * @return a list of FeaturedItem.
     */
    public List<FeaturedItem> getFeaturedItems(Context context, final String featuredItemHardcodedKey)
    {
        // Returns a new list, empty when the key has never been fetched successfully, so callers
        // cannot change the cache through it.
        List<FeaturedItem> result = new ArrayList<FeaturedItem>();
        if (_featuredItems.containsKey(featuredItemHardcodedKey))
        {
            result.addAll(_featuredItems.get(featuredItemHardcodedKey));
        }

        return result;
    }

    /**
     * Remove a FeaturedItemControllerListener.
     *
     * @param featuredItemsControllerListener the listener to remove.
     */
    public void removeFeaturedItemControllerListener(FeaturedItemControllerListener featuredItemsControllerListener)
    {
        _featuredItemsControllerListeners.remove(featuredItemsControllerListener);
    }

    /**
     * Getting featured items from the server.
     *
     * @param context                   Context
     * @param featuredItemHardcodedKey featured id (e.g.: the id of the featured board)
     */
    public void requestFeaturedItems(Context context, final String featuredItemHardcodedKey)
    {
        if (!needUpdate(featuredItemHardcodedKey))
        {
            // A false needUpdate means a timestamp exists, and timestamps are stored only with a
            // list. The cached list therefore exists, and all listeners get it, not just this
            // caller.
            performFeaturedItemsRetrieved(_featuredItems.get(featuredItemHardcodedKey));
        }
        else
        {

            KioskKitController kioskKitController = KioskKitController.getInstance(context);
            // The language is the default locale's two-letter code, for example "en".
            kioskKitController.requestFeaturedItems(featuredItemHardcodedKey, Locale.getDefault().getLanguage(), new OnConnectionHelperFeaturedItemsListener()
            {
                @Override
                public void onGetFeaturedItems(List<FeaturedItem> featuredItems, ConnectionError error)
                {
                    // On failure nothing is stored and no listener is called. The timestamp stays
                    // as it was, so the next request goes to the server again.
                    if (ConnectionError.isSuccess(error))
                    {
                        Log.i(LOG_TAG, "Featured items retrieved (" + featuredItemHardcodedKey + " : " + featuredItems.size() + " item" + (featuredItems.size() > 1 ? "s)" : ")"));
                        _featuredItems.put(featuredItemHardcodedKey, featuredItems);
                        // The timestamp marks when the response arrived, not when the request was
                        // sent.
                        _requestsDelay.put(featuredItemHardcodedKey, SystemClock.uptimeMillis());
                        performFeaturedItemsRetrieved(featuredItems);
                    }
                }
            });

        }
    }

}
