/*
 * Serves title and issue lookups by wrapping each request in a Scheduler job that can read the
 * local database or call the remote service, both through KioskKitController. Each retrieve
 * operation builds a task id from an operation name and its arguments, creates an anonymous Job
 * whose runDB and runWS both end in cacheAndNotify, and passes that job, the flags and the
 * caller's Callback to the matching scheduler's schedule call. The job's notifyCB hands result,
 * flags and error to that Callback unchanged. Each operation has its own Scheduler field, except
 * that the two retrieveTitlesInCategory overloads share one and the two plain title listings share
 * another. Favorites are read and written directly through the controller, outside any scheduler.
 */
package com.ralvavan.dp.kioskkit.service.title;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.request.manager.SearchRequestManager;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;
import com.ralvavan.dp.kioskkit.listener.title.CallbackTitlesPaginated;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no fetched data in its own fields; whatever is cached lives inside the Scheduler fields,
 * and the controller does the actual database and network work.
 */
public class TitleServiceImpl implements TitleServiceInterface {
    private static final String TAG = "TitleServiceImpl";

    /**
     * Each scheduler is typed by the Callback it notifies and the result it carries; this one
     * carries a single Title rather than a list. Each method creates its Job as an inner instance
     * of the same scheduler it later calls schedule on, so a job and its scheduler stay paired.
     */
    Scheduler<Callback<Title>, Title> _retrieveTitleByBundleIdscheduler = new Scheduler<>();
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesByBundleIDsScheduler = new Scheduler<>();
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesForBundleIDScheduler = new Scheduler<>();
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesByIDScheduler = new Scheduler<>();
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveIssuesAndSourcesForTitleIDScheduler = new Scheduler<>();
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveLatestIssuesForTitleIDScheduler = new Scheduler<>();
    /**
     * Shared by both retrieveTitlesInCategory overloads; their task ids differ because only the
     * paged overload adds limit and offset.
     */
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesInCategoryScheduler = new Scheduler<>();
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesBySearchTermScheduler = new Scheduler<>();
    /**
     * Shared by retrieveTitles and retrieveTitlesWithPurchases, which both go through
     * retrieveTitlesInternal.
     */
    Scheduler<Callback<List<Title>>, List<Title>> _retrieveTitlesScheduler = new Scheduler<>();

    /**
     * Source of every database read, remote request and favorite change made by this class.
     */
    private KioskKitController _kkController;
    private SearchRequestManager _searchRequestManager;

    private Context _context;

    /**
     * Fills every field before any retrieve call can run: it keeps the context, fetches the
     * controller for that context and builds a SearchRequestManager on the ConnectionManager of
     * the same context.
     */
    public TitleServiceImpl(Context context) {
        _context = context;
        _kkController = KioskKitController.getInstance(context);
        _searchRequestManager = new SearchRequestManager(ConnectionManager.getInstance(_context));
    }

    /**
     * Joins the arguments with a single space into the key passed to both the Job and schedule, so
     * equal operation names and arguments give equal keys. For example,
     * ("retrieveTitlesInCategory", "c1", 20, 40) becomes "retrieveTitlesInCategory c1 20 40". The
     * flags are never part of the key.
     */
    private String getTaskId(Object... ids) {
        return StringUtils.join(ids, " ");
    }

    /**
     * Runs the query-cache clear first and the request-cache clear second, over the schedulers
     * listed in the two methods below.
     */
    @Override
    public void invalidateCaches() {
        invalidateQueriesCache();
        invalidateRequestCache();
    }

    /**
     * Touches only the query caches; request caches are left to invalidateRequestCache, and
     * invalidateCaches runs both.
     */
    @Override
    public void invalidateQueriesCache() {
        _retrieveTitlesByBundleIDsScheduler.clearQueriesCache();
        _retrieveTitlesForBundleIDScheduler.clearQueriesCache();
        _retrieveTitlesByIDScheduler.clearQueriesCache();
        _retrieveIssuesAndSourcesForTitleIDScheduler.clearQueriesCache();
        _retrieveLatestIssuesForTitleIDScheduler.clearQueriesCache();
        _retrieveTitlesInCategoryScheduler.clearQueriesCache();
        _retrieveTitlesBySearchTermScheduler.clearQueriesCache();
        _retrieveTitlesScheduler.clearQueriesCache();
    }

