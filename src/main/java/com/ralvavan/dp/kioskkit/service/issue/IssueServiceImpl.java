/*
 * Serves kiosk issue, library, purchase, search and reading-history queries by wrapping calls to
 * the shared KioskKitController in Scheduler jobs. Each retrieve method builds a text task key
 * from its own name, its arguments and, in most cases, the user's crypted id. It then creates a
 * Job whose runDB reads local data and whose runWS sends a remote request, and hands the job, the
 * caller's flags and the callback to one scheduler. Both branches end in cacheAndNotify, and
 * results reach the caller through the job's notifyCB, with the 0x20000 bit added when the source
 * reports more to load. The invalidate methods clear scheduler caches, while buy, source and save
 * calls go straight to the controller.
 */
package com.ralvavan.dp.kioskkit.service.issue;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.query.IssueCategoryQuery;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.connection.request.manager.SearchRequestManager;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReadingHistoryEntryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Implements the interface's queries on top of per-kind schedulers. Requests are told apart by the
 * task key, not only by the scheduler: four methods (paged category, paged title, user library and
 * purchased issues) share _retrieveIssuesWithIDAndLimitScheduler, so their keys start with
 * different method names.
 */
public class IssueServiceImpl implements IssueServiceInterface {
    private static final String TAG = "IssueServiceImpl";
    /**
     * One scheduler per kind of result. The generic pair gives the callback type and the data type
     * that the scheduler's jobs pass to notifyCB.
     */
    Scheduler<Callback<Issue>, Issue> _retrieveIssueScheduler = new Scheduler<>();
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveIssuesScheduler = new Scheduler<>();
    /**
     * Used only by the unpaged retrieveIssuesForTitle. The paged overload goes through
     * _retrieveIssuesWithIDAndLimitScheduler instead.
     */
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveIssuesForTitleScheduler = new Scheduler<>();
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveIssuesWithSearchTermScheduler = new Scheduler<>();
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveLatestIssuesForTitleIDsScheduler = new Scheduler<>();
    /**
     * Shared by the paged category, paged title, library and purchased queries. Clearing its
     * caches therefore affects all four at once.
     */
    Scheduler<Callback<List<Issue>>, List<Issue>> _retrieveIssuesWithIDAndLimitScheduler = new Scheduler<>();
    Scheduler<Callback<List<ReadingHistoryEntry>>, List<ReadingHistoryEntry>> _retrieveReadingHistoryScheduler = new Scheduler<>();

    private KioskKitController _kkController;
    private SearchRequestManager _searchRequestManager;
    private Context _context;

    /**
     * Takes the controller singleton for the given context and builds a SearchRequestManager over
     * the ConnectionManager instance for the same context. Every later call reuses these objects.
     */
    public IssueServiceImpl(Context context) {
        _context = context;
        _kkController = KioskKitController.getInstance(context);
        ConnectionManager connectionManager = ConnectionManager.getInstance(_context);
        _searchRequestManager = new SearchRequestManager(connectionManager);
    }

    /**
     * Turns the varargs into one string joined with spaces, used as the scheduler key. Two calls
     * with the same values in the same order produce the same key. For example, limit 20 with
     * offset 40 and limit 20 with offset 60 differ only in the offset part of the key.
     */
    private String getTaskId(Object... args) {
        return StringUtils.join(args, " ");
    }

    /**
     * Forwards the purchase unchanged to the controller. No scheduler or cache is involved, so no
     * query cache is cleared after a purchase here.
     */
    @Override
    public void buyIssue(@NonNull final Context activity,
            @NonNull final Issue issue,
            @Nullable Map<String, Object> argsProperties,
            @Nullable final KioskKitPurchaseListener listener) {
        _kkController.buyIssue(activity, issue, argsProperties, listener);
    }

    /**
     * Deletes the given keys from the reading-history remote user data through the controller. It
     * then clears the reading-history scheduler's cache, because results cached before the
     * deletion would still list the removed entries.
     */
    @Override
    public void deleteReadingHistoryEntries(@NonNull List<String> ids) {
        _kkController.deleteRemoteUserDataByKeys(RemoteUserDataInfo.Types.READING_HISTORY, ids);
        _retrieveReadingHistoryScheduler.clearCache();
    }

