package com.ralvavan.dp.kioskwidgets.featureditem;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Controller to retrieve the {@link FeaturedItem} from server or cache.
 * <br /><br />
 * Cache data are requested from the {@link KioskKitController} and cached by the {@link FeaturedItemsController}. If the cache is empty,
 * you first have to call {@link FeaturedItemsController#updateFeaturedItemsFromDb(Context, String, FeaturedItemListener)}.
 * To retrieve featured items from cache, synchronously, call {@link FeaturedItemsController#getFeaturedItemsFromCache(Context, String)}.
 */
public class FeaturedItemsController
{

    private static FeaturedItemsController _instance = null;

    private static String LOG_TAG = FeaturedItemsController.class.getSimpleName();

    /**
     * 15 * 60 * 1000 = 900000 ms between server requests for one key. The field is public and not
     * final.
     */
    public static long DELAY_BETWEEN_TWO_REQUESTS_IN_MS = 15 * 60 * 1000;

    private HashMap<String, List<FeaturedItem>> _featuredItemsCache;
    private HashMap<String, Long> _requestsDelay;

    /**
     * Listener that listen to the featured items update or request.
     */
    public interface FeaturedItemListener
    {

        /**
         * Callback when the featured items are retrieved.
         *
         * @param featuredItems list of {@link FeaturedItem} updated.
         */
        void onFeaturedItemRetrieved(@NonNull List<FeaturedItem> featuredItems);

        /**
         * Callback when a featured items request has failed.
         * @param connectionError the error associated to the request failure.
         */
        void onFeaturedItemRequestFailed(@NonNull ConnectionError connectionError);

    }

    /**
     * Constructor of FeaturedItemsController.
     */
    private FeaturedItemsController()
    {
        _featuredItemsCache = new HashMap<>();
        _requestsDelay = new HashMap<>();
    }

    /**
     * Getter for the singleton instance.
     *
     * @return the singleton instance of FeaturedItemsController.
     */
    public static FeaturedItemsController getInstance()
    {
        if (_instance == null)
        {
            _instance = new FeaturedItemsController();
        }
        return _instance;
    }

    /**
     * Need to update the featured items for the given featuredItemHardcodedKey ? <br />
     * No if the last request is not more than {@link #DELAY_BETWEEN_TWO_REQUESTS_IN_MS} milliseconds old. Yes otherwise.
     *
     * @param featuredItemHardcodedKey featured id (e.g.: the id of the featured board)
     * @return true if it is necessary to update the cache.
     */
    private boolean needUpdate(@NonNull String featuredItemHardcodedKey)
    {
        // True unless all three hold: the key is non-empty, it has a recorded success, and that
        // success is less than DELAY_BETWEEN_TWO_REQUESTS_IN_MS old on the uptimeMillis clock.
        return !(!TextUtils.isEmpty(featuredItemHardcodedKey) && _requestsDelay.containsKey(featuredItemHardcodedKey) &&
                SystemClock.uptimeMillis() - _requestsDelay.get(featuredItemHardcodedKey) < DELAY_BETWEEN_TWO_REQUESTS_IN_MS);
    }

    /**
     * Getting featured items from cache.
     *
     * @param context                   Context
     * @param featuredItemHardcodedKey featured id (e.g.: the id of the featured board)
     * @return a {@link List} of {@link FeaturedItem} from cache.
     */
    public @NonNull List<FeaturedItem> getFeaturedItemsFromCache(@NonNull Context context, @Nullable final String featuredItemHardcodedKey)
    {
        String hardcodedKey;
        // A null or empty key falls back to the default featured item key, the same rule as in the
        // two update methods.
        if (TextUtils.isEmpty(featuredItemHardcodedKey))
        {
            hardcodedKey = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }
        else
        {
            hardcodedKey = featuredItemHardcodedKey;
        }

        List<FeaturedItem> result = new ArrayList<>();
        // Returns a copy of the cached list. A key not loaded yet gives an empty list, not null.
        synchronized (_featuredItemsCache)
        {
            if (_featuredItemsCache.containsKey(hardcodedKey))
            {
                result.addAll(_featuredItemsCache.get(hardcodedKey));
            }
        }

        return result;
    }

    /**
     * Getting featured items from the cache, or from the database if they are not cached yet.
     *
     * @param context                   Context
     * @param featuredItemHardcodedKey featured id (e.g.: the id of the featured board)
     * @param listener Listener of featured items update.
     */
    public void updateFeaturedItemsFromDb(@NonNull final Context context, @Nullable final String featuredItemHardcodedKey, @Nullable final FeaturedItemListener listener)
    {
        final String hardcodedKey;
        if (TextUtils.isEmpty(featuredItemHardcodedKey))
        {
            hardcodedKey = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }
        else
        {
            hardcodedKey = featuredItemHardcodedKey;
        }

        // The cache lookup and the database read run off the main thread. The listener is called
        // on the main thread from onPostExecute, so this call never returns data synchronously.
        new AsyncTask<Void, Void, Void>()
        {
            private List<FeaturedItem> featuredItems;

            @Override
            protected Void doInBackground(Void... params)
            {

                // A list already cached, from the server or from an earlier read, is reused
                // without reading the database again.
                synchronized (_featuredItemsCache)
                {
                    featuredItems = _featuredItemsCache.get(hardcodedKey);
                }
                if (featuredItems == null)
                {
                    List<FeaturedItem> dbItems = KioskKitController.getInstance(context).getFeaturedItems(hardcodedKey);
                    synchronized (_featuredItemsCache)
                    {
                        featuredItems = _featuredItemsCache.get(hardcodedKey);
                        if (featuredItems == null)
                        {
                            featuredItems = dbItems;
                            _featuredItemsCache.put(hardcodedKey, featuredItems);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                if(listener != null) {
                    // The listener receives the cached list instance itself.
                    listener.onFeaturedItemRetrieved(featuredItems);
                }
            }
        }.execute();
    }

    /**
     * Getting featured items from the server.
     *
     * @param context                   Context
     * @param featuredItemHardcodedKey featured id (e.g.: the id of the featured board)
     * @param listener                  FeaturedItemListener that manage the featured items update.
     */
    public void updateFeaturedItemsFromServer(@NonNull Context context, @Nullable final String featuredItemHardcodedKey, @Nullable final FeaturedItemListener listener)
    {
        final String key;
        if (TextUtils.isEmpty(featuredItemHardcodedKey))
        {
            key = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }
        else
        {
            key = featuredItemHardcodedKey;
        }

        // Inside the delay window the server is skipped and the cache or database answers. The
        // listener is still called asynchronously.
        if (!needUpdate(key))
        {
            updateFeaturedItemsFromDb(context, key, listener);
        }
        else
        {
            KioskKitController kioskKitController = KioskKitController.getInstance(context);
            kioskKitController.requestFeaturedItems(key, Locale.getDefault().getLanguage(), new KioskKitFeaturedItemListener()
            {

                @Override
                public void onFeaturedItemsRetrieved(@NonNull String featuredItemKey, @NonNull String language, @NonNull List<FeaturedItem> featuredItems, @NonNull ConnectionError error)
                {
                    if (ConnectionError.isSuccess(error))
                    {
                        // The timestamp and the cache are keyed by the key reported in the
                        // callback, not by the local key.
                        _requestsDelay.put(featuredItemKey, SystemClock.uptimeMillis());
                        synchronized (_featuredItemsCache)
                        {
                            _featuredItemsCache.put(featuredItemKey, featuredItems);
                        }

                        if(listener != null) {
                            listener.onFeaturedItemRetrieved(featuredItems);
                        }
                    }
                    else
                    {
                        // On failure the cache and the timestamp are left untouched, so the next
                        // call asks the server again.
                        if(listener != null) {
                            listener.onFeaturedItemRequestFailed(error);
                        }
                    }
                }
            });
        }
    }

}