    /**
     * Clears request caches on the same schedulers that invalidateQueriesCache clears, in the same
     * order.
     */
    @Override
    public void invalidateRequestCache() {
        _retrieveTitlesByBundleIDsScheduler.clearRequestsCache();
        _retrieveTitlesForBundleIDScheduler.clearRequestsCache();
        _retrieveTitlesByIDScheduler.clearRequestsCache();
        _retrieveIssuesAndSourcesForTitleIDScheduler.clearRequestsCache();
        _retrieveLatestIssuesForTitleIDScheduler.clearRequestsCache();
        _retrieveTitlesInCategoryScheduler.clearRequestsCache();
        _retrieveTitlesBySearchTermScheduler.clearRequestsCache();
        _retrieveTitlesScheduler.clearRequestsCache();
    }

    /**
     * Answers synchronously from the database through the controller; no scheduler, task id or
     * callback is involved.
     */
    @Override
    public boolean isFavorite(@NonNull String titleId) {
        return _kkController.checkFavoriteTitleFromDatabase(titleId);
    }

    @Override
    public void retrieveIssueAndSourcesForTitleID(final @NonNull String titleID, final int flags, final @NonNull Callback<List<Issue>> callback) {
        // The id depends on titleID alone, so two calls for the same title with different flags
        // share one id.
        final String taskId = getTaskId("retrieveIssuesAndSourcesForTitleID", titleID);

        Scheduler<Callback<List<Issue>>, List<Issue>>.Job job = _retrieveIssuesAndSourcesForTitleIDScheduler.new Job(
                taskId,
                flags
        ) {
            @Override
            public void notifyCB(Callback<List<Issue>> callback, List<Issue> result, int flags, @NonNull ConnectionError error) {
                callback.callback(result, flags, error);
            }

            @Override
            public void runDB(final int flagsToNotify) {
                // Asks the database with the arguments 1 and 0 and reports NO_ERROR, because a
                // local read carries no connection error.
                cacheAndNotify(_kkController.getIssueForTitleWithIdAndlimit(titleID, 1, 0), flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The answer arrives later through the listener; flagsToNotify is final so the
                // anonymous listener can capture it.
                _kkController.requestIssueAndSourceForTitle(
                        titleID,
                        new KioskKitIssueAndSourceListener() {
                            @Override
                            public void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError error) {
                                // Wraps the single issue in a list so the result fits the
                                // List<Issue> callback type. The list holds exactly one element
                                // even when issue is null, since ArrayList accepts null, and
                                // sourceInfo is not passed on.
                                List<Issue> issues = new ArrayList<>();
                                issues.add(issue);

                                cacheAndNotify(issues, flagsToNotify, error);
                            }
                        }
                );
            }
        };

        // This class never calls runDB or runWS itself; it only hands the prepared job and the
        // callback to schedule.
        _retrieveIssuesAndSourcesForTitleIDScheduler.schedule(
                taskId,
                flags,
                job,
                callback
        );
    }

