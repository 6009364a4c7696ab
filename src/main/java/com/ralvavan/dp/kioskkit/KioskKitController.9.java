package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.category.ItemsByCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.AllTitlesIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceByBundleIdListener;
import com.ralvavan.dp.connection.listener.issue.IssuesByBundleIdsListener;
import com.ralvavan.dp.connection.listener.issue.IssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.IssuesSearchListener;
import com.ralvavan.dp.connection.listener.issue.PaginatedLatestIssueListener;
import com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueAndSourceBundle;
import com.ralvavan.dp.connection.model.IssueAndSourceInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.connection.model.query.CategoryQuery;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesMapRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.product.ProductsBySku;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.ProductBundle;
import com.ralvavan.dp.kioskkit.model.ProductBundleCategory;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.transformer.CategoryInfosToCategoriesTransformer;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.firebase.FirebaseUtils;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every server request is wrapped in a Runnable and handed to executeDPConnectionTask. Successful
 * results go through IssueInfosToIssuesTransformer, get SKUs where the request asks for them, and
 * are saved before the listeners run.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Enable the log of this class.
     */
    public static boolean LOG_ENABLE = false;

    private Context _context;
    ConnectionHelper _connectionHelper;
    ConnectionGlobals.IssueAvailability _issueAvailability;
    /**
     * This flag is atomic so that it can be read and set from different threads.
     */
    private AtomicBoolean _isPushNotificationSubscribing;
    /**
     * These listeners receive the result of every simple-query request, in addition to that call's
     * own listener.
     */
    private CopyOnWriteArrayList<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;

    public void requestIssueAndSourceForTitle(final String titleBundleId, final Map<String, Object> issueFields, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {

        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {

                _connectionHelper.getIssueAndSourceFromTitleId(titleBundleId, issueFields, new IssueAndSourceByBundleIdListener() {
                    @Override
                    public void onIssueAndSourceByBundleIdFinished(IssueAndSourceBundle serverIssueAndSourceBundle, ConnectionError error) {
                        // On failure the listener gets a null issue and the method returns before
                        // the bundle is read. The bundle is used only on success.
                        if (!ConnectionError.isSuccess(error)) {
                            if (kioskKitIssueAndSourceListener != null) {
                                kioskKitIssueAndSourceListener.onIssueAndSourceUpdated(null, error);
                            }
                            return;
                        }

                        // This stays null when the response has no issue. The listener then gets a
                        // null issue with a null error, which is a success with nothing to show.
                        Issue issueToSave = null;
                        IssueAndSourceInfo issueAndSourceInfo = serverIssueAndSourceBundle.getIssueAndSourceInfo();
                        if (issueAndSourceInfo != null && issueAndSourceInfo.getIssue() != null) {
                            // The single issue is wrapped in a list so the shared transformer and
                            // save path can be reused.
                            List<IssueInfo> issueInfos = Collections.singletonList(issueAndSourceInfo.getIssue());
                            IssueInfosToIssuesTransformer transformer = new IssueInfosToIssuesTransformer(null, issueInfos);
                            transformer.transform();
                            List<Issue> issuesToSave = transformer.getIssuesToSave();

                            // Skus gestion
                            List skuList = requestSkusInternal(transformer.getSkusToUpdate());
                            updateSkusForIssues(skuList, issuesToSave);

                            saveIssuesAndSources(issueInfos, false, issuesToSave, transformer.getSourcesToSave());
                            if (!issuesToSave.isEmpty()) {
                                issueToSave = issuesToSave.get(0);
                            }
                        }

                        // Notify listener
                        if (kioskKitIssueAndSourceListener != null) {
                            // On success the listener always receives a null error, not the value
                            // returned by the server.
                            kioskKitIssueAndSourceListener.onIssueAndSourceUpdated(issueToSave, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Send a server request to get IssueInfos relative to the parameter issueIds.
     * The completion of the call is given in the callback
     * @param issueIds The ids of the issues.
     * @param title The title associated with the issues.
     * @param kioskKitIssuesListener The callback where you will be notify of the issues updated.
     */
    public void requestIssuesById(final List<String> issueIds, final Title title, final KioskKitIssuesListener kioskKitIssuesListener) {
        // Null issue fields are forwarded, so no field selection is sent.
        this.requestIssuesById(issueIds, title, null, kioskKitIssuesListener);
    }

    /**
     * Send a server request to get IssueInfos relative to the parameter issueIds.
     * The completion of the call is given in the callback
     *
     * @param issueIds               The ids of the issues.
     * @param title                  The Title for this issue
     * @param issueFields            The fields you want to get for each issue.
     * @param kioskKitIssuesListener The callback where you will be notify of the issues updated.
     */
    public void requestIssuesById(final List<String> issueIds,
                                  final Title title,
                                  final Map<String, Object> issueFields,
                                  final KioskKitIssuesListener kioskKitIssuesListener) {

        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getIssuesFromIds(issueIds, issueFields, new IssuesByBundleIdsListener() {
                    @Override
                    public void onIssuesByBundleIdsFinished(List<IssueInfo> result, ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            IssueInfosToIssuesTransformer transformer = new IssueInfosToIssuesTransformer(null, result);
                            transformer.transform();

                            // Ajout des skus à chaque Issue
                            List<String> skusList = transformer.getSkusToUpdate();
                            // SKUs are attached before the title is set. Both steps work on the
                            // same transformer list that is later given to the listener.
                            List skuList = requestSkusInternal(skusList);
                            updateSkusForIssues(skuList, transformer.getIssuesToSave());

                            // Ajout de la title a chaque issue
                            List<Issue> issuesToSave = transformer.getIssuesToSave();
                            for (Issue issue : issuesToSave) {
                                issue.setTitle(title);
                            }

                            // The database update works from the raw IssueInfo list, not the Issue
                            // objects sent to the listener. The false flag marks this as a partial
                            // list, not the title's full set.
                            updateIssuesInDatabase(title, result, false);

                            if (kioskKitIssuesListener != null) {
                                // On this branch error is a success value and is passed through as
                                // is.
                                kioskKitIssuesListener.onIssuesUpdated(title, issuesToSave, error);
                            }

                        } else if (kioskKitIssuesListener != null) {
                            kioskKitIssuesListener.onIssuesUpdated(title, null, error);
                        }
                    }
                });
            }
        });
    }

    @Deprecated
    public void requestIssuesForTitleWithId(String titleBundleId, KioskKitIssuesListener kioskKitIssuesListener) {
        // This deprecated form always notifies the global issue-list listeners.
        requestIssuesForTitleWithId(titleBundleId, kioskKitIssuesListener, true);
    }

    public void requestIssuesForTitleWithId(String titleBundleId, final KioskKitIssuesListener kioskKitIssuesListener, boolean callGlobalListener) {
        // Epoch date 0 with limit 0 and offset 0 asks for every issue from the start. By the rule
        // in the paginated overload, that saves the result as the title's full list.
        requestIssuesForTitleWithId(titleBundleId, new Date(0L), null, new KioskKitIssuesPaginatedListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> issues, int count, ConnectionError error) {
                if (kioskKitIssuesListener != null) {
                    kioskKitIssuesListener.onIssuesUpdated(title, issues, error);
                }
            }
        }, callGlobalListener, 0, 0);
    }

    /**
     * Send a server request to get the issues of the title with id titleBundleId.
     *
     * @param titleBundleId      The id of the title.
     * @param date               The date given to the request.
     * @param issueFields        The fields you want to get for each issue.
     * @param listener           The callback where you will be notify of the issues updated.
     * @param callGlobalListener Whether the global issue list listeners are notified.
     * @param limit              The maximum count of issues.
     * @param offset             The index of the first issue.
     */
    public void requestIssuesForTitleWithId(final String titleBundleId, final Date date, final Map<String, Object> issueFields,
                                            final KioskKitIssuesPaginatedListener listener, final boolean callGlobalListener,
                                            final int limit, final int offset) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getIssuesForTitle(titleBundleId, date, issueFields, limit, offset, new IssuesPaginatedListener() {
                    @Override
                    public void onIssuesFinished(List<IssueInfo> issueInfos, int totalCount, ConnectionError error) {
                        // The title comes from the locally known titles, not from the response. If
                        // the title is unknown, a successful response still takes the failure
                        // branch: nothing is saved, and the listener gets null issues, a count of
                        // 0 and a null error.
                        Title title = titleListToHashmap(getTitles()).get(titleBundleId);
                        if (ConnectionError.isSuccess(error) && title != null) {
                            // The list is complete only when it is requested without limit from the first issue
                            List<Issue> issues = updateIssuesInDatabase(title, issueInfos, limit <= 0 && offset == 0);
                            // Here global listeners are notified before the caller's listener. The
                            // latest-issue request below uses the opposite order.
                            if (callGlobalListener) {
                                performIssueListUpdated();
                            }
                            if (listener != null) {
                                listener.onIssuesUpdated(title, issues, totalCount, error);
                            }
                        } else if (listener != null) {
                            listener.onIssuesUpdated(title, null, 0, error);
                        }
                    }
                });
            }
        });
    }

    public void requestIssuesWithSearchTerm(final String searchTerm, final Map<String, Object> issueFields, final KioskKitIssuesSearchListener kioskKitIssuesSearchListener) {
        // A null or empty search term sends no request, and the listener is never called.
        if (!TextUtils.isEmpty(searchTerm)) {
            executeDPConnectionTask(new Runnable() {
                @Override
                public void run() {
                    _connectionHelper.getIssuesWithSearchTerm(searchTerm, issueFields, new IssuesSearchListener() {
                        @Override
                        public void onIssuesSearchFinished(List<IssueInfo> result, ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                IssueInfosToIssuesTransformer transformer = new IssueInfosToIssuesTransformer(null, result);
                                transformer.transform();
                                List<Issue> issuesFound = transformer.getIssuesToSave();

                                List skuList = requestSkusInternal(transformer.getSkusToUpdate());
                                updateSkusForIssues(skuList, issuesFound);

                                if (kioskKitIssuesSearchListener != null) {
                                    kioskKitIssuesSearchListener.onIssuesFound(searchTerm, issuesFound, error);
                                }
                            } else if (kioskKitIssuesSearchListener != null) {
                                kioskKitIssuesSearchListener.onIssuesFound(searchTerm, null, error);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * You can use bulk request to request several titles issues at once.<br />
     * This includes pagination support.
     *
     * @param titlesQueriesList The list of TitleQuery.
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> titlesQueriesList) {
        // No per-call listener is used, so results reach only the registered simple-query
        // listeners.
        requestIssuesWithSimpleQuery(titlesQueriesList, null);
    }

    /**
     * You can use bulk request to request several titles issues at once.<br />
     * This includes pagination support.
     *
     * @param titlesQueriesList       The list of TitleQuery.
     * @param kioskKitIssuesListener  The callback where you will be notify of the issues updated.
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> titlesQueriesList, @Nullable final OnKioskKitIssuesMapRetrievedListener kioskKitIssuesListener) {
        // Null issue fields are forwarded, so no field selection is sent.
        requestIssuesWithSimpleQuery(titlesQueriesList, null, kioskKitIssuesListener);
    }

    /**
     * Send a request to get issues with the list of query batch.
     *
     * @param titlesQueriesList The list of TitleQuery.
     * @param issueFields            The fields you want to get for each issue.
     * @param kioskKitIssuesListener The callback where you will be notify of the issues updated.
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> titlesQueriesList, final Map<String, Object> issueFields, @Nullable final OnKioskKitIssuesMapRetrievedListener kioskKitIssuesListener) {

        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getIssuesWithSimpleQuery(titlesQueriesList, issueFields, new AllIssuesWithSimpleQueryListener() {
                    @Override
                    public void onAllIssuesWithSimpleQueryFinished(final Map<String, List<IssueInfo>> titleIssuesInfoMap, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {

                            // All titles are written to the database in doInBackground. Listeners
                            // are notified once, in onPostExecute, with the map for every title in
                            // the response.
                            new BaseAsyncTask<Void, Void, Void>() {
                                private HashMap<String, List<Issue>> _result = new HashMap<>();

                                @Override
                                protected Void doInBackground(Void... params) {

                                    HashMap<String, Title> titleMap = titleListToHashmap(getTitles());

                                    for (String key : titleIssuesInfoMap.keySet()) {
                                        // The title may be null when the server returns an id not
                                        // in the local title list. It is still passed to
                                        // updateIssuesInDatabase, and the key still appears in the
                                        // result.
                                        Title title = titleMap.get(key);
                                        List<IssueInfo> issueInfoList = titleIssuesInfoMap.get(key);

                                        // A title's list is treated as complete only if some query
                                        // for that title has no issue filter, no limit and start
                                        // index 0. The loop checks every query, so with duplicate
                                        // queries for one title, a single qualifying query is
                                        // enough.
                                        boolean hasFullList = false;
                                        for (TitleQuery titleQuery : titlesQueriesList) {

                                            // Get the right title query
                                            if (titleQuery.getTitleId().contentEquals(key)
                                                    && titleQuery.getIssueFilter() == TitleQuery.TitleQueryIssueFilter.TitleQueryIssueFilterNone
                                                    && titleQuery.getLimit() <= 0 && titleQuery.getStartIndex() == 0) {

                                                // We consider we have the full list only if we have no limit, no filter and we start at 0.
                                                hasFullList = true;
                                            }
                                        }

                                        List<Issue> issueList = updateIssuesInDatabase(title, issueInfoList, hasFullList);
                                        _result.put(key, issueList);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    // Notify all listener
                                    for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                        listener.onIssuesWithSimpleQueryRetrieved(_result, error);
                                    }

                                    // Notify single listener
                                    if (kioskKitIssuesListener != null) {
                                        // The per-call listener always receives a null result
                                        // bundle from this request.
                                        kioskKitIssuesListener.onIssuesRetrieved(_result, null, error);
                                    }
                                }
                            }.submit();


                        } else {
                            // Notify all listener
                            for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                listener.onIssuesWithSimpleQueryRetrieved(null, error);
                            }

                            // Notify single listener
                            if (kioskKitIssuesListener != null) {
                                kioskKitIssuesListener.onIssuesRetrieved(null, null, error);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Request items for the category.
     *
     * @param query                        Query parmas
     * @param kioskKitCategoriesListener: The callback where you will be notify of the issues updated.
     */
    public void requestItemsForCategory(final CategoryQuery query, final KioskKitCategoriesListener kioskKitCategoriesListener) {

        String categoryId = query.getCategoryId();
        int limit = query.getLimit();
        query.getOffset();
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {

                _connectionHelper.getItemsFromCategory(query, new ItemsByCategoryListener() {
                    @Override
                    public void onIssuesByCategoryFinished(List<CategoryInfo> result, List<IssueInfo> issues, ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            CategoryInfosToCategoriesTransformer categoryTransformer = new CategoryInfosToCategoriesTransformer(result);
                            categoryTransformer.transform();

                            IssueInfosToIssuesTransformer issueTransformer = new IssueInfosToIssuesTransformer(null, issues);
                            issueTransformer.transform();

                            List<ProductBundleCategory> categories = categoryTransformer.getCategoriesToSave();
                            // Null categories are replaced with an empty list, so on success the
                            // listener always receives non-null categories and items.
                            if (categories == null) {
                                categories = new ArrayList<>();
                            }

                            List<ProductBundle> items = new ArrayList<>();
                            // Issues are returned as items only when the response holds no
                            // sub-categories. When categories are present, items stays empty even
                            // though the issues are still given SKUs and saved below.
                            if (categories.isEmpty()) {
                                // Retrieve issues
                                List<Issue> issuesToSave = issueTransformer.getIssuesToSave();
                                if (issuesToSave != null) {
                                    items.addAll(issuesToSave);
                                }
                            }

                            // ajout des skus à chaque Issue
                            List<String> skusList = issueTransformer.getSkusToUpdate();
                            List skuList = requestSkusInternal(skusList);
                            updateSkusForIssues(skuList, issueTransformer.getIssuesToSave());

                            // All returned issues are saved, including those left out of items
                            // because categories were present.
                            saveIssuesAndSources(issues, false, issueTransformer.getIssuesToSave(), issueTransformer.getSourcesToSave());

                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onCategoriesUpdated(categories, items, error);
                            }
                        } else if (kioskKitCategoriesListener != null) {
                            kioskKitCategoriesListener.onCategoriesUpdated(null, null, error);
                        }
                    }
                });
            }
        });
    }

    public void requestItemsForCategory(final String categoryId, final int offset, final int limit, final boolean fetchCategories, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        requestItemsForCategory(categoryId, null, offset, limit, fetchCategories, ConnectionGlobals.CategoryItemsType.ALL, kioskKitCategoriesListener);
    }

    public void requestItemsForCategory(final String categoryId, final Map<String, Object> issueFields,
                                        final int offset, final int limit,
                                        final boolean fetchCategories, final ConnectionGlobals.CategoryItemsType itemsType, final KioskKitCategoriesListener kioskKitCategoriesListener) {

        // Issue availability always comes from the controller's _issueAvailability, not from the
        // caller.
        CategoryQuery categoryQuery = new CategoryQuery.Builder(categoryId, itemsType)
                .setOffset(offset)
                .setLimit(limit)
                .setIssueFieldsMap(issueFields)
                .setIssueAvailability(_issueAvailability)
                .setFetchCategories(fetchCategories)
                .build();
        requestItemsForCategory(categoryQuery, kioskKitCategoriesListener);
    }

    /**
     * Issues info that hava been update
     *
     * @param titleIDs   The titles that are requested
     * @param limit      The limit per title
     * @param offset     The offset per title
     * @param beforeDate The date limit (equivalent of smaller than in SQL)
     *                   {@link com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener}
     */
    public void requestLatestIssueForTitleIDs(final List<String> titleIDs,
                                              final int limit,
                                              final int offset,
                                              @Nullable final Date beforeDate,
                                              final boolean groupByTitle,
                                              final int numberOfIssuesByTitle,
                                              final KioskKitTitleIssuesPaginatedListener kioskKitTitleIssuesListener, final boolean callGlobalListener) {

        // This holder carries the titles and issues from doInBackground to onPostExecute.
        class TitleIssueItem {
            List<Title> titleListToSave;
            List<Issue> issueListToSave;

            public TitleIssueItem(List<Title> titleListToSave, List<Issue> issueListToSave) {
                this.titleListToSave = titleListToSave;
                this.issueListToSave = issueListToSave;
            }
        }

        final AllTitlesIssuesPaginatedListener allTitlesIssuesPaginatedListener = new AllTitlesIssuesPaginatedListener() {
            @Override
            public void onAllIssuesFinished(final List<String> titleIdsBatched, final List<IssueInfo> listOfAllIssuesInfo, final boolean moreToLoad, final ConnectionError error) {

                // Each batch callback starts its own background task, so several batches may save
                // and notify independently.
                new BaseAsyncTask<Void, Void, TitleIssueItem>() {

                    @Override
                    protected TitleIssueItem doInBackground(Void... voids) {

                        List<Title> titlesToSave = getTitlesWithIDs(titleIdsBatched);
                        List<String> skuToSave = new ArrayList<>();
                        List<Issue> issuesToSave = new ArrayList<>();

                        List sourcesToSave = new ArrayList<>();
                        try {
                            IssueInfosToIssuesTransformer transformer = new IssueInfosToIssuesTransformer(null, listOfAllIssuesInfo);
                            transformer.transform();

                            // Save
                            issuesToSave.addAll(transformer.getIssuesToSave());

                            // Each issue is linked to the batch title whose id equals its title
                            // bundle id. Issues with a null title bundle id, or whose title is not
                            // in the batch, keep no title. The cost is titles times issues.
                            for (Title title : titlesToSave) {
                                for (Issue issue : issuesToSave) {
                                    if (issue.getTitleBundleId() != null && issue.getTitleBundleId().equals(title.getId())) {
                                        issue.setTitle(title);
                                    }
                                }
                            }

                            sourcesToSave.addAll(transformer.getSourcesToSave());

                            skuToSave.addAll(transformer.getSkusToUpdate());
                            List skuList = requestSkusInternal(skuToSave);
                            updateSkusForIssues(skuList, issuesToSave);
                            saveIssuesAndSources(listOfAllIssuesInfo, true, issuesToSave, sourcesToSave);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        return new TitleIssueItem(titlesToSave, issuesToSave);
                    }

                    @Override
                    protected void onPostExecute(TitleIssueItem items) {
                        super.onPostExecute(items);

                        if (callGlobalListener) {
                            performIssueListUpdated();
                        }

                        if (kioskKitTitleIssuesListener != null) {
                            // moreToLoad and error come unchanged from the server callback, even
                            // when the background step failed.
                            kioskKitTitleIssuesListener.onTitlesLatestIssuesGot(items.titleListToSave, items.issueListToSave, moreToLoad, error);
                        }
                    }
                }.submit();
            }
        };

        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                // With null titleIDs no request is sent, and neither the listener nor the global
                // listeners are ever called.
                if (titleIDs != null) {

                    _connectionHelper.getLatestIssuesForTitles(titleIDs, limit, offset,
                            beforeDate, groupByTitle, numberOfIssuesByTitle, allTitlesIssuesPaginatedListener);
                }
            }
        });
    }

    /**
     * Issues info that hava been update
     *
     * @param beforeDate The date up to which the latest issues are requested.
     */
    public void requestLatestIssueForTitleWithId(final String titleBundleId, Date beforeDate,
                                                 final KioskKitIssuesListener listener, final boolean callGlobalListener) {
        // The server receives the date from getNextDay, not the caller's beforeDate.
        final Date priorBeforeDate = getNextDay(beforeDate);
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getLatestIssueForTitle(titleBundleId, priorBeforeDate, new PaginatedLatestIssueListener() {
                    @Override
                    public void onLatestIssueRetrieved(Title title, List<IssueInfo> listOfIssueInfo, boolean isSubscribed, ConnectionError error) {
                        // On failure the listener gets a null title as well as null issues.
                        if (!ConnectionError.isSuccess(error)) {
                            if (listener != null) {
                                listener.onIssuesUpdated(null, null, error);
                            }
                            return;
                        }

                        // The false flag means the latest issues never replace the title's full
                        // stored list.
                        List<Issue> convertedIssues = updateIssuesInDatabase(title, listOfIssueInfo, false);

                        // The caller's listener runs before the global issue-list notification.
                        if (listener != null) {
                            listener.onIssuesUpdated(title, convertedIssues, null);
                        }
                        if (callGlobalListener) {
                            performIssueListUpdated();
                        }
                    }
                });
            }
        });
    }

    public void requestProductsFromSku(List<String> skuList, ProductType productType, ProductsBySku productsBySku) {
        List<ProductType> productTypes = new ArrayList<>();
        // A null product type becomes an empty type list rather than a list holding null.
        if (productType != null) {
            productTypes.add(productType);
        }
        requestProductsFromSku(skuList, productTypes, productsBySku);
    }

    public void requestProductsFromSku(List<String> skuList, List<ProductType> productTypes, ProductsBySku productsBySku) {
        // -1 is passed for both pagination values of the full overload.
        requestProductsFromSku(skuList, productTypes, -1, -1, productsBySku);
    }

    /**
     * Request all issues for connected user.
     *
     * @deprecated Use requestPurchasedIssues() with an OnKioskKitIssuesListRetrievedListener instead.
     */
    @Deprecated
    public void requestPurchasedIssues() {
        // The cast is needed because a bare null would match both the Map and the listener
        // single-argument overloads.
        requestPurchasedIssues((Map<String, Object>) null);
    }

    /**
     * Request all issues for connected user.
     *
     * @param kioskKitIssuesListener The callback where you will be notify of the issue updated.
     * @deprecated Use requestPurchasedIssues() with an OnKioskKitIssuesListRetrievedListener instead.
     */
    @Deprecated
    public void requestPurchasedIssues(final KioskKitIssuesListener kioskKitIssuesListener) {
        this.requestPurchasedIssues(null, kioskKitIssuesListener);
    }

    /**
     * Request all issues for connected user.
     *
     * @param kioskKitIssuesListener The callback where you will be notify of the issue updated.
     */
    public void requestPurchasedIssues(final OnKioskKitIssuesListRetrievedListener kioskKitIssuesListener) {
        this.requestPurchasedIssues(null, kioskKitIssuesListener);
    }

    /**
     * Request all issues for connected user.
     *
     * @param issueFields The fields you want to get for each issue.
     * @deprecated Use requestPurchasedIssues() with an OnKioskKitIssuesListRetrievedListener instead.
     */
    @Deprecated
    public void requestPurchasedIssues(Map<String, Object> issueFields) {
        // The no-op listener still drives the full request, so purchased issues are fetched and
        // saved even though nobody reads the result.
        requestPurchasedIssues(issueFields, new KioskKitIssuesListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                // Nothing to do there
            }
        });
    }

    /**
     * Request all issues for connected user.
     *
     * @param issueFields            The fields you want to get for each issue.
     * @param kioskKitIssuesListener The callback where you will be notify of the issue updated.
     * @deprecated Use requestPurchasedIssuesFiltered() with an OnKioskKitIssuesListRetrievedListener instead.
     */
    @Deprecated
    public void requestPurchasedIssues(Map<String, Object> issueFields, final KioskKitIssuesListener kioskKitIssuesListener) {
        // This requests from index 0 with limit -1. By the rule used in this class, a non-positive
        // limit means no limit. The title passed to the old-style listener is always null.
        requestPurchasedIssues(-1, 0, new OnKioskKitIssuesListRetrievedListener() {
            @Override
            public void onIssuesRetrieved(List<Issue> listOfFoundIssues, HashMap<String, Object> resultBundle, ConnectionError error) {
                if (kioskKitIssuesListener != null) {
                    kioskKitIssuesListener.onIssuesUpdated(null, listOfFoundIssues, error);
                }
            }
        });
    }

    /**
     * Request all issues for connected user.
     *
     * @param issueFields The fields you want to get for each issue.
     */
    public void requestPurchasedIssues(Map<String, Object> issueFields, final OnKioskKitIssuesListRetrievedListener kioskKitIssuesListener) {
        requestPurchasedIssues(-1, 0, kioskKitIssuesListener);
    }

    /**
     * Request all issues for connected user.
     *
     * @param limit,startIndex       The fields you use to paginate the query
     * @param kioskKitIssuesListener The callback where you will be notify of the issue updated.
     */
    public void requestPurchasedIssues(int limit, int startIndex, OnKioskKitIssuesListRetrievedListener kioskKitIssuesListener) {
        requestPurchasedIssues(limit, startIndex, null, kioskKitIssuesListener);
    }

    /**
     * Request all issues for connected user.
     *
     * @param limit,startIndex       The fields you use to paginate the query
     * @param issueFields            The fields you want to get for each issue.
     * @param kioskKitIssuesListener The callback where you will be notify of the issue updated.
     */
    public void requestPurchasedIssues(int limit, int startIndex, Map<String, Object> issueFields, OnKioskKitIssuesListRetrievedListener kioskKitIssuesListener) {
        // Pagination is forwarded with no filter or order, and isIssueFromServer set to true.
        requestPurchasedIssuesFiltered(limit, startIndex, issueFields, null, null, true, kioskKitIssuesListener);
    }

    public void requestPurchasedIssuesFiltered(final int limit,
                                               final int startIndex,
                                               final Map<String, Object> issueFields,
                                               final @Nullable PurchasedIssueFilter filter,
                                               final @Nullable PurchasedIssueOrder order,
                                               final boolean isIssueFromServer,
                                               final OnKioskKitIssuesListRetrievedListener kioskKitIssuesListener) {

        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {

                _connectionHelper.getPurchasedIssues(limit, startIndex, isIssueFromServer, issueFields, filter, order, new PurchasedIssuesListener() {
                    @Override
                    public void onIssuesFinished(List<IssueInfo> listOfAllIssuesInfo, boolean moreToLoad, HashMap<String, Object> resultBundle, ConnectionError error) {


                        if (!ConnectionError.isSuccess(error)) {
                            if (kioskKitIssuesListener != null) {
                                // The result bundle is forwarded even on failure, so callers can
                                // inspect it alongside the error.
                                kioskKitIssuesListener.onIssuesRetrieved(null, resultBundle, error);
                            }
                            return;
                        }

                        IssueInfosToIssuesTransformer transformer = new IssueInfosToIssuesTransformer(null, listOfAllIssuesInfo);
                        transformer.transform();

                        // Save
                        List<Issue> issuesToSave = new ArrayList<>();
                        issuesToSave.addAll(transformer.getIssuesToSave());

                        List sourcesToSave = new ArrayList<>();
                        sourcesToSave.addAll(transformer.getSourcesToSave());

                        // Here issues are saved before SKUs are attached, and SKUs are attached
                        // only when the result bundle allows it. The other requests in this class
                        // attach SKUs first and then save.
                        saveIssuesAndSources(listOfAllIssuesInfo, true, issuesToSave, sourcesToSave);

                        // A missing bundle or missing key leaves the flag false. A present value
                        // is cast to Boolean, so any other type throws ClassCastException inside
                        // the callback.
                        Boolean contextualSkuAllowed = false;
                        Object contextualSkuAllowedObject = resultBundle != null ? resultBundle.get(ConnectionGlobals.RESULTBUNDLE_KEY_CONTEXTUALSKUALLOWED) : null;
                        if (contextualSkuAllowedObject != null) {
                            contextualSkuAllowed = (Boolean) contextualSkuAllowedObject;
                        }
                        if (contextualSkuAllowed) {
                            //ajout des skus à chaque Issue
                            List<String> skusList = transformer.getSkusToUpdate();
                            List skuList = requestSkusInternal(skusList);
                            updateSkusForIssues(skuList, issuesToSave);
                        }

                        if (kioskKitIssuesListener != null) {
                            // On success the listener always receives a null error together with
                            // the result bundle.
                            kioskKitIssuesListener.onIssuesRetrieved(issuesToSave, resultBundle, null);
                        }
                    }
                });
            }
        });

    }

    /**
     * Registers to push notifications with the Firebase token and subscribes this token on the server.
     *
     * @param kioskKitPushNotificationSubscriptionListener The listener to call on local/global error. Can be null.
     */
    public void requestPushSubscribe(@Nullable final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        // Null title ids are forwarded, so the subscription is sent without a title list.
        requestPushSubscribe(null, kioskKitPushNotificationSubscriptionListener);
    }

    /**
     * Registers to push notifications with the Firebase token and subscribes this token on the server.
     *
     * @param titlesIds                                    A list of title id to subcribe to push notifications. Can be null.
     * @param kioskKitPushNotificationSubscriptionListener The listener to call on locale/global error. Can be null.
     */
    public void requestPushSubscribe(final List<String> titlesIds, @Nullable final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        // The flag is raised before token registration starts. Every outcome of the token callback
        // ends in performPushNotificationRequestProgressingCompleted, on both the success and the
        // failure path.
        _isPushNotificationSubscribing.set(true);
        FirebaseUtils.registerToPush(_context, new FirebaseUtils.FirebaseListener() {
            @Override
            public void onTokenReceived(final String token, FirebaseApp firebaseApp) {

                if (!TextUtils.isEmpty(token)) {
                    if (LOG_ENABLE) {
                        Log.d("KioskKitController", "Push register completed with register id : " + token);
                    }

                    // Write the token to push_token.txt
                    if (isTester()) {
                        // The token file is written only for testers, in the app's external cache
                        // directory. Each token is written on a new line.
                        String testFilePath = _context.getExternalCacheDir() + File.separator + "push_token.txt";
                        FileUtils.createSimpleLogFile(_context, testFilePath, "\nToken : " + token);
                    }

                    executeDPConnectionTask(new Runnable() {
                        @Override
                        public void run() {
                            _connectionHelper.subscribeToNotifications(token, titlesIds, new OnNotificationSubscribedListener() {
                                @Override
                                public void onNotificationSubscribed(ConnectionError connectionError) {

                                    if (ConnectionError.isSuccess(connectionError)) {
                                        // The token is stored locally only after the server
                                        // confirms the subscription. A failed subscription leaves
                                        // the previously saved token untouched.
                                        savePushRegistrationId(token);

                                        if (kioskKitPushNotificationSubscriptionListener != null) {
                                            kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
                                        }
                                    } else {
                                        if (kioskKitPushNotificationSubscriptionListener != null) {
                                            kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(connectionError);
                                        }
                                    }
                                    // This runs after the caller's listener, whether the
                                    // subscription succeeded or failed.
                                    performPushNotificationRequestProgressingCompleted();
                                }
                            });
                        }
                    });

                } else {
                    if (LOG_ENABLE) {
                        Log.e("KioskKitController", "Push register failed : 1");
                    }

                    // Clear the register
                    if (isTester()) {
                        // An empty token deletes the tester token file, so it never shows a token
                        // from an earlier registration.
                        File testFile = new File(_context.getExternalCacheDir() + File.separator + "push_token.txt");
                        testFile.delete();
                    }


                    if (kioskKitPushNotificationSubscriptionListener != null) {
                        // Code 1 matches the "failed : 1" log line above. It marks an empty token
                        // from the registration.
                        ConnectionError error = getPushError(1);
                        kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                    }

                    performPushNotificationRequestProgressingCompleted();
                }
            }
        });
    }

    /**
     * Update Notification Channels
     *
     * @param channels                                     The channels of the push notifications.
     * @param kioskKitPushNotificationSubscriptionListener Callback to receive success or failure
     */
    public void requestPushChannelUpdate(final List<String> channels, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.updateNotificationsChannels(channels, new OnNotificationSubscribedListener() {
                    @Override
                    public void onNotificationSubscribed(ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            if (kioskKitPushNotificationSubscriptionListener != null) {
                                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
                            }
                        } else {
                            if (kioskKitPushNotificationSubscriptionListener != null) {
                                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Update the location with no location, which removes it
     *
     * @param kioskKitPushNotificationsUpdateListener KioskKitPushNotificationsUpdateListener callback to receive success or failure
     */
    public void requestPushLocationCancel(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                // Sending a null location removes the location stored for notifications.
                _connectionHelper.updateNotificationsLocation(null, new OnNotificationUpdateListener() {
                    @Override
                    public void onNotificationUpdate(ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            if (kioskKitPushNotificationsUpdateListener != null) {
                                kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
                            }
                        } else {
                            if (kioskKitPushNotificationsUpdateListener != null) {
                                kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Update the location
     *
     * @param kioskKitPushNotificationsUpdateListener KioskKitPushNotificationsUpdateListener callback to receive success or failure
     */
    public void requestPushLocationUpdate(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener) {
        // The server is called only after a location is obtained. If location lookup fails, the
        // failure is reported straight to the listener with LocationUnavailable and no request is
        // queued.
        LocationUtils.getCurrentLocationWithNetwork(_context, new LocationUtils.GetCurrentLocationListener() {
            @Override
            public void onGetCurrentLocation(final Location location) {

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        _connectionHelper.updateNotificationsLocation(location, new OnNotificationUpdateListener() {
                            @Override
                            public void onNotificationUpdate(ConnectionError error) {
                                if (ConnectionError.isSuccess(error)) {
                                    if (kioskKitPushNotificationsUpdateListener != null) {
                                        kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
                                    }
                                } else {
                                    if (kioskKitPushNotificationsUpdateListener != null) {
                                        kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                                    }
                                }
                            }
                        });
                    }
                };
                executeDPConnectionTask(r);
            }

            @Override
            public void onGetCurrentLocationFailed() {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.LocationUnavailable);
                if (kioskKitPushNotificationsUpdateListener != null) {
                    kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                }
            }
        });
    }

}
