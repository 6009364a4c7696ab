/*
 * Fetches kiosk categories (root categories, categories by ID list, by search term, a single
 * category, navigation-menu categories and subcategories of a category) for callers who get the
 * answer through a Callback. Each public retrieve method builds a text task id from its arguments,
 * creates a Scheduler.Job with a database branch (runDB) and a web-service branch (runWS), and
 * hands the job, id, flags and callback to that query kind's own scheduler. Both branches report
 * only through cacheAndNotify, and each job's notifyCB forwards data, flags and error to the
 * caller's callback. Web-service listeners turn unexpected callback kinds into BadParameter
 * errors, and keep bit 0x20000 of the listener's flags on top of the job's flags. The
 * navigation-menu query also shares state across calls: its web branch saves the fetched category
 * IDs in SharedPreferences, and its database branch reads them back.
 */
package com.ralvavan.dp.kioskkit.service.category;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoryListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds no query results itself: each retrieve call builds a fresh Job, and the six Scheduler
 * fields are the only per-query-kind state kept between calls.
 */
public class CategoryServiceImpl implements CategoryServiceInterface {

    private final static String TAG = CategoryServiceImpl.class.getSimpleName();
    /**
     * Used only by the navigation-menu job, to open the private SharedPreferences file that holds
     * the saved menu category IDs.
     */
    private Context _context;
    /**
     * Controller taken once in the constructor, and used by every job for both the database reads
     * and the web-service requests.
     */
    private KioskKitController _kkController;

    /**
     * Name of the private SharedPreferences file; only the navigation-menu job reads or writes it.
     */
    protected final static String CAT_SERVICE_SHARED_PREF = "CAT_SERVICE_SHARED_PREF";
    /**
     * Key of the saved string set of navigation-menu category IDs, written after a successful web
     * fetch and read by the database branch.
     */
    public final static String NAV_MENU_CATEGORY_SET_KEY = "NAV_MENU_CATEGORY_SET_KEY";

    /**
     * One scheduler per query kind, typed by the callback it notifies and by the data it delivers,
     * so jobs of different kinds are scheduled apart from each other.
     */
    Scheduler<Callback<List<Category>>, List<Category>> _retrieveAllRootCategoriesScheduler = new Scheduler<>();
    Scheduler<Callback<List<Category>>, List<Category>> _retrieveCategoryByIDsScheduler = new Scheduler<>();
    Scheduler<Callback<List<Category>>, List<Category>> _retrieveCategoriesBySearchTerm = new Scheduler<>();
    Scheduler<Callback<List<Category>>, List<Category>> _retrieveSubcategoriesInCategoryScheduler = new Scheduler<>();
    Scheduler<Callback<List<Category>>, List<Category>> _retrieveCategoriesForNavigationMenuScheduler = new Scheduler<>();
    /**
     * The single-category scheduler delivers one Category, not a list, so its callback type
     * differs from the other five schedulers.
     */
    Scheduler<Callback<Category>, Category> _retrieveCategoryByIdScheduler = new Scheduler<>();


    /**
     * The controller comes from KioskKitController.getInstance with the same context, so the
     * service needs a live Context from the start.
     */
    public CategoryServiceImpl(@NonNull Context context) {
        this._context = context;
        this._kkController = KioskKitController.getInstance(context);
    }

    /**
     * Joins the arguments with a space into the id that goes to both the Job and schedule, so the
     * same query kind with the same arguments yields the same id.
     */
    private String getTaskId(Object... objects) {
        return StringUtils.join(objects, " ");
    }

    @Override
    public void invalidateQueriesCache() {
        _retrieveCategoriesBySearchTerm.clearQueriesCache();
        _retrieveSubcategoriesInCategoryScheduler.clearQueriesCache();
        _retrieveAllRootCategoriesScheduler.clearQueriesCache();
        _retrieveCategoryByIDsScheduler.clearQueriesCache();
    }