    /**
     * Part of almost every task key, so cached results are kept per account. The value comes from
     * the controller's current user data at the time the key is built.
     */
    public String getCryptedUserId() {
        return _kkController.getUserData().getAccount().getCryptedMail();
    }

    /**
     * Calls clearQueriesCache on all seven schedulers. Compare invalidateRequestCache, which calls
     * clearRequestsCache on the same seven.
     */
    @Override
    public void invalidateQueriesCache() {
        _retrieveIssueScheduler.clearQueriesCache();
        _retrieveIssuesScheduler.clearQueriesCache();
        _retrieveIssuesForTitleScheduler.clearQueriesCache();
        _retrieveIssuesWithIDAndLimitScheduler.clearQueriesCache();
        _retrieveIssuesWithSearchTermScheduler.clearQueriesCache();
        _retrieveLatestIssuesForTitleIDsScheduler.clearQueriesCache();
        _retrieveReadingHistoryScheduler.clearQueriesCache();
    }

    /**
     * Touches only the reading-history scheduler, and uses clearCache rather than either of the
     * narrower clears used by the two invalidate methods around it.
     */
    @Override
    public void invalidateReadingHistoryCache() {
        _retrieveReadingHistoryScheduler.clearCache();
    }

    /**
     * Calls clearRequestsCache on all seven schedulers, leaving their query caches to
     * invalidateQueriesCache.
     */
    @Override
    public void invalidateRequestCache() {
        _retrieveIssueScheduler.clearRequestsCache();
        _retrieveIssuesScheduler.clearRequestsCache();
        _retrieveIssuesForTitleScheduler.clearRequestsCache();
        _retrieveIssuesWithIDAndLimitScheduler.clearRequestsCache();
        _retrieveIssuesWithSearchTermScheduler.clearRequestsCache();
        _retrieveLatestIssuesForTitleIDsScheduler.clearRequestsCache();
        _retrieveReadingHistoryScheduler.clearRequestsCache();
    }

    /**
     * Forwards straight to the controller with the orientation string as given. The result goes to
     * the listener and is not cached here.
     */
    @Override
    public void requestSourceForIssue(@NonNull Issue issue, @NonNull final String orientation, @Nullable final KioskKitSourceListener listener) {
        _kkController.requestSourceForIssue(issue, orientation, listener);
    }

