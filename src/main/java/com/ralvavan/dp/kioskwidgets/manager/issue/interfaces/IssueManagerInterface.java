/*
 * Declares the issue layer: buying, downloading and cancelling a download, reading, deleting
 * downloaded zaves, and retrieving IssueKiosk lists by id, title, category, search term, user
 * library, purchases or reading history. It also receives zave download events and memory updates
 * through the two interfaces it extends. Every method returns void, so results come back through
 * Callback objects or listeners. Initialisation takes the listener called to open the reader and a
 * dialog listener.
 */
package com.ralvavan.dp.kioskwidgets.manager.issue.interfaces;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.model.SourceInfo.SourceFormatType;
import com.ralvavan.dp.connection.model.SourceInfo.SourceType;
import com.ralvavan.dp.connection.model.query.IssueCategoryQuery;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl.OnReaderCalledListener;
import com.ralvavan.dp.kioskwidgets.memory.MemoryUpdateListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IssueManagerInterface extends ZaveDownloadManager.ZaveDownloadManagerListener, MemoryUpdateListener {

    /**
     * Told by read when the source must be downloaded before it can be opened.
     */
    interface ReadStateListener {
        void downloadRequired();
    }

    void acquiredFromSubscription(@NonNull IssueKiosk issueKiosk);

    /**
     * The short buy takes only the activity and the issue. The long form also fixes the source
     * type and format type and takes a purchase listener.
     */
    void buy(@NonNull Activity context, @NonNull IssueKiosk issue);

    void buy(@NonNull Activity context, @NonNull IssueKiosk issue, @NonNull SourceType sourceType, @NonNull SourceFormatType formatType, @NonNull KioskKitPurchaseListener listener);

    void cancelDownload(@NonNull Context context, @NonNull IssueKiosk issue, @Nullable String downloadSource);

    void deleteReadingHistoryEntries(@NonNull List<String> ids);

    void deleteZaves(@NonNull IssueKiosk issue);

    void download(@NonNull Context context, @NonNull IssueKiosk issue, @Nullable String downloadSource, @Nullable KioskKitSourceListener listener);

    void setIssueService(@Nullable IssueServiceInterface issueService);

    /**
     * setReadDialogListener takes the same kind of dialog listener on its own.
     */
    void initialize(Context context, OnReaderCalledListener readerCalledListener, KioskDialogListener readDialogListener);

    void invalidateCaches();

    void invalidateQueriesCache();

    void invalidateRequestCache();










    /**
     * readerExtras may be null in both forms of read, and only the second form takes a
     * ReadStateListener.
     */
    void read(@NonNull Activity activity, @NonNull IssueKiosk issue, @NonNull String sourceId, @Nullable Map<String, Object> readerExtras);

    void read(@NonNull Activity activity, @NonNull IssueKiosk issue, @NonNull String sourceId, @Nullable Map<String, Object> readerExtras, IssueManagerInterface.ReadStateListener readStateListener);

    void retrieveIssueKiosk(@NonNull String issueId, int flag, @NonNull Callback<IssueKiosk> callback);

    void retrieveIssueKioskList(@NonNull List<String> issueIds, int flag, @NonNull Callback<List<IssueKiosk>> callback);

    void retrieveIssueKioskListBySearchTerm(String searchTerm, int flag, @NonNull Callback<List<IssueKiosk>> callback);

    /**
     * Category lists come in three forms: a prepared IssueCategoryQuery, a category id with limit,
     * offset and optional custom fields, or a bare category id.
     */
    void retrieveIssueKioskListForCategory(int flag, @NonNull IssueCategoryQuery issueCategoryQuery, @NonNull Callback<List<IssueKiosk>> callback);

    void retrieveIssueKioskListForCategory(@NonNull String categoryId, int flag, int limit, int offset, @Nullable Map<String, Object> customFields, @NonNull Callback<List<IssueKiosk>> callback);

    void retrieveIssueKioskListForCategory(@NonNull String categoryId, int flag, @NonNull Callback<List<IssueKiosk>> callback);

    /**
     * limit and offset page the title's issues, and the three-argument form leaves paging out.
     */
    void retrieveIssueKioskListForTitle(@NonNull String titleId, int flag, int limit, int offset, @NonNull Callback<List<IssueKiosk>> callback);

    void retrieveIssueKioskListForTitle(@NonNull String titleId, int flag, @NonNull Callback<List<IssueKiosk>> callback);

    void retrieveIssueKioskListFromUserLibrary(int flag, int limit, int offset, @Nullable Map<String, Object> issueFields, @NonNull Callback<List<IssueKiosk>> callback);

    /**
     * Purchased issues can be filtered and ordered, and filter, order and customFields may each be
     * null.
     */
    void retrieveIssueKioskListPurchased(int flag, int limit, int offset, @Nullable Map<String, Object> customFields, @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, @NonNull Callback<List<IssueKiosk>> callback);

    void retrieveIssueKioskListPurchased(int flag, @Nullable Map<String, Object> customFields, @NonNull Callback<List<IssueKiosk>> callback);

    void retrieveIssueKioskListWithSearchTerm(String searchTerm, int flag, @Nullable Map<String, Object> issueFields, @NonNull Callback<List<IssueKiosk>> callback);

    /**
     * Fetches the latest issues for several titles in one call, with separate limits for titles
     * and for issues. thresholdDate may be null, and purchased, titleFields and inputFlags are
     * passed as given.
     */
    void retrieveLatestIssuesKioskForTitleIDs(@NonNull List<String> titleIDs, int limitTitle, int limitIssue, @Nullable Date thresholdDate, boolean purchased, int titleFields, int inputFlags, @NonNull Callback<List<IssueKiosk>> callback);

    /**
     * Reading history is paged by limit and offset and is answered with ReadingHistoryEntry
     * objects. deleteReadingHistoryEntries removes entries by id.
     */
    void retrieveReadingHistory(int limit, int offset, int flag, @NonNull Callback<List<ReadingHistoryEntry>> callback);

    void setReadDialogListener(KioskDialogListener listener);

    void setTaskInfoFactory(TaskInfoPushFactory task);
}

