package com.ralvavan.dp.kioskkit;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.NavigationMenuListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoriesByIdsListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs kiosk requests through the {@link ConnectionHelper} and persists the results locally.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener
{
    /**
     * Upper bound, 5 * 1000 = 5000 ms, on how long a background category task blocks waiting for
     * the UI "got" callback before it writes to the database. After the timeout the write goes
     * ahead even if the UI callback has not run yet.
     */
    static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5 * 1000;

    /**
     * Listeners registered for requestFeaturedItemsForKey. Being a copy-on-write list, it can be
     * iterated on the connection callback while listeners are added or removed elsewhere.
     */
    private CopyOnWriteArrayList<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;

    ConnectionHelper _connectionHelper;

    /**
     * Ask the server for the account's metadatas.
     *
     * @param metadatasListener Optional listener notified with the retrieved metadatas.
     */
    public void requestAccountMetadatas(final KioskKitMetadatasListener metadatasListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getAccountMetadatas(new AccountMetadatasListener()
                {
                    @Override
                    public void onAccountMetadatasRetrieved(ConnectionError connectionError, String metadatas)
                    {
                        // The listener is optional. Without it the metadatas are fetched and then
                        // dropped.
                        if (metadatasListener != null)
                        {
                            metadatasListener.onMetadatasRetrieved(metadatas, connectionError);
                        }
                    }
                });
            }
        });
    }

    /**
     * Retrieve all {@link Category} from web service, fill the database
     * with the result, then return the result.
     *
     * @param page                            Current page.
     * @param categoriesPerPage               Number of {@link Category} for each page.
     * @param kioskKitCategoriesListener Listener called when the service call stops.
     */
    public void requestAllCategories(final int page, final int categoriesPerPage, final KioskKitCategoriesListener kioskKitCategoriesListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getAllCategories(new AllCategoriesListener()
                {
                    @Override
                    public void onAllCategoriesFinished(List<CategoryInfo> categoriesInfo, final int outputFlags, final ConnectionError error)
                    {
                        if (ConnectionError.isSuccess(error))
                        {

                            // The task splits delivery in two. The listener first gets the
                            // transformed list through onRequestCategoriesGot on the UI handler,
                            // and the database is written afterwards. onRequestCategoriesPersisted
                            // follows once the write is done.
                            new BaseAsyncTask<Void, Void, Void>()
                            {
                                private List<Category> categories;
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);

                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    // Transform CategoryInfo with id to Category with id
                                    categories = transformCategoryInfoToCategory(categoriesInfo);
                                    // Without a listener there is no UI handshake, and the
                                    // database is written right away.
                                    if (kioskKitCategoriesListener != null)
                                    {
                                        Runnable notifyUITask = new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The listener gets its own copy of the list,
                                                // because the background thread goes on to delete
                                                // and save from the same categories list.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<>(categories), outputFlags, error);
                                                // Setting hasNotifyUI and checking
                                                // hasDBUpdateReached under the same lock as the
                                                // waiter prevents a lost wakeup. If this runs before
                                                // the background thread starts waiting, the waiter
                                                // sees hasNotifyUI set and never waits. If it runs
                                                // after, the notify releases the waiter.
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        // The callback is posted, not run inline, so it runs on
                                        // the UI handler while this thread goes on to wait.
                                        SafeHandler.getInstance().createUIHandler().post(notifyUITask);
                                        try
                                        {
                                            // hasDBUpdateReached is set under the lock before the
                                            // wait. A UI callback that runs later then knows it
                                            // must notify. A UI callback that already ran has set
                                            // hasNotifyUI, so the wait is skipped.
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get())
                                                {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    // delete root categories that exist in local database but are not returned by this service
                                    deleteNonPresentRootCategories(categories);
                                    // Insert or update all categories in local database
                                    saveCategories(categories);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    super.onPostExecute(aVoid);
                                    if (kioskKitCategoriesListener != null)
                                    {
                                        // This receives the same list that was saved, and it comes
                                        // after doInBackground has finished deleting and saving.
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, outputFlags, error);
                                    }
                                }
                            }.submit();
                        }
                        else
                        {
                            if (kioskKitCategoriesListener != null)
                            {
                                // On failure the listener gets only onRequestCategoriesGot with a
                                // null list. onRequestCategoriesPersisted is never called and the
                                // database is left as it was.
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, outputFlags, error);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * This calls the connection helper directly on the calling thread and does not go through
     * executeDPConnectionTask. The listener gets null, never an empty list, when the response has
     * no entries.
     */
    public void requestAllRemoteUserData(@NonNull final RemoteUserDataInfo.Types userDataType, final int page, final int pageSize,
                                     @NonNull final KioskKitRemoteUserDataRetrievedListener listener)
    {
        _connectionHelper.getAllRemoteUserData(userDataType, page, pageSize, new RemoteUserDataInfoRetrievedListener()
        {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types userDataType, int page, int pageSize, int totalPages, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> remoteUserData)
            {
                List<RemoteUserData> remoteUserDataList = null;
                // Each entry is wrapped with the userDataType passed back by the response, not the
                // one in the request.
                if (remoteUserData != null && !remoteUserData.isEmpty())
                {
                    remoteUserDataList = new ArrayList<>(remoteUserData.size());
                    for (RemoteUserDataInfo remoteUserDataInfo : remoteUserData)
                    {
                        remoteUserDataList.add(new RemoteUserData(userDataType, remoteUserDataInfo));
                    }
                }
                listener.onUserDataRetrieved(userDataType, page, pageSize, totalPages, error, remoteUserDataList);
            }
        });
    }

    /**
     * Retrieve all {@link Title} from web service.
     */
    public void requestAllTitles()
    {
        requestAllTitles(null);
    }

    /**
     * Retrieve all {@link Title} from web service.
     *
     * @param allTitlesListener Listener called when the service call stops.
     */
    public void requestAllTitles(@Nullable final AllTitlesListener allTitlesListener)
    {
        // The defaults are: localOnly false, page -1, titles per page -1, and filtering to titles
        // available in the store.
        requestAllTitles(false, -1, -1, true, allTitlesListener);
    }

    public void requestAllTitles(final boolean localOnly, final int page, final int titlePerPage,
                                 final boolean filterToTitlesAvailableInStore, @Nullable final AllTitlesListener allTitlesListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                // The store filter is passed inverted. true here means false to getAllTitles, and
                // false means true.
                _connectionHelper.getAllTitles(localOnly, page, titlePerPage, !filterToTitlesAvailableInStore, allTitlesListener);
            }
        });

    }


    /**
     * Request all titles from service
     *
     * @param titleServiceListener Optional listener notified with the retrieved titles.
     */
    public void requestAllTitlesFromService(TitleServiceListener titleServiceListener)
    {
        // The defaults are: localOnly false, page -1, titles per page -1, and allMagazines true.
        // allMagazines is passed as filterToTitlesAvailableInStore, so it reaches getAllTitles
        // inverted.
        this.requestAllTitlesFromService(false, -1, -1, true, titleServiceListener);
    }

    /**
     * Request all titles from service
     *
     * @param page                 The pagination index (page to retrieve)
     * @param titleServiceListener Optional listener notified with the retrieved titles.
     */
    public void requestAllTitlesFromService(final boolean localOnly, final int page, final int titlePerPage, final boolean allMagazines, final TitleServiceListener titleServiceListener)
    {
        requestAllTitles(localOnly, page, titlePerPage, allMagazines, new AllTitlesListener()
        {
            @Override
            public void onAllTitlesFinished(List<TitleInfo> titles, ConnectionError error)
            {
                // result is never null. It is empty on error or when the service returned no
                // titles, and the error is passed along so callers can tell these cases apart.
                List<Title> result = new ArrayList<>();
                if (ConnectionError.isSuccess(error) && titles != null)
                {
                    for (TitleInfo title : titles)
                    {
                        result.add(Title.getTitleFromTitleInfo(title));
                    }
                }

                if (titleServiceListener != null)
                {
                    titleServiceListener.onRequestTitlesGot(result, error);
                }
            }
        });
    }


    /**
     * Retrieve all User subscriptions.
     */
    public void requestApplicationUserSubscriptions()
    {
        requestApplicationUserSubscriptions(null);
    }

    /**
     * Retrieve all User subscriptions.
     *
     * @param allUserSubscriptionsListener Listener called when the service call stops
     */
    public void requestApplicationUserSubscriptions(@Nullable final AllUserSubscriptionsListener allUserSubscriptionsListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getAllApplicationSubscriptionOfUser(allUserSubscriptionsListener);
            }
        });
    }

    /**
     * Method to request a list of categories from the REST API.
     * see the getCategoriesByIds method in connection helper interface
     *
     * @param categoryIDs Ids of the requested categories.
     * @param kioskKitCategoriesListener Optional listener called when the service call stops.
     */
    public void requestCategoriesByIDs(final List<String> categoryIDs, final KioskKitCategoriesListener kioskKitCategoriesListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getCategoriesByIds(categoryIDs, new CategoriesByIdsListener()
                {
                    @Override
                    public void onCategoriesByIdsFinished(List<CategoryInfo> categoriesInfo, final int outputFlags, ConnectionError error)
                    {
                        if (ConnectionError.isSuccess(error))
                        {
                            new BaseAsyncTask<Void, Void, Void>()
                            {
                                private List<Category> categories = new ArrayList<>();
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);

                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    // If the response list is null, nothing is persisted and
                                    // onRequestCategoriesGot is never sent.
                                    // onRequestCategoriesPersisted still fires, with an empty
                                    // list.
                                    if (categoriesInfo != null)
                                    {
                                        // Transform CategoryInfo with id to Category with id
                                        categories.addAll(transformCategoryInfoToCategory(categoriesInfo));
                                        for (Category category : categories)
                                        {
                                            // If a category is already stored with a non-null
                                            // parent, that stored parent replaces whatever parent
                                            // the transformed category carries. This way a fetch
                                            // by id keeps the local parent link.
                                            Category persistentCategory = getCategoryWithIdFromDatabase(category.getId());
                                            if (persistentCategory != null && persistentCategory.getCategoryParent() != null)
                                            {
                                                category.setCategoryParent(persistentCategory.getCategoryParent());
                                            }
                                        }
                                        // Notify UI
                                        if (kioskKitCategoriesListener != null)
                                        {
                                            Runnable notifyUITask = new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Unlike the all-categories and navigation-menu
                                                    // requests, this passes the same list the background
                                                    // thread goes on to save.
                                                    kioskKitCategoriesListener.onRequestCategoriesGot(categories, outputFlags, error);

                                                    synchronized (dbUpdateLock)
                                                    {
                                                        hasNotifyUI.set(true);
                                                        if (hasDBUpdateReached.get())
                                                        {
                                                            dbUpdateLock.notify();
                                                        }
                                                    }
                                                }
                                            };
                                            // The wait below holds the save back until this posted
                                            // callback has run or the 5000 ms bound has passed.
                                            SafeHandler.getInstance().createUIHandler().post(notifyUITask);
                                            try
                                            {
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasDBUpdateReached.set(true);
                                                    if (!hasNotifyUI.get())
                                                    {
                                                        dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                    }
                                                }
                                            }
                                            catch (InterruptedException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Insert or update all categories in local database
                                        if (categories != null && !categories.isEmpty())
                                        {
                                            saveCategories(categories);
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    if (kioskKitCategoriesListener != null)
                                    {
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, outputFlags, error);
                                    }
                                }
                            }.submit();
                        }
                        else
                        {
                            // On failure only onRequestCategoriesGot is sent, with a null list.
                            // Nothing is persisted, and onRequestCategoriesPersisted is not
                            // called.
                            if (kioskKitCategoriesListener != null)
                            {
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, outputFlags, error);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Method to load all {@link Category} for the navigation menu.
     *
     * @param kioskKitCategoriesListener Optional listener called when the service call stops.
     */
    public void requestCategoriesForNavigationMenu(@Nullable final KioskKitCategoriesListener kioskKitCategoriesListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getNavigationMenu(new NavigationMenuListener()
                {
                    @Override
                    public void onNavigationMenuRetrieved(final List<?> menuCategoriesList, final int scope, final ConnectionError error)
                    {
                        if (ConnectionError.isSuccess(error))
                        {
                            // This cast requires the navigation menu result to be an ArrayList of
                            // CategoryInfo. Any other list type throws ClassCastException here.
                            final ArrayList<CategoryInfo> menuCategoriesInfo = (ArrayList<CategoryInfo>) menuCategoriesList;
                            new BaseAsyncTask<Void, Void, Void>()
                            {
                                private List<Category> categories;
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);

                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    // Transform CategoryInfo with id to Category with id
                                    categories = transformCategoryInfoToCategory(menuCategoriesInfo);
                                    if (kioskKitCategoriesListener != null)
                                    {
                                        Runnable notifyUITask = new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // scope from the navigation menu response is passed
                                                // where the other category requests pass
                                                // outputFlags.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<>(categories), scope, error);
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        SafeHandler.getInstance().createUIHandler().post(notifyUITask);
                                        try
                                        {
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get())
                                                {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Insert or update all categories in local database
                                    saveCategories(categories);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    super.onPostExecute(aVoid);
                                    if (kioskKitCategoriesListener != null)
                                    {
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, scope, error);
                                    }
                                }
                            }.submit();
                        }
                        else
                        {
                            if (kioskKitCategoriesListener != null)
                            {
                                // On failure only onRequestCategoriesGot is sent, with a null
                                // list. The persisted callback is not called.
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, scope, error);
                            }
                        }
                    }
                });
            }
        });
    }

    public void requestCategoriesWithSearchTerm(String searchTerm, Map<String, Object> searchInfo, KioskKitCategoriesSearchListener listener)
    {
        // For a null or empty search term nothing is requested and the listener is never called.
        if(!TextUtils.isEmpty(searchTerm))
        {
            executeDPConnectionTask(new KioskKitController$46(this, searchTerm, searchInfo, listener));
        }
    }

    /**
     * Method to load the {@link Category} with the given ID.
     *
     * @param categoryID Category ID.
     * @param kioskKitCategoryListener Listener called when the database is filled.
     */
    public void requestCategoryByID(final String categoryID, final KioskKitCategoryListener kioskKitCategoryListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getCategoryById(categoryID, new CategoryByIdListener()
                {
                    @Override
                    public void onCategoryByIdFinished(CategoryInfo categoryInfo, ConnectionError connectionError)
                    {
                        if (ConnectionError.isSuccess(connectionError))
                        {
                            new BaseAsyncTask<Void, Void, Void>()
                            {
                                private Category category = null;

                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);

                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    // When the response holds no CategoryInfo, category stays
                                    // null. It is still passed to the listener and to
                                    // saveCategory.
                                    if (categoryInfo != null)
                                    {
                                        // Transform CategoryInfo with id to Category with id
                                        category = transformCategoryInfoToCategory(categoryInfo);
                                        Category persistentCategory = getCategoryWithIdFromDatabase(category.getId());
                                        if (persistentCategory != null && persistentCategory.getCategoryParent() != null)
                                        {
                                            category.setCategoryParent(persistentCategory.getCategoryParent());
                                        }
                                    }
                                    if (kioskKitCategoryListener != null)
                                    {
                                        Runnable notifyUITask = new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                kioskKitCategoryListener.onRequestCategoryByIdGot(category, connectionError);
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        // The wait below holds saveCategory back until this posted
                                        // callback has run or the 5000 ms bound has passed.
                                        SafeHandler.getInstance().createUIHandler().post(notifyUITask);
                                        try
                                        {
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get())
                                                {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The save runs after the UI handshake or its 5000 ms timeout,
                                    // and also runs when there is no listener.
                                    saveCategory(category);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    if (kioskKitCategoryListener != null)
                                    {
                                        kioskKitCategoryListener.onRequestCategoryByIdPersisted(category, connectionError);
                                    }
                                }
                            }.submit();
                        }
                        else
                        {
                            if (kioskKitCategoryListener != null)
                            {
                                // On failure only onRequestCategoryByIdGot is sent, with null.
                                // Nothing is saved, and the persisted callback is not called.
                                kioskKitCategoryListener.onRequestCategoryByIdGot(null, connectionError);
                            }
                        }

                    }
                });
            }
        });
    }

    /**
     * Request the featured items for a key and a lang and pass them to the given listener.
     * Nothing is requested if the key or the lang is empty.
     *
     * @param key      The key of the featured items
     * @param lang     The lang of the featured items
     * @param kioskKitFeaturedItemsListener     Listener notified when the items were retrieved.
     */
    @Deprecated
    public void requestFeaturedItems(final String key, final String lang, final OnConnectionHelperFeaturedItemsListener kioskKitFeaturedItemsListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                // The emptiness check runs inside the task, not on the caller's thread. If key or
                // lang is empty, nothing is requested and the listener is never called.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(lang))
                {
                    _connectionHelper.getFeaturedItemsWithKey(key, lang, kioskKitFeaturedItemsListener);
                }
            }
        });
    }

    /**
     * Request for a featured Item and listen to the retrieval of items. Returns an empty list if success and no items found.
     * The request for a key will result in an overlapping of an old featured item list.
     * The old list will be deleted from the database, then this method will save the new list.
     *
     * @param key      The key of the featured items
     * @param lang     The lang of the featured items
     * @param kioskKitFeaturedItemListener
     *                 Optional listener notified when the item objects lists were retrieved.
     */
    public void requestFeaturedItems(@Nullable final String key, @Nullable final String lang, @Nullable final KioskKitFeaturedItemListener kioskKitFeaturedItemListener)
    {
        // An empty or null key falls back to getDefaultFeaturedItemKey().
        final String targetKey = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;
        // An empty or null lang falls back to the device locale's language code, such as "en" for
        // an English locale.
        final String targetLang = TextUtils.isEmpty(lang) ? Locale.getDefault().getLanguage() : lang;

        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getFeaturedItems(targetKey, targetLang, new FeaturedItemInfoListener()
                {
                    @Override
                    public void onFeaturedItemsRetrieved(@NonNull String key, @NonNull String locale, @Nullable List<FeaturedItemInfo> featuredItemsInfo, @NonNull ConnectionError connectionError)
                    {
                        if (ConnectionError.isSuccess(connectionError))
                        {
                            new BaseAsyncTask<Void, Void, Void>()
                            {
                                // Never null. It stays empty when the response carries no item
                                // info, and that empty list is what gets saved and reported.
                                private List<FeaturedItem> _featuredItems = new ArrayList<>();

                                @Override
                                protected Void doInBackground(Void... voids)
                                {
                                    if (featuredItemsInfo != null)
                                    {
                                        for (FeaturedItemInfo itemInfo : featuredItemsInfo)
                                        {
                                            _featuredItems.add(new FeaturedItem(itemInfo));
                                        }
                                    }
                                    // Delete items with saved key
                                    deleteFeaturedItems(key);
                                    // Save/update the items
                                    saveFeaturedItems(_featuredItems);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    super.onPostExecute(aVoid);
                                    if (kioskKitFeaturedItemListener != null)
                                    {
                                        // The listener gets the key and locale as reported by the
                                        // response, together with the converted items. On success
                                        // this list is never null, but it may be empty.
                                        kioskKitFeaturedItemListener.onFeaturedItemsRetrieved(key, locale, _featuredItems, connectionError);
                                    }
                                }
                            }.submit();
                        }
                        // Connection error
                        else
                        {
                            if (kioskKitFeaturedItemListener != null)
                            {
                                // On failure the stored items for the key are left untouched, and
                                // the listener gets a null list.
                                kioskKitFeaturedItemListener.onFeaturedItemsRetrieved(key, locale, null, connectionError);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Method used to load list of FeaturedItems with key, save them and notify the registered featured items listeners.
     */
    @Deprecated
    public void requestFeaturedItemsForKey(final String key, final String lang)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                // If key or lang is empty, nothing is requested and the registered listeners are
                // not notified.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(lang))
                {
                    _connectionHelper.getFeaturedItemsWithKey(key, lang, new OnConnectionHelperFeaturedItemsListener()
                    {
                        @Override
                        public void onGetFeaturedItems(final List<com.ralvavan.dp.connection.model.FeaturedItem> featuredItemList,
                                                       final ConnectionError dpConnectionError)
                        {
                            if (ConnectionError.isSuccess(dpConnectionError))
                            {
                                // Items are saved only for a non-empty successful result. An empty
                                // result keeps whatever was stored for this key and lang.
                                if (featuredItemList.size() > 0)
                                {
                                    saveFeaturedItems(key, lang, featuredItemList);
                                }
                            }
                            // Every registered listener is notified on both success and failure,
                            // with the raw connection-model list.
                            for (KioskKitFeaturedItemsListener kioskKitFeaturedItemsListenerListener : _kioskKitFeaturedItemsListeners)
                            {
                                kioskKitFeaturedItemsListenerListener.onFeaturedItemsRetrieved(featuredItemList, key, lang, dpConnectionError);
                            }
                        }
                    });
                }
            }
        });
    }

    public void requestIssueAndSource(String titleID, String issueID, KioskKitIssueAndSourceListener listener)
    {
        // Delegates with no search data.
        requestIssueAndSource(titleID, issueID, null, listener);
    }

    /**
     * Request for the issue with the given ID and its source.
     *
     * @param titleID Issue's title's id.
     * @param issueID Issue's id.
     * @param searchData Map for searching additional meta data if need.
     * @param listener Optional listener for the result.
     */
    public void requestIssueAndSource(final String titleID,
                                      final String issueID,
                                      final Map<String, Object> searchData,
                                      final KioskKitIssueAndSourceListener listener)
    {
        executeDPConnectionTask(new KioskKitController$20(this, titleID, searchData, issueID, listener));
    }

    public void requestIssueAndSourceForTitle(String titleID, KioskKitIssueAndSourceListener listener)
    {
        // Delegates with no search data.
        requestIssueAndSourceForTitle(titleID, null, listener);
    }

}