    @Override
    public void retrieveIssue(@NonNull final String issueId, int flags, @NonNull final Callback<Issue> callback) {
        // The key holds the issue id and the user id, so the same issue asked for by two accounts
        // is scheduled and cached separately.
        final String taskId = getTaskId("retrieveIssue", issueId, getCryptedUserId());
        // Job is an inner class of Scheduler, so the instance is created through this scheduler
        // object and belongs to it. The requireNonNull call throws at once if the field has been
        // set to null.
        Scheduler.Job job = Objects.requireNonNull(_retrieveIssueScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<Issue> callback, Issue issue, int flags, @NonNull ConnectionError error) {
                callback.callback(issue, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // Reads the issue synchronously from the controller's local store and reports
                // NO_ERROR, even when the lookup returns null.
                cacheAndNotify(_kkController.getIssue(issueId), flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The controller only takes a list of ids, so the single id is wrapped in a
                // one-item list.
                List<String> issueIds = new ArrayList<>();
                issueIds.add(issueId);
                _kkController.requestIssuesById(issueIds, null, new KioskKitIssuesListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        // Keeps the first issue of the reply. A null or empty list gives null
                        // data, and the reply's error is passed through unchanged.
                        Issue retrievedIssue = null;
                        if (issues != null && issues.size() > 0) {
                            retrievedIssue = issues.get(0);
                        }
                        cacheAndNotify(retrievedIssue, flagsToNotify, error);
                    }
                });
            }
        };
        _retrieveIssueScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveIssues(@NonNull final List<String> issueIds, int flags, @NonNull final Callback<List<Issue>> callback) {
        // The whole id list goes into the key, so the same ids in a different order give a
        // different key.
        final String taskId = getTaskId("retrieveIssues", issueIds, getCryptedUserId());

        Scheduler.Job job = Objects.requireNonNull(_retrieveIssuesScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Issue>> callback, List<Issue> issues, int flags, @NonNull ConnectionError error) {
                callback.callback(issues, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // Copies the ids into a set for the local lookup, so duplicates collapse. For
                // example, ["a", "a", "b"] becomes {a, b}. The remote branch still gets the
                // original list.
                Set<String> idSet = new HashSet<>();
                for (String id : issueIds) {
                    idSet.add(id);
                }
                cacheAndNotify(_kkController.getIssuesWithIds(idSet), flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                _kkController.requestIssuesById(issueIds, null, new KioskKitIssuesListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        cacheAndNotify(issues, flagsToNotify, error);
                    }
                });
            }
        };
        _retrieveIssuesScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveIssuesForCategory(int flags, @NonNull final IssueCategoryQuery query, @NonNull final Callback<List<Issue>> callback) {
        // Limit, offset and the metadata map are read once from the query, so the key, the local
        // read and the job all use the same values. The remote request receives the whole query
        // object.
        final String categoryId = query.getCategoryId();
        final int offset = query.getOffset();
        final int limit = query.getLimit();
        final Map<String, Object> metadataMap = query.getIssueFieldsMap();
        // Category id, limit, offset, metadata map and user id all go into the key. Pages at
        // different offsets therefore do not share a cached result, even though they use the
        // shared scheduler.
        final String taskId = getTaskId("retrieveIssuesForCategory", categoryId, limit, offset, metadataMap, getCryptedUserId());
        Scheduler.Job job = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Issue>> callback, List<Issue> issues, int flags, @NonNull ConnectionError error) {
                callback.callback(issues, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // The local read uses categoryId, limit and offset. The metadata map from the
                // query affects the remote request and the task key, not this result.
                cacheAndNotify(_kkController.getIssuesForCategoryFromDatabase(categoryId, limit, offset), flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                _kkController.requestItemsForCategory(query, new KioskKitCategoriesListener() {
                    @Override
                    public void onError(int errorTypeFlags, ConnectionError error) {
                        // Starts from the flags the scheduler asked to notify with and only adds
                        // the more-to-load bit. For example, 0x1 combined with errorTypeFlags
                        // 0x20001 gives 0x20001, while errorTypeFlags 0x1 leaves 0x1.
                        int toNotify = flagsToNotify;
                        // 0x20000 marks that more items can be loaded
                        if ((errorTypeFlags & 0x20000) == 0x20000) {
                            toNotify = toNotify | 0x20000;
                        }
                        // An error reply is reported with null data, carrying the listener's error
                        // and any more-to-load bit.
                        cacheAndNotify(null, toNotify, error);
                    }

                    @Override
                    public void onNoItems(int errorTypeFlags, ConnectionError error) {
                        int toNotify = flagsToNotify;
                        if ((errorTypeFlags & 0x20000) == 0x20000) {
                            toNotify = toNotify | 0x20000;
                        }
                        cacheAndNotify(null, toNotify, error);
                    }

                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, int errorTypeFlags, ConnectionError error) {
                        // A reply shaped as categories instead of issues is turned into a
                        // BadParameter error with null data. The same message is used by every
                        // category-shaped callback in this listener.
                        cacheAndNotify(null, flagsToNotify, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories"));
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, int errorTypeFlags, ConnectionError error) {
                        cacheAndNotify(null, flagsToNotify, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories"));
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String categoryId, List<Category> subcategories, int errorTypeFlags, ConnectionError error) {
                        cacheAndNotify(null, flagsToNotify, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories"));
                    }

                    // Does not call cacheAndNotify, so a metadata-only reply produces no
                    // notification from this listener.
                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> metadataList, ConnectionError error) {

                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String parentCategoryId, List<Title> titles, List<Category> categories, int errorTypeFlags, ConnectionError error) {
                        cacheAndNotify(null, flagsToNotify, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories"));
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String parentCategoryId, List<Issue> issues, List<Category> categories, int errorTypeFlags, ConnectionError error) {
                        // The more-to-load bit is taken from errorTypeFlags as in the other
                        // branches. The notification then uses NO_ERROR whatever error this
                        // callback received.
                        int toNotify = flagsToNotify;
                        if ((errorTypeFlags & 0x20000) == 0x20000) {
                            toNotify = toNotify | 0x20000;
                        }
                        cacheAndNotify(issues, toNotify, ConnectionError.NO_ERROR);
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String parentCategoryId, List<Title> titles, List<Category> categories, int errorTypeFlags, ConnectionError error) {
                        cacheAndNotify(null, flagsToNotify, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories"));

                    }

                    // Does not call cacheAndNotify. Only the "Got" variant of the
                    // issues-and-categories reply delivers issues to the caller.
                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String parentCategoryId, List<Issue> issues, List<Category> categories, int errorTypeFlags, ConnectionError error) {

                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> subcategories, int errorTypeFlags, ConnectionError error) {
                        cacheAndNotify(null, flagsToNotify, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories"));
                    }

                    // Does not call cacheAndNotify, like onIssuesMetadataGot.
                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadataList, ConnectionError error) {

                    }
                });
            }
        };
        _retrieveIssuesWithIDAndLimitScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveIssuesForCategory(@NonNull String categoryId, int flags, int limit, int offset, @Nullable Map<String, Object> metadataMap, @NonNull Callback<List<Issue>> callback) {
        // This overload always asks for issues of every availability.
        IssueCategoryQuery query = new IssueCategoryQuery.Builder(categoryId)
                .setOffset(offset)
                .setLimit(limit)
                .setIssueAvailability(ConnectionGlobals.IssueAvailability.All)
                .setIssueFieldsMap(metadataMap)
                .build();
        // Delegates to the query-based overload, so this call uses the same scheduler, key format
        // and listener handling.
        retrieveIssuesForCategory(flags, query, callback);
    }


    @Override
    public void retrieveIssuesForTitle(@NonNull final String titleId, int flags, final int limit, final int offset, @NonNull final Callback<List<Issue>> callback) {
        // The key starts with the same text as the unpaged overload but also contains the limit
        // and offset. The two overloads also use different schedulers.
        final String taskId = getTaskId("retrieveIssuesForTitle", titleId, limit, offset, getCryptedUserId());
        Scheduler.Job job = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Issue>> callback, List<Issue> issues, int flags, @NonNull ConnectionError error) {
                callback.callback(issues, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // The local read applies this job's limit and offset.
                List<Issue> issues = _kkController.getIssueForTitleWithIdAndlimit(titleId, limit, offset);
                cacheAndNotify(issues, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The remote call receives the same limit and offset as the local read, as the
                // last two arguments. The unpaged overload passes -1 in both positions.
                _kkController.requestIssuesForTitleWithId(titleId, null, null, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues,
                            int moreToLoadInformation,
                            ConnectionError error) {
                        int toNotify = flagsToNotify;
                        // moreToLoadInformation is tested for the 0x20000 bit. When set, that bit
                        // is copied into the notified flags and nothing else is added.
                        if ((moreToLoadInformation & 0x20000) == 0x20000) {
                            toNotify = toNotify | 0x20000;
                        }
                        cacheAndNotify(issues, toNotify, error);
                    }
                }, false, limit, offset);
            }
        };
        _retrieveIssuesWithIDAndLimitScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveIssuesForTitle(@NonNull final String titleId, int flags, @NonNull final Callback<List<Issue>> callback) {
        // No limit or offset in the key. This variant uses its own scheduler and asks for the
        // whole list.
        final String taskId = getTaskId("retrieveIssuesForTitle", titleId, getCryptedUserId());
        Scheduler.Job job = Objects.requireNonNull(_retrieveIssuesForTitleScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Issue>> callback, List<Issue> issues, int flags, @NonNull ConnectionError error) {
                callback.callback(issues, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // Reads all locally stored issues of the title, with no paging.
                List<Issue> issues = _kkController.getIssueForTitleWithId(titleId);
                cacheAndNotify(issues, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                _kkController.requestIssuesForTitleWithId(titleId, null, null, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues,
                            int moreToLoadInformation,
                            ConnectionError error) {
                        int toNotify = flagsToNotify;
                        if ((moreToLoadInformation & 0x20000) == 0x20000) {
                            toNotify = toNotify | 0x20000;
                        }
                        cacheAndNotify(issues, toNotify, error);
                    }
                }, false, -1, -1);
            }
        };
        _retrieveIssuesForTitleScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveIssuesFromUserLibrary(int flags, final int limit, final int offset, @Nullable final Map<String, Object> metadataMap,
            @NonNull final Callback<List<Issue>> callback) {
        // The key has no category or title part. It is made of limit, offset, metadata map and
        // user id, under the method's own prefix.
        final String taskId = getTaskId("retrieveIssuesFromUserLibrary", limit, offset, metadataMap, getCryptedUserId());
        Scheduler.Job job = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Issue>> callback, List<Issue> data, int flags, @NonNull ConnectionError error) {
                callback.callback(data, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // An empty or null local library is reported with a BadParameter error, while the
                // list itself is still passed as data. The local branch never adds the
                // more-to-load bit.
                final List<Issue> issues = _kkController.getInLibraryIssues(limit, offset);
                final ConnectionError error = issues == null || issues.isEmpty()
                        ? new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesFromUserLibrary : Expected IssueList but got no items")
                        : ConnectionError.NO_ERROR;
                cacheAndNotify(issues, flagsToNotify, error);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The metadata map is used only by the remote request. The local read uses just
                // the limit and offset.
                _kkController.requestUserLibrary(limit, offset, metadataMap, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues,
                            int moreToLoadInformation,
                            ConnectionError error) {
                        int toNotify = flagsToNotify;
                        if ((moreToLoadInformation & 0x20000) == 0x20000) {
                            toNotify = toNotify | 0x20000;
                        }
                        cacheAndNotify(issues, toNotify, error);
                    }
                });
            }
        };
        _retrieveIssuesWithIDAndLimitScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveIssuesPurchased(final int flags, final int limit, final int offset,
            @Nullable final Map<String, Object> metadataMap,
            @Nullable final PurchasedIssueFilter filter,
            @Nullable final PurchasedIssueOrder order, @NonNull final Callback<List<Issue>> callback) {
        // Filter and order enter the key only through their hashCode, or as null when absent. Two
        // filters or orders with equal hash codes therefore share a key.
        final String taskId = getTaskId("retrieveIssuesPurchased", limit, offset, metadataMap, filter != null ? filter.hashCode() : null, order != null ? order.hashCode() : null, getCryptedUserId());
        Scheduler.Job job = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Issue>> callback, List<Issue> data, int flags, @NonNull ConnectionError error) {
                callback.callback(data, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // The controller expects the offset and limit as long values, so they are widened
                // here.
                List<Issue> purchasedIssues = _kkController.getPurchasedIssues(filter, order, (long) offset, (long) limit);
                final ConnectionError error = ConnectionError.NO_ERROR;

                // A full page is taken as a sign of more data. With limit 20, 20 rows set the
                // 0x20000 bit and 15 rows do not. With the -1 limit of the short overload, no list
                // size can match, so the bit is never set.
                if (purchasedIssues != null && !purchasedIssues.isEmpty() && purchasedIssues.size() == limit) {
                    flagsToNotify = flagsToNotify | 0x20000;
                }

                cacheAndNotify(purchasedIssues, flagsToNotify, error);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The boolean argument tests the method's own flags parameter for the 0x400 bit,
                // not flagsToNotify. Any positive result of the mask counts as true.
                _kkController.requestPurchasedIssuesFiltered(limit, offset, metadataMap, filter, order, (flags & 0x400) > 0, new OnKioskKitIssuesListRetrievedListener() {
                    @Override
                    public void onIssuesRetrieved(List<Issue> issues, HashMap<String, Object> properties, ConnectionError error) {
                        // The more-to-load signal here comes from the "MoreToLoad" entry of the
                        // properties map. When the map or the key is absent, the signal is treated
                        // as false.
                        boolean moreToLoad = properties != null && properties.containsKey("MoreToLoad") ? (Boolean) properties.get("MoreToLoad") : false;

                        int toNotify = flagsToNotify;

                        if (moreToLoad) {
                            toNotify = toNotify | 0x20000;
                        }

                        cacheAndNotify(issues, toNotify, error);
                    }
                });
            }
        };
        _retrieveIssuesWithIDAndLimitScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveIssuesPurchased(int flags, @Nullable Map<String, Object> metadataMap, @NonNull final Callback<List<Issue>> cb) {
        // Uses -1 for both limit and offset and null for filter and order. These values also go
        // into the task key. The callback is wrapped in a new Callback that forwards data, flags
        // and error unchanged to cb.
        retrieveIssuesPurchased(flags, -1, -1, metadataMap, null, null, new Callback<List<Issue>>() {
            @Override
            public void callback(@Nullable List<Issue> data, int flags, @NonNull ConnectionError error) {
                cb.callback(data, flags, error);
            }
        });
    }