    @Override
    public void retrieveLatestIssuesForTitleID(final @NonNull String titleID, final @Nullable Date fromDate, final int flags, final @NonNull Callback<List<Issue>> callback) {
        // fromDate is part of the id, so requests for the same title from different start dates
        // get separate ids.
        final String taskId = getTaskId("retrieveLatestIssuesForTitleID", titleID, fromDate);

        Scheduler<Callback<List<Issue>>, List<Issue>>.Job job = _retrieveLatestIssuesForTitleIDScheduler.new Job(
                taskId,
                flags
        ) {
            @Override
            public void notifyCB(Callback<List<Issue>> callback, List<Issue> result, int flags, @NonNull ConnectionError error) {
                callback.callback(result, flags, error);
            }

            @Override
            public void runDB(final int flagsToNotify) {
                // fromDate is @Nullable and is passed to the database read as received, with
                // NO_ERROR reported for the local result.
                cacheAndNotify(_kkController.getLatestIssueForTitleWithIdFromDatabase(titleID, fromDate), flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The title given to onIssuesUpdated is ignored; only the issue list and the
                // connection error reach the callback. The trailing false is passed to the
                // controller as it stands.
                _kkController.requestLatestIssueForTitleWithId(
                        titleID,
                        fromDate,
                        new KioskKitIssuesListener() {
                            @Override
                            public void onIssuesUpdated(Title title, List<Issue> list, ConnectionError connectionError) {
                                cacheAndNotify(list, flagsToNotify, connectionError);
                            }
                        }
                        , false
                );
            }
        };

        _retrieveLatestIssuesForTitleIDScheduler.schedule(
                taskId,
                flags,
                job,
                callback
        );
    }

    @Override
    public void retrieveTitleByBundleID(final @NonNull String bundleID, final int flags, final @NonNull Callback<Title> callback) {
        // Keyed by bundleID only, on the scheduler that carries a single Title.
        final String taskId = getTaskId("retrieveTitleByBundleID", bundleID);

        Scheduler<Callback<Title>, Title>.Job job = _retrieveTitleByBundleIdscheduler.new Job(
                taskId,
                flags
        ) {
            @Override
            public void notifyCB(Callback<Title> callback, Title title, int flags, @NonNull ConnectionError error) {
                callback.callback(title, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // Looks the title up in the database with getTitleWithId, passing the bundle id as
                // the argument.
                cacheAndNotify(_kkController.getTitleWithId(bundleID), flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // Only onTitleUpdated forwards a result; the list callback of the same listener
                // type does nothing here.
                _kkController.requestTitleByBundleId(
                        bundleID,
                        new KioskKitTitleListener() {
                            @Override
                            public void onTitleUpdated(Title title, ConnectionError connectionError) {
                                cacheAndNotify(title, flagsToNotify, connectionError);
                            }

                            @Override
                            public void onTitlesUpdated(List<Title> list, ConnectionError connectionError) {
                                // method is not used here
                            }
                        }
                );
            }
        };

        _retrieveTitleByBundleIdscheduler.schedule(
                taskId,
                flags,
                job,
                callback
        );
    }

    @Override
    public void retrieveTitles(final int flags, final int limit, final int offset, final @NonNull Callback<List<Title>> callback) {
        retrieveTitlesInternal(flags, false, limit, offset, callback);
    }

    @Override
    public void retrieveTitlesByBundleIDs(final @NonNull List<String> bundleIDs, final boolean withPurchases, final int maxNbItemsPerRequest, final int startingItemIndex, int flags, final @NonNull Callback<List<Title>> callback) {
        // The whole bundleIDs list is passed to getTaskId as a single argument; withPurchases,
        // maxNbItemsPerRequest and startingItemIndex are not part of the id.
        final String taskId = getTaskId("retrieveTitlesByBundleIDs", bundleIDs);
        // Tests bit 0x400 of the incoming flags; flags 0x401 give true and flags 0x001 give false.
        // The value is used only by the remote request, not by the database read.
        final boolean clearDifferences = (flags & 0x400) > 0;

        Scheduler<Callback<List<Title>>, List<Title>>.Job job = _retrieveTitlesByBundleIDsScheduler.new Job(
                taskId,
                flags
        ) {
            @Override
            public void notifyCB(Callback<List<Title>> callback, List<Title> result, int flags, @NonNull ConnectionError error) {
                callback.callback(result, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // Passes the paging arguments to the database read unchanged and reports NO_ERROR.
                cacheAndNotify(
                        _kkController.getTitlesByBundleIDsFromDatabase(
                                bundleIDs,
                                withPurchases,
                                maxNbItemsPerRequest,
                                startingItemIndex
                        ),
                        flagsToNotify,
                        ConnectionError.NO_ERROR
                );
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // Sends clearDifferences along with the same paging arguments; the paginated
                // callback returns the list plus a hasResultsToDisplay flag.
                _kkController.requestTitlesByBundleIDs(
                        bundleIDs,
                        withPurchases,
                        maxNbItemsPerRequest,
                        startingItemIndex,
                        clearDifferences,
                        new CallbackTitlesPaginated() {
                            @Override
                            public void callback(List<Title> list, boolean hasResultsToDisplay, ConnectionError error) {
                                // When hasResultsToDisplay is true, bit 0x20000 is ORed into the
                                // flags, so flagsToNotify 0x1 reaches the caller as 0x20001;
                                // otherwise the flags pass through unchanged.
                                cacheAndNotify(
                                        list,
                                        hasResultsToDisplay ? flagsToNotify | 0x20000 : flagsToNotify,
                                        error
                                );
                            }
                        }
                );
            }
        };

        _retrieveTitlesByBundleIDsScheduler.schedule(
                taskId,
                flags,
                job,
                callback
        );
    }

    @Override
    public void retrieveTitlesBySearchTerm(final @NonNull String searchTherm, final int flags, final @NonNull Callback<List<Title>> callback) {
        // Keyed by the search term alone, so repeating a term gives the same id.
        final String taskId = getTaskId("retrieveTitlesBySearchTerm", searchTherm);

        Scheduler<Callback<List<Title>>, List<Title>>.Job job = _retrieveTitlesBySearchTermScheduler.new Job(
                taskId,
                flags
        ) {
            @Override
            public void notifyCB(Callback<List<Title>> callback, List<Title> result, int flags, @NonNull ConnectionError error) {
                callback.callback(result, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // Searches local titles with the same term and reports NO_ERROR.
                cacheAndNotify(
                        _kkController.performLocalTitleSearchWithTerm(searchTherm),
                        flagsToNotify,
                        ConnectionError.NO_ERROR
                );
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // Passes null as the second argument; the searchValue echoed back by the listener
                // is ignored, and only the list and the error are forwarded.
                _kkController.requestTitlesWithSearchTerm(
                        searchTherm,
                        null,
                        new KioskKitTitlesSearchListener() {
                            @Override
                            public void onTitlesWithSearchTermRetrieved(List<Title> titleList, String searchValue, ConnectionError error) {
                                cacheAndNotify(
                                        titleList,
                                        flagsToNotify,
                                        error
                                );
                            }
                        }
                );
            }
        };

        _retrieveTitlesBySearchTermScheduler.schedule(
                taskId,
                flags,
                job,
                callback
        );
    }

    @Override
    public void retrieveTitlesInCategory(final @NonNull String categoryId, final int flags, final int limit, final int offset, final @NonNull Callback<List<Title>> callback) {
        // limit and offset are in the id, so each page gets its own id and none of them collides
        // with the unpaged overload, which uses categoryId only.
        final String taskId = getTaskId("retrieveTitlesInCategory", categoryId, limit, offset);

        Scheduler<Callback<List<Title>>, List<Title>>.Job job = _retrieveTitlesInCategoryScheduler.new Job(
                taskId,
                flags
        ) {
            @Override
            public void notifyCB(Callback<List<Title>> callback, List<Title> result, int flags, @NonNull ConnectionError error) {
                callback.callback(result, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // The database read takes limit before offset.
                List<Title> titles = _kkController.getTitlesForCategoryFromDatabase(categoryId, limit, offset);

                cacheAndNotify(
                        titles,
                        flagsToNotify,
                        ConnectionError.NO_ERROR
                );
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The remote call takes offset before limit, the reverse of the database read
                // above, so swapping these arguments would fetch a different page. Only the TITLE
                // item type is requested.
                _kkController.requestItemsForCategory(
                        categoryId, null, offset, limit, false, ConnectionGlobals.CategoryItemsType.TITLE,
                        new KioskKitCategoriesListener() {
                            @Override
                            public void onRequestCategoriesGot(List<Category> categoryList, int statusCode, ConnectionError error) {
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got categories"
                                        )
                                );
                            }

                            @Override
                            public void onIssuesMetadataGot(HashMap<String, Object> metadataCategory, ConnectionError error) {

                            }

                            @Override
                            public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titleList, List<Category> categoryList, int statusCode, ConnectionError error) {
                                int flagsToNotifyToClient = flagsToNotify;

                                // For example, statusCode 0x20003 masked with 0x20000 gives
                                // 0x20000, so the bit is added; statusCode 0x3 leaves the flags
                                // unchanged.
                                if ((statusCode & 0x20000) == 0x20000) {
                                    flagsToNotifyToClient |= 0x20000;
                                }

                                cacheAndNotify(
                                        titleList,
                                        flagsToNotifyToClient,
                                        error
                                );
                            }

                            @Override
                            public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issueList, List<Category> categoryList, int statusCode, ConnectionError error) {
                                // Issue answers are turned into a null result with a BadParameter
                                // error, like the other wrong-type answers.
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got issues and categories"
                                        )
                                );
                            }

                            @Override
                            public void onRequestSubcategoriesGot(String categoryId, List<Category> categoryList, int statusCode, ConnectionError error) {
                                // Subcategory answers, whether received or persisted, get the same
                                // null result and subcategory error message.
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got subcategories"
                                        )
                                );
                            }

                            @Override
                            public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categoryList, int statusCode, ConnectionError error) {
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got subcategories"
                                        )
                                );
                            }