    @Override
    public void invalidateRequestCache() {
        _retrieveCategoriesBySearchTerm.clearRequestsCache();
        _retrieveSubcategoriesInCategoryScheduler.clearRequestsCache();
        _retrieveAllRootCategoriesScheduler.clearRequestsCache();
        _retrieveCategoryByIDsScheduler.clearRequestsCache();
    }

    @Override
    public void retrieveAllRootCategories(int flags, final int limit, final int offset, @NonNull Callback<List<Category>> callback) {
        // The id holds limit and offset, so each page of root categories gets its own id.
        String taskId = getTaskId("retrieveAllRootCategories", limit, offset);
        // requireNonNull throws NullPointerException if the non-final scheduler field was set to
        // null; otherwise a Job bound to that scheduler is built as an inner-class instance.
        Scheduler.Job job = Objects.requireNonNull(_retrieveAllRootCategoriesScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Category>> callback, List<Category> data, int flags, @NonNull ConnectionError connectionError) {
                // Hands the result straight to the caller's callback; the data may be null when
                // the web branch failed or found no items.
                callback.callback(data, flags, connectionError);
            }

            @Override
            public void runDB(int flags) {
                // Reads the requested page from the local database and always reports it with
                // NO_ERROR, so a database result carries no failure.
                List<Category> databaseResult = _kkController.getAllRootCategories(limit, offset);
                cacheAndNotify(databaseResult, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(int flags) {
                // The controller takes offset before limit, the reverse of this method's own
                // parameter order.
                _kkController.requestAllCategories(offset, limit, new KioskKitCategoriesListener() {
                    @Override
                    public void onError(int flags1, ConnectionError connectionError) {
                        // Inside the listener, flags is the value passed to runWS, since it
                        // shadows the outer method's flags; bit 0x20000 of the listener's flags1
                        // is ORed in and its other bits are dropped, so flags 0x1 with flags1
                        // 0x20004 gives 0x20001.
                        int flagResult = flags;
                        if ((flags1 & 0x20000) == 0x20000) {
                            flagResult = flags | 0x20000;
                        }

                        // An error delivers null data with the listener's own error and the merged
                        // flags.
                        cacheAndNotify(null, flagResult, connectionError);
                    }

                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, int flags1, ConnectionError connectionError) {
                        // Categories got are handed on once they are stored (callers read them
                        // from the database); a failure is never persisted, so it goes on here.
                        if (!ConnectionError.isSuccess(connectionError)) {
                            onRequestCategoriesPersisted(categories, flags1, connectionError);
                        }
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, int flags1, ConnectionError connectionError) {
                        // Same flag merge as in onError; here the stored categories go to the
                        // caller with the listener's error, successful or not.
                        int flagResult = flags;
                        if ((flags1 & 0x20000) == 0x20000) {
                            flagResult = flags | 0x20000;
                        }

                        cacheAndNotify(categories, flagResult, connectionError);
                    }

                    @Override
                    public void onNoItems(int flags1, ConnectionError connectionError) {
                        // An empty answer also merges bit 0x20000, and the caller gets null data,
                        // never an empty list.
                        int flagResult = flags;
                        if ((flags1 & 0x20000) == 0x20000) {
                            flagResult = flags | 0x20000;
                        }

                        // It's a success, so there are no items, so no categories. So we notify the callback.
                        if (ConnectionError.isSuccess(connectionError)) {
                            // Any error that isSuccess accepts is turned into NO_ERROR, so callers
                            // see a single success value for an empty result.
                            cacheAndNotify(null, flagResult, ConnectionError.NO_ERROR);
                        }
                        // Else, we notify the callback with the connection error
                        else {
                            cacheAndNotify(null, flagResult, connectionError);
                        }
                    }

                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> hashMap, ConnectionError connectionError) {
                        // The listener gave a callback kind this query never expects; the caller
                        // gets null data, the runWS flags without the 0x20000 merge, and a
                        // BadParameter error naming the query.
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveAllRootCategories : Expected categories but metadatasValues"));
                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> hashMap, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveAllRootCategories : Expected categories but issuesInfo"));
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String s, List<Issue> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveAllRootCategories : Expected categories but got issues and subcategories"));
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String s, List<Issue> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveAllRootCategories : Expected categories but got issues and subcategories persisted"));
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String s, List<Category> list, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveAllRootCategories : Expected categories but got subcategories"));
                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String s, List<Category> list, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveAllRootCategories : Expected categories but got subcategories"));
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String s, List<Title> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveAllRootCategories : Expected categories but got titles and subcategories"));                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String s, List<Title> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveAllRootCategories : Expected categories but got titles and subcategories persisted"));                    }
                });
            }
        };
        // Nothing is fetched here directly; the job and callback go to the root-categories
        // scheduler under the computed id.
        _retrieveAllRootCategoriesScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveCategories(@NonNull final List<String> categoryIds, int flags, @NonNull Callback<List<Category>> callback) {
        // The whole ID list goes into the task id, so the same IDs in another order yield another
        // id.
        String taskId = getTaskId("retrieveCategories", categoryIds);
        Scheduler.Job job = Objects.requireNonNull(_retrieveCategoryByIDsScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Category>> callback, List<Category> data, int flags, @NonNull ConnectionError connectionError) {
                callback.callback(data, flags, connectionError);
            }

            @Override
            public void runDB(int flags) {
                // Reads only the given IDs from the database; IDs absent there are not reported as
                // an error, since the result always goes out with NO_ERROR.
                List<Category> databaseResult = _kkController.getCategoriesWithIds(categoryIds);
                cacheAndNotify(databaseResult, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(int flags) {
                // Unlike the root-categories query, this request has no flags, offset or limit;
                // only the ID list goes to the controller.
                _kkController.requestCategoriesByIDs(categoryIds, new KioskKitCategoriesListener() {
                    @Override
                    public void onError(int i, ConnectionError connectionError) {
                        // The listener's error and flags are dropped, and the caller gets a
                        // BadParameter error with fixed text in their place.
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveCategories : Expected categories but just got an error"));
                    }

                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, int flags1, ConnectionError connectionError) {
                        // Same 0x20000 merge as the other queries: the job's runWS flags plus that
                        // single bit when the listener's flags1 has it set.
                        int flagResult = flags;
                        if ((flags1 & 0x20000) == 0x20000) {
                            flagResult = flags | 0x20000;
                        }

                        // For this query the caller is notified as soon as the categories are got,
                        // with whatever error came with them, not after they are stored.
                        cacheAndNotify(categories, flagResult, connectionError);
                    }

                    // The got callback has already notified the caller, so the persisted callback
                    // adds nothing.
                    @Override
                    public void onRequestCategoriesPersisted(List<Category> list, int i, ConnectionError connectionError) {
                        // We don't care
                    }

                    // For an ID lookup, no items counts as a failure even when the server reports
                    // success, unlike the root-categories and subcategories queries.
                    @Override
                    public void onNoItems(int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveCategories : Expected categories but just got no items error"));
                    }

                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> hashMap, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveCategories : Expected categories but got metadata values"));
                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> hashMap, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveCategories : Expected categories but got issues metadata"));
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String s, List<Issue> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveCategories : Expected categories but got issues and subcategories"));
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String s, List<Issue> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveCategories : Expected categories but got issues and subcategories persisted"));
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String s, List<Category> list, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveCategories : Expected categories but got subcategories"));
                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String s, List<Category> list, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveCategories : Expected categories but got subcategories"));
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String s, List<Title> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveCategories : Expected categories but got titles and subcategories"));
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String s, List<Title> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveCategories : Expected categories but got titles and subcategories persisted"));
                    }
                });
            }
        };
        // Hands the job and callback to the categories-by-IDs scheduler under the computed id.
        _retrieveCategoryByIDsScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveCategoriesBySearchTerm(@NonNull final String searchTerm, int flags, @NonNull Callback<List<Category>> callback) {

        // The search term is used as-is in the task id, so terms that differ only in case or
        // spacing get different ids.
        String taskId = getTaskId("retrieveCategoriesBySearchTerm", searchTerm);
        Scheduler.Job job = Objects.requireNonNull(_retrieveCategoriesBySearchTerm).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Category>> callback, List<Category> data, int flags, @NonNull ConnectionError connectionError) {
                callback.callback(data, flags, connectionError);
            }

            @Override
            public void runDB(int flags) {
                // Searches the local database; like the other database branches it reports
                // NO_ERROR whatever it finds.
                List<Category> databaseResult = _kkController.performLocalCategorySearchWithTerm(searchTerm);
                cacheAndNotify(databaseResult, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(int flags) {


                // The second argument is passed as null; the search listener has one callback, so
                // every web answer, success or failure, reaches cacheAndNotify.
                _kkController.requestCategoriesWithSearchTerm(searchTerm, null, new KioskKitCategoriesSearchListener() {
                    @Override
                    public void onCategoriesWithSearchTermRetrieved(List<Category> categories, String s, ConnectionError connectionError) {
                        // Search results go to the caller with the runWS flags unchanged, since
                        // this listener gives no flags to merge.
                        cacheAndNotify(categories, flags, connectionError);
                    }
                });
            }
        };
        // Hands the job and callback to the search scheduler under the computed id.
        _retrieveCategoriesBySearchTerm.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveCategory(@NonNull final String categoryId, int flags, @NonNull Callback<Category> callback) {
        // The task id is the method name and the single category ID.
        String taskId = getTaskId("retrieveCategory", categoryId);
        Scheduler.Job job = Objects.requireNonNull(_retrieveCategoryByIdScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<Category> callback, Category data, int flags, @NonNull ConnectionError connectionError) {
                callback.callback(data, flags, connectionError);
            }

            @Override
            public void runDB(int flags) {
                // A category missing from the database is passed to the caller as is, still with
                // NO_ERROR.
                Category databaseResult = _kkController.getCategoryWithIdFromDatabase(categoryId);
                cacheAndNotify(databaseResult, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(int flags) {
                // This single-category listener has only got and persisted callbacks, so the
                // caller is notified exactly once, from the got callback.
                _kkController.requestCategoryByID(categoryId, new KioskKitCategoryListener() {
                    @Override
                    public void onRequestCategoryByIdGot(Category category, ConnectionError connectionError) {
                        // No flag merge here: the listener supplies no flags, so the runWS flags
                        // go on unchanged.
                        cacheAndNotify(category, flags, connectionError);
                    }

                    @Override
                    public void onRequestCategoryByIdPersisted(Category category, ConnectionError connectionError) {
                        // We don't care.
                    }
                });
            }
        };
        // Hands the job and callback to the single-category scheduler under the computed id.
        _retrieveCategoryByIdScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveNavigationMenuCategories(int flags, @NonNull Callback<List<Category>> callback) {
        // The task id has no arguments, so every navigation-menu request uses the same id.
        String taskId = getTaskId("retrieveNavigationMenuCategories");
        Scheduler.Job job = Objects.requireNonNull(_retrieveCategoriesForNavigationMenuScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Category>> callback, List<Category> data, int flags, @NonNull ConnectionError connectionError) {
                callback.callback(data, flags, connectionError);
            }

            @Override
            public void runDB(int flags) {
                // The database branch cannot know which categories form the menu, so it reads the
                // ID set that the web branch saved on an earlier successful fetch.
                SharedPreferences sp = _context.getSharedPreferences(CAT_SERVICE_SHARED_PREF, Context.MODE_PRIVATE);

                // Before any successful web fetch the key is absent, so the default empty set is
                // used, and the lookup then finds no categories.
                Set<String> catIDs = sp.getStringSet(NAV_MENU_CATEGORY_SET_KEY, new HashSet<String>());
                // The result holds only IDs still present in the database, and it is reported with
                // NO_ERROR.
                List<Category> databaseResult = _kkController.getCategoriesWithIds(catIDs);
                cacheAndNotify(databaseResult, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(int flags) {
                _kkController.requestCategoriesForNavigationMenu(new KioskKitCategoriesListener() {
                    @Override
                    public void onError(int i, ConnectionError connectionError) {
                        // The listener's error goes to the caller unchanged, with the runWS flags
                        // and no 0x20000 merge.
                        cacheAndNotify(null, flags, connectionError);
                    }

                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, int flags1, ConnectionError connectionError) {
                        // Store this categories IDs in SharedPreferences for next time use
                        Set<String> categoriesIDs = new HashSet<>();

                        // IDs are saved only when there is a list and the fetch succeeded, so a
                        // failed fetch keeps the set saved before it; a successful empty list
                        // saves an empty set.
                        if (categories != null && ConnectionError.isSuccess(connectionError)) {
                            for (Category cat : categories) {
                                categoriesIDs.add(cat.getId());
                            }

                            SharedPreferences sp = _context.getSharedPreferences(CAT_SERVICE_SHARED_PREF, Context.MODE_PRIVATE);
                            // commit writes the set to disk at once, so a database read that
                            // follows sees the new IDs; the boolean commit returns is not checked.
                            sp.edit().putStringSet(NAV_MENU_CATEGORY_SET_KEY, categoriesIDs).commit();
                        }

                        // Flags are merged after saving: the runWS flags, plus bit 0x20000 when
                        // the listener's flags1 has it.
                        int flagResult = flags;
                        if ((flags1 & 0x20000) == 0x20000) {
                            flagResult = flags | 0x20000;
                        }

                        // The caller receives the fetched list, even a null one or one from a
                        // failed fetch, with the listener's error.
                        cacheAndNotify(categories, flagResult, connectionError);
                    }

                    // Persisted categories are not reported to the caller, since the got callback
                    // above already notified it.
                    @Override
                    public void onRequestCategoriesPersisted(List<Category> list, int i, ConnectionError connectionError) {
                    }

                    @Override
                    public void onNoItems(int i, ConnectionError connectionError) {
                        // No items leaves the saved ID set as it was; the caller gets null data
                        // and NO_ERROR for any success, or the listener's error otherwise.
                        cacheAndNotify(null, flags, ConnectionError.isSuccess(connectionError) ? ConnectionError.NO_ERROR : connectionError);
                    }

                    // This and the other empty callbacks below neither save IDs nor call
                    // cacheAndNotify, so a reply of those kinds never reaches the caller from this
                    // job.
                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> hashMap, ConnectionError connectionError) {
                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> hashMap, ConnectionError connectionError) {
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String s, List<Issue> list, List<Category> list1, int i, ConnectionError connectionError) {
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String s, List<Issue> list, List<Category> list1, int i, ConnectionError connectionError) {
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String s, List<Category> list, int i, ConnectionError connectionError) {
                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String s, List<Category> list, int i, ConnectionError connectionError) {
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String s, List<Title> list, List<Category> list1, int i, ConnectionError connectionError) {
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String s, List<Title> list, List<Category> list1, int i, ConnectionError connectionError) {
                    }
                });
            }
        };

        // Hands the job and callback to the navigation-menu scheduler under the computed id.
        _retrieveCategoriesForNavigationMenuScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public void retrieveSubcategoriesInCategory(@NonNull String categoryID, int flags, int limit, int offset, @NonNull Callback<List<Category>> callback) {
        // Passes null fields to the full overload, which hands them on to the controller request.
        retrieveSubcategoriesInCategory(categoryID, flags, limit, offset, null, callback);
    }

    public void retrieveSubcategoriesInCategory(@NonNull final String categoryID, int flags, final int limit, final int offset, final Map<String, Object> fields, @NonNull Callback<List<Category>> callback) {
        // fields is part of the task id, so the same category page asked for with different fields
        // gets its own id.
        String taskId = getTaskId("retrieveSubcategoriesInCategory", categoryID, limit, offset, fields);
        Scheduler.Job job = Objects.requireNonNull(_retrieveSubcategoriesInCategoryScheduler).new Job(taskId, flags) {
            @Override
            public void notifyCB(Callback<List<Category>> callback, List<Category> data, int flags, @NonNull ConnectionError connectionError) {
                callback.callback(data, flags, connectionError);
            }

            @Override
            public void runDB(int flags) {
                // The local database read uses limit and offset, but not fields.
                List<Category> databaseResult = _kkController.getSubcategoriesForCategoryFromDatabase(categoryID, limit, offset);
                cacheAndNotify(databaseResult, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(int flags) {
                // Asks the controller for the category's items of type SUBCATEGORY, passing
                // fields, then offset before limit, and a fixed true flag.
                _kkController.requestItemsForCategory(categoryID, fields, offset, limit, true, ConnectionGlobals.CategoryItemsType.SUBCATEGORY, new KioskKitCategoriesListener() {
                    @Override
                    public void onError(int flags1, ConnectionError connectionError) {
                        // Same 0x20000 merge into the runWS flags, then null data with the
                        // listener's error.
                        int flagResult = flags;
                        if ((flags1 & 0x20000) == 0x20000) {
                            flagResult = flags | 0x20000;
                        }

                        cacheAndNotify(null, flagResult, connectionError);
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String s, List<Category> subcategories, int flags1, ConnectionError connectionError) {
                        int flagResult = flags;
                        if ((flags1 & 0x20000) == 0x20000) {
                            flagResult = flags | 0x20000;
                        }

                        // The subcategories go to the caller as soon as they are got, with the
                        // merged flags and the listener's error, without waiting for them to be
                        // stored.
                        cacheAndNotify(subcategories, flagResult, connectionError);
                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String s, List<Category> list, int i, ConnectionError connectionError) {
                        // We don't care.
                    }

                    @Override
                    public void onNoItems(int flags1, ConnectionError connectionError) {
                        // Same as root categories: an empty answer merges bit 0x20000 and gives
                        // null data.
                        int flagResult = flags;
                        if ((flags1 & 0x20000) == 0x20000) {
                            flagResult = flags | 0x20000;
                        }

                        // It's a success, so there are no items, so no categories. So we notify the callback.
                        if (ConnectionError.isSuccess(connectionError)) {
                            // Any error isSuccess accepts becomes NO_ERROR, so an empty
                            // subcategory page reads as a plain success.
                            cacheAndNotify(null, flagResult, ConnectionError.NO_ERROR);
                        }
                        // Else, we notify the callback with the connection error
                        else {
                            cacheAndNotify(null, flagResult, connectionError);
                        }
                    }

                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> hashMap, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveSubcategoriesInCategory : Expected subcategories but metadatasValues"));
                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> hashMap, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveSubcategoriesInCategory : Expected subcategories but issuesInfo"));
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String s, List<Issue> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveSubcategoriesInCategory : Expected subcategories but got issues and subcategories"));
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String s, List<Issue> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveSubcategoriesInCategory : Expected subcategories but got issues and subcategories persisted"));
                    }

                    @Override
                    public void onRequestCategoriesGot(List<Category> list, int flags1, ConnectionError connectionError) {
                        // A plain categories reply is the wrong kind for a subcategory request, so
                        // the caller gets null data and a BadParameter error.
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveSubcategoriesInCategory : Expected categories but got subcategories"));
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> list, int flags1, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveSubcategoriesInCategory : Expected categories but got categories"));
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String s, List<Title> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveSubcategoriesInCategory : Expected subcategories but got titles and subcategories"));
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String s, List<Title> list, List<Category> list1, int i, ConnectionError connectionError) {
                        cacheAndNotify(null, flags, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter,
                                "retrieveSubcategoriesInCategory : Expected subcategories but got titles and subcategories persisted"));
                    }
                });
            }
        };
        // Hands the job and callback to the subcategories scheduler under the computed id.
        _retrieveSubcategoriesInCategoryScheduler.schedule(taskId, flags, job, callback);
    }

}