    @Override
    public void retrieveIssuesWithSearchTerm(final String searchTerm, int flags, @Nullable final Map<String, Object> metadataMap, @NonNull final Callback<List<Issue>> callback) {
        // The key holds the search term and metadata map. A null term still produces a key,
        // because getTaskId joins whatever values it receives.
        final String taskId = getTaskId("retrieveIssuesWithSearchTerm", searchTerm, metadataMap, getCryptedUserId());
        Scheduler.Job job = Objects.requireNonNull(_retrieveIssuesWithSearchTermScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Issue>> callback, List<Issue> data, int flags, @NonNull ConnectionError error) {
                callback.callback(data, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                // Searches the local store with the term only. The metadata map is used only by
                // the remote search.
                List<Issue> issues = _kkController.performLocalIssueSearchWithTerm(searchTerm);
                // As in the library query, no local match yields a BadParameter error alongside
                // the null or empty list.
                ConnectionError error = issues == null || issues.isEmpty()
                        ? new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesWithSearchTerm : Expected IssueList but got no items")
                        : ConnectionError.NO_ERROR;
                cacheAndNotify(issues, flagsToNotify, error);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                _kkController.requestIssuesWithSearchTerm(searchTerm, metadataMap, new KioskKitIssuesSearchListener() {
                    @Override
                    public void onIssuesWithSearchTermRetrieved(List<Issue> issues, String searchTerm, ConnectionError error) {
                        cacheAndNotify(issues, flagsToNotify, error);
                    }
                });

            }
        };
        _retrieveIssuesWithSearchTermScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveLatestIssuesForTitleIDs(@NonNull List<String> titleIDsWithoutOccurrence, final int limit, final int offset, @Nullable final Date beforeDate, final boolean groupByTitle, final int numberOfIssuesByTitle, int flags, @NonNull Callback<List<Issue>> callback) {
        // This key is built from the caller's list before duplicates are removed, and it carries
        // no user id. So ["a", "a"] and ["a"] get different keys but lead to the same request.
        final String taskId = getTaskId("retrieveLatestIssuesForTitleIDs", titleIDsWithoutOccurrence, limit, offset, beforeDate, groupByTitle, numberOfIssuesByTitle);
        // Removes duplicate title ids for both branches. The list built from this set follows the
        // set's iteration order, not the caller's order.
        final Set<String> finalTitleIDsWithoutOccurrence = new HashSet<>(titleIDsWithoutOccurrence);
        Scheduler.Job job = Objects.requireNonNull(_retrieveLatestIssuesForTitleIDsScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Issue>> callback, List<Issue> data, int flags, @NonNull ConnectionError error) {
                callback.callback(data, flags, error);
            }

            @Override
            public void runDB(int flagsToNotify) {
                List<Issue> issues = _kkController.getLatestIssuesFromTitleIDsInDB(new ArrayList<>(finalTitleIDsWithoutOccurrence), limit, offset, beforeDate, groupByTitle, numberOfIssuesByTitle);
                cacheAndNotify(issues, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                _kkController.requestLatestIssueForTitleIDs(new ArrayList<>(finalTitleIDsWithoutOccurrence), limit, offset, beforeDate, groupByTitle, numberOfIssuesByTitle, new KioskKitTitleIssuesPaginatedListener() {
                    @Override
                    public void onTitlesLatestIssuesGot(List<Title> titles, List<Issue> issues, boolean moreToLoad, ConnectionError error) {
                        // The more-to-load signal arrives here as a boolean and is turned into the
                        // 0x20000 bit.
                        int toNotify = flagsToNotify;
                        if (moreToLoad) {
                            toNotify = toNotify | 0x20000;
                        }
                        cacheAndNotify(issues, toNotify, error);
                    }
                }, false);
            }
        };
        _retrieveLatestIssuesForTitleIDsScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveReadingHistory(final int flags, final int limit, final int offset, @NonNull Callback<List<ReadingHistoryEntry>> callback) {
        // The key holds limit, offset and user id, so each page of each account is cached
        // separately.
        final String taskId = getTaskId("retrieveReadingHistory", limit, offset, getCryptedUserId());
        Scheduler.Job job = Objects.requireNonNull(_retrieveReadingHistoryScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<ReadingHistoryEntry>> callback, List<ReadingHistoryEntry> data, int flags, @NonNull ConnectionError error) {
                callback.callback(data, flags, error);
            }

            @Override
            public void runDB(final int flagsToNotify) {
                // The controller takes offset before limit in this call, the reverse of this
                // method's parameters. Unlike the other runDB branches, the local read answers
                // through a listener instead of returning a list.
                _kkController.getAllReadingHistoryFromDatabase(offset, limit, new KioskKitReadingHistoryEntryListener() {
                    @Override
                    public void onUserDataRetrieved(int requestedOffset, int requestedLimit, int moreToLoad, @Nullable List<ReadingHistoryEntry> data) {
                        // The local listener supplies its own more-to-load value, which is tested
                        // for the 0x20000 bit. The result is always reported with NO_ERROR.
                        int toNotify = flagsToNotify;
                        if ((moreToLoad & 0x20000) == 0x20000) {
                            toNotify = toNotify | 0x20000;
                        }
                        cacheAndNotify(data, toNotify, ConnectionError.NO_ERROR);
                    }
                });
            }

            @Override
            public void runWS(final int flagsToNotify) {
                _kkController.requestAllRemoteUserData(RemoteUserDataInfo.Types.READING_HISTORY, offset, limit, new KioskKitRemoteUserDataRetrievedListener() {
                    @Override
                    public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int requestedOffset, int requestedLimit, int moreToLoad,
                            @NonNull ConnectionError error, @Nullable Collection<RemoteUserData> remoteUserDatas) {
                        // The more-to-load bit is set before the error check, so it also reaches
                        // the caller on failed replies.
                        int toNotify = flagsToNotify;
                        if ((moreToLoad & 0x20000) == 0x20000) {
                            toNotify = toNotify | 0x20000;
                        }

                        // A successful reply with no collection is reported as null data with
                        // NO_ERROR. Any other error type passes null data together with the
                        // received error.
                        if (error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {

                            if (remoteUserDatas == null) {
                                cacheAndNotify(null, toNotify, ConnectionError.NO_ERROR);

                            } else {
                                // Each RemoteUserData item is wrapped in a new
                                // ReadingHistoryEntry, in the collection's iteration order, with
                                // the list sized to the collection up front.
                                List<ReadingHistoryEntry> readingHistoryEntries = new ArrayList<>(remoteUserDatas.size());
                                for (RemoteUserData userData : remoteUserDatas) {
                                    ReadingHistoryEntry entry = new ReadingHistoryEntry(userData);
                                    readingHistoryEntries.add(entry);
                                }

                                cacheAndNotify(readingHistoryEntries, toNotify, ConnectionError.NO_ERROR);
                            }
                        } else {
                            cacheAndNotify(null, toNotify, error);
                        }
                    }
                });
            }
        };
        _retrieveReadingHistoryScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void saveIssue(@NonNull final Issue issue, final boolean keepOldReadValues) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                _kkController.saveIssue(issue, keepOldReadValues);
                return null;
            }
        }.execute();
    }
}