                            @Override
                            public void onMetadataValuesGot(HashMap<String, Object> metadataResults, ConnectionError error) {

                            }

                            @Override
                            public void onError(int statusCode, ConnectionError error) {
                                // Reports a null result with the service's error, copying the
                                // status bit 0x20000 into the flags the same way as the titles
                                // callback.
                                cacheAndNotify(
                                        null,
                                        ((statusCode & 0x20000) == 0x20000) ? flagsToNotify | 0x20000 : flagsToNotify,
                                        error
                                );
                            }

                            @Override
                            public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titleList, List<Category> categoryList, int statusCode, ConnectionError error) {

                            }

                            @Override
                            public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issueList, List<Category> categoryList, int statusCode, ConnectionError error) {
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got issues and categories"
                                        )
                                );
                            }

                            @Override
                            public void onRequestCategoriesPersisted(List<Category> categoryList, int statusCode, ConnectionError error) {
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got categories"
                                        )
                                );
                            }

                            @Override
                            public void onNoItems(int statusCode, ConnectionError error) {
                                // The result is null on both branches; only the error differs. The
                                // status bit is copied first so it reaches the client either way.
                                int flagsToNotifyToClient = flagsToNotify;

                                if ((statusCode & 0x20000) == 0x20000) {
                                    flagsToNotifyToClient |= 0x20000;
                                }

                                // an explicit "no items" answer is reported without error
                                if (ConnectionError.isSuccess(error)) {
                                    cacheAndNotify(
                                            null,
                                            flagsToNotifyToClient,
                                            ConnectionError.NO_ERROR
                                    );
                                }
                                // any other failure is passed on to the client
                                else {
                                    cacheAndNotify(
                                            null,
                                            flagsToNotifyToClient,
                                            error
                                    );
                                }
                            }
                        }
                );
            }
        };

        _retrieveTitlesInCategoryScheduler.schedule(
                taskId,
                flags,
                job,
                callback
        );
    }

    @Override
    public void retrieveTitlesInCategory(final @NonNull String categoryId, final int flags, final @NonNull Callback<List<Title>> callback) {
        // The id carries categoryId only, so every unpaged request for one category shares a
        // single id.
        final String taskId = getTaskId("retrieveTitlesInCategory", categoryId);

        Scheduler<Callback<List<Title>>, List<Title>>.Job job = _retrieveTitlesInCategoryScheduler.new Job(
                taskId,
                flags
        ) {
            @Override
            public void notifyCB(Callback<List<Title>> callback, List<Title> result, int flags, @NonNull ConnectionError error) {
                callback.callback(result, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                cacheAndNotify(
                        _kkController.getTitlesForCategoryFromDatabase(categoryId, -1, -1),
                        flagsToNotify,
                        ConnectionError.NO_ERROR
                );
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // -1 is given here as both offset and limit; runDB passes the same -1 as its
                // database limit and offset.
                _kkController.requestItemsForCategory(
                        categoryId, null, -1, -1, false, ConnectionGlobals.CategoryItemsType.TITLE,
                        new KioskKitCategoriesListener() {
                            @Override
                            public void onRequestCategoriesGot(List<Category> categoryList, int statusCode, ConnectionError error) {
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got categories"
                                        )
                                );
                            }

                            @Override
                            public void onIssuesMetadataGot(HashMap<String, Object> metadataCategory, ConnectionError error) {

                            }

                            @Override
                            public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titleList, List<Category> categoryList, int statusCode, ConnectionError error) {
                                int flagsToNotifyToClient = flagsToNotify;

                                if ((statusCode & 0x20000) == 0x20000) {
                                    flagsToNotifyToClient |= 0x20000;
                                }

                                cacheAndNotify(
                                        titleList,
                                        flagsToNotifyToClient,
                                        error
                                );
                            }

                            @Override
                            public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issueList, List<Category> categoryList, int statusCode, ConnectionError error) {
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got issues and categories"
                                        )
                                );
                            }

                            @Override
                            public void onRequestSubcategoriesGot(String categoryId, List<Category> categoryList, int statusCode, ConnectionError error) {
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got subcategories"
                                        )
                                );
                            }

                            @Override
                            public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categoryList, int statusCode, ConnectionError error) {
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got subcategories"
                                        )
                                );
                            }

                            @Override
                            public void onMetadataValuesGot(HashMap<String, Object> metadataResults, ConnectionError error) {

                            }

                            @Override
                            public void onError(int statusCode, ConnectionError error) {
                                cacheAndNotify(
                                        null,
                                        ((statusCode & 0x20000) == 0x20000) ? flagsToNotify | 0x20000 : flagsToNotify,
                                        error
                                );
                            }

                            @Override
                            public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titleList, List<Category> categoryList, int statusCode, ConnectionError error) {

                            }

                            @Override
                            public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issueList, List<Category> categoryList, int statusCode, ConnectionError error) {
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got issues and categories"
                                        )
                                );
                            }

                            @Override
                            public void onRequestCategoriesPersisted(List<Category> categoryList, int statusCode, ConnectionError error) {
                                cacheAndNotify(
                                        null,
                                        flagsToNotify,
                                        new ConnectionError(
                                                ConnectionError.ConnectionErrorType.BadParameter,
                                                "requestTitlesForCategory : Expected Title category but got categories"
                                        )
                                );
                            }

                            @Override
                            public void onNoItems(int statusCode, ConnectionError error) {
                                int flagsToNotifyToClient = flagsToNotify;

                                if ((statusCode & 0x20000) == 0x20000) {
                                    flagsToNotifyToClient |= 0x20000;
                                }

                                // an explicit "no items" answer is reported without error
                                if (ConnectionError.isSuccess(error)) {
                                    cacheAndNotify(
                                            null,
                                            flagsToNotifyToClient,
                                            ConnectionError.NO_ERROR
                                    );
                                }
                                // any other failure is passed on to the client
                                else {
                                    cacheAndNotify(
                                            null,
                                            flagsToNotifyToClient,
                                            error
                                    );
                                }
                            }
                        }
                );
            }
        };

        _retrieveTitlesInCategoryScheduler.schedule(
                taskId,
                flags,
                job,
                callback
        );
    }

    public String getCryptedUserId() {
        return _kkController.getUserData().getAccount().getCryptedMail();
    }

    @Override
    public void retrieveTitlesWithPurchases(int flags, final int limit, final int offset, final @NonNull Callback<List<Title>> callback) {
        // Same path as retrieveTitles but with withPurchases true, so both listings run on
        // _retrieveTitlesScheduler.
        retrieveTitlesInternal(flags, true, limit, offset, callback);
    }

    /**
     * Shared body for both title listings; withPurchases selects the database query and is also
     * passed to the remote request.
     */
    private void retrieveTitlesInternal(final int flags, final boolean withPurchases, final int limit, final int offset, final @NonNull Callback<List<Title>> callback) {
        // Example: limit 20 and offset 0 give the id "retrieveTitlesLimited 20 0".
        final String taskId = getTaskId("retrieveTitlesLimited", limit, offset);
        // Same bit test as in retrieveTitlesByBundleIDs; bit 0x400 set in flags makes
        // clearDifferences true.
        final boolean clearDifferences = (flags & 0x400) > 0;

        Scheduler<Callback<List<Title>>, List<Title>>.Job job = _retrieveTitlesScheduler.new Job(
                taskId,
                flags
        ) {
            @Override
            public void notifyCB(Callback<List<Title>> callback, List<Title> result, int flags, @NonNull ConnectionError error) {
                callback.callback(result, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // Picks getTitlesWithPurchases or getTitles by withPurchases and boxes the int
                // limit and offset with Long.valueOf, so limit 20 is passed as 20L.
                cacheAndNotify(
                        withPurchases
                                ? _kkController.getTitlesWithPurchases(Long.valueOf(limit), Long.valueOf(offset))
                                : _kkController.getTitles(Long.valueOf(limit), Long.valueOf(offset)),
                        flagsToNotify,
                        ConnectionError.NO_ERROR
                );
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The remote request gets the same withPurchases, limit and offset as the database
                // read, plus clearDifferences.
                _kkController.requestAllTitlesFromService(
                        withPurchases,
                        limit,
                        offset,
                        clearDifferences,
                        new TitleServiceListener() {
                            @Override
                            public void onRequestTitleGot(@Nullable Title title, @Nullable ConnectionError error) {

                            }

                            @Override
                            public void onRequestTitlesGot(@NonNull List<Title> titles, @Nullable ConnectionError error) {
                                // A null error is replaced by NO_ERROR, because notifyCB declares
                                // its error parameter @NonNull.
                                cacheAndNotify(
                                        titles,
                                        flagsToNotify,
                                        (error != null) ? error : ConnectionError.NO_ERROR
                                );
                            }
                        }
                );
            }
        };

        // Scheduled under the id built above, together with the caller's flags and callback.
        _retrieveTitlesScheduler.schedule(
                taskId,
                flags,
                job,
                callback
        );
    }

    @Override
    public void setFavorite(@NonNull String titleId, boolean favorite) {
        if (favorite) {
            _kkController.activateFavoriteTitleByID(titleId);
        } else {
            _kkController.deactivateFavoriteTitleByID(titleId);
        }
    }

}
