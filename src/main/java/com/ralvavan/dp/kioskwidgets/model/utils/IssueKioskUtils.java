/*
 * Rebuilds each issue source's download state from the zave download manager and builds cover URLs
 * and file paths for issues. bindIssue resets every source's flags and refills them from the
 * manager, optionally also checking legacy file paths; asyncBindIssue runs it on a background task
 * and notifies each issue's observers as that issue finishes. getBestSource picks a source through
 * ZaveMatcher, and the cover helpers configure the CoverManager URL provider. Zave ids have the
 * form "_" + issue id + "_" + source id, which getZaveId builds and the two parsers split apart.
 */
package com.ralvavan.dp.kioskwidgets.model.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.log.IssueLogMapper;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.ZaveMatcher.ZaveInfo;
import com.ralvavan.dp.kioskwidgets.model.utils.ZaveMatcher.ZaveMatcher;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.framework.event.LogEvent;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class IssueKioskUtils {


    public static int[] _smallestWidthCategoryList = {
            320,
            480,
            600,
            720};
    /**
     * Progress is a 0 to 100 percentage; bindIssue writes DOWNLOAD_COMPLETED to mark a part as
     * fully present, and isDownloaded compares with the same 100.
     */
    public static final int DOWNLOAD_START = 0;
    public static final int DOWNLOAD_COMPLETED = 100;
    public static int _targetSmallestWidthWithDP = -1;
    public static int _targetSmallestWidthWithDPCategory = -1;
    public static Point _targetDeviceSize;
    public static float _deviceDiagonalInches = -1;
    public static float _deviceRatio = -1;

    /**
     * A null issue is ignored; otherwise it is wrapped in a one-item list and bound through the
     * list overload.
     */
    public static void asyncBindIssue(final Context context, @Nullable final IssueKiosk issue) {
        if (issue != null) {
            List<IssueKiosk> list = new ArrayList<>();
            list.add(issue);

            asyncBindIssue(context, list);
        }
    }

    /**
     * Binds the issues on an AsyncTask and returns at once, so execute must be called on the UI
     * thread as AsyncTask requires. A null or empty list starts no task.
     */
    public static void asyncBindIssue(final Context context, @Nullable final List<IssueKiosk> issues) {

        if (issues == null || issues.isEmpty()) {
            return;
        }

        // Copied so that changes the caller makes to its own list after this call do not affect
        // the loop or the log; the issues themselves are shared.
        final List<IssueKiosk> listCopy = new ArrayList<>(issues);

        new AsyncTask<Void, IssueKiosk, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // bindIssue runs here off the main thread, and publishProgress hands each issue to
                // onProgressUpdate on the UI thread right after it is bound, so observers see
                // issues one at a time.
                for (IssueKiosk currentIssue : listCopy) {
                    IssueKioskUtils.bindIssue(context, currentIssue);
                    publishProgress(currentIssue);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // After all issues are bound, posts one INFO event; the JSON of the copied list is
                // wrapped in a Callable rather than computed here.
                new LogEvent.LogEventBuilder(LogEvent.INFO)
                        .addTags("data", "bindIssue")
                        .message("IssueKioskUtils.asyncBindIssue")
                        .processData(new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                return IssueLogMapper.transformToJson(listCopy);
                            }
                        })
                        .build().post();
            }

            @Override
            protected void onProgressUpdate(IssueKiosk... values) {
                super.onProgressUpdate(values);
                //Each times that the issues is bind notify observers
                values[0].notifyObservers();
            }
        }.execute();
    }

    /**
     * Binded is false while the sources are processed and set true only at the end. The checks run
     * in order and later ones overwrite earlier ones, so a running task's live progress replaces
     * the values a finished-file check wrote. The issue's source map must not be null.
     */
    public static void bindIssue(Context context, @Nullable IssueKiosk issue) {
        if (issue != null) {
                // Setting download informations
            issue.setBinded(false);

            Map<String, SourceKiosk> sourcesKiosk = issue.getSourcesKiosk();

            // For each source
            SourceKiosk sourceKiosk;
            String zaveId;
            for (Map.Entry<String, SourceKiosk> entry : sourcesKiosk.entrySet()) {
                // Every source is first reset to not started, not downloading, not downloaded, not
                // readable and progress 0, so a source with no download record ends in that state.
                sourceKiosk = entry.getValue();

                // The key the manager is queried with, e.g. issue 123 and source abc give
                // "_123_abc".
                zaveId = getZaveId(issue, sourceKiosk.getId());
                // IssueByIssue progress informations
                sourceKiosk.setDownloadStarted(false);
                sourceKiosk.setDownloading(false);
                sourceKiosk.setDownloaded(false);
                sourceKiosk.setDownloadCancelling(false);
                sourceKiosk.setGlobalDownloadProgress(0);
                sourceKiosk.setFirstPartDownloadProgress(0);
                sourceKiosk.setReadable(false);

                // Check if first issue part is downloaded
                if (ZaveDownloadManager.getInstance(context).isFirstPartDownloaded(zaveId)) {
                    // A finished first part alone makes the source readable while the rest is
                    // still missing.
                    sourceKiosk.setFirstPartDownloadProgress(DOWNLOAD_COMPLETED);
                    sourceKiosk.setReadable(true);
                }

                // Check if issue is downloaded
                if (ZaveDownloadManager.getInstance(context).isDownloaded(zaveId)) {
                    // Both progress values go to 100 here as well, which is the state isDownloaded
                    // looks for.
                    sourceKiosk.setDownloaded(true);
                    sourceKiosk.setReadable(true); // Enable isFirstPartDownloaded and isDownloaded features
                    sourceKiosk.setFirstPartDownloadProgress(DOWNLOAD_COMPLETED);
                    sourceKiosk.setGlobalDownloadProgress(DOWNLOAD_COMPLETED);
                }

                // Check if there is a background task started
                if (ZaveDownloadManager.getInstance(context).getTaskFromZaveId(zaveId) != null) {
                    // Background task is started
                    sourceKiosk.setDownloadStarted(true);
                    // A live task marks the source downloading even if files were found above, and
                    // replaces both progress values with the task's own.
                    sourceKiosk.setDownloading(true);
                    sourceKiosk.setDownloadCancelling(false);

                    int currentGlobalProgress = ZaveDownloadManager.getInstance(context).getGlobalProgress(zaveId);
                    // A -1 from the manager becomes 0, so the stored progress stays within 0 to
                    // 100; 35 stays 35.
                    currentGlobalProgress = currentGlobalProgress == -1 ? 0 : currentGlobalProgress;
                    sourceKiosk.setGlobalDownloadProgress(currentGlobalProgress);

                    int currentFirstPartProgress = ZaveDownloadManager.getInstance(context).getFirstPartProgress(zaveId);
                    currentFirstPartProgress = currentFirstPartProgress == -1 ? 0 : currentFirstPartProgress;
                    sourceKiosk.setFirstPartDownloadProgress(currentFirstPartProgress);
                }

            }

            // Legacy files are checked only when this flag is on, only for the CONTENT and PREVIEW
            // sources, and only while global progress is still 0, so a source already marked
            // complete, or with a task reporting progress, is left alone.
            if (IssueManagerImpl.CHECK_LEGACY_FOLDER) {
                SourceKiosk contentSourceKiosk = issue.getSourceKiosk(SourceInfo.SourceType.CONTENT);
                SourceKiosk previewSourceKiosk = issue.getSourceKiosk(SourceInfo.SourceType.PREVIEW);
                // Legacy folders management
                if (contentSourceKiosk != null) {
                    if (contentSourceKiosk.getGlobalDownloadProgress() == 0) {
                        String legacyPath = KioskConstants.buildLegacyIssueFilePath(context, issue.getId());
                        boolean isDownloaded = ZaveDownloadManager.getInstance(context).isDownloaded(issue.getId(), legacyPath);
                        if (isDownloaded) {
                            contentSourceKiosk.setDownloaded(true);
                            contentSourceKiosk.setReadable(true);
                            contentSourceKiosk.setFirstPartDownloadProgress(DOWNLOAD_COMPLETED);
                            contentSourceKiosk.setGlobalDownloadProgress(DOWNLOAD_COMPLETED);
                        }
                    }
                }
                if (previewSourceKiosk != null) {
                    if (previewSourceKiosk.getGlobalDownloadProgress() == 0) {
                        // The preview's legacy file is keyed by the issue id plus "-preview", e.g.
                        // 123-preview, the same suffix getZavePath uses.
                        String legacyPath = KioskConstants.buildLegacyIssueFilePath(context, issue.getId() + "-preview");
                        boolean isDownloaded = ZaveDownloadManager.getInstance(context).isDownloaded(issue.getId() + "-preview", legacyPath);
                        if (isDownloaded) {
                            previewSourceKiosk.setDownloaded(true);
                            previewSourceKiosk.setReadable(true);
                            previewSourceKiosk.setFirstPartDownloadProgress(DOWNLOAD_COMPLETED);
                            previewSourceKiosk.setGlobalDownloadProgress(DOWNLOAD_COMPLETED);
                        }
                    }
                }
            }
            // If anything above throws, this line is not reached and the issue stays marked
            // unbound.
            issue.setBinded(true);
        }
    }

    /**
     * Keys each source by a ZaveInfo built from its screen density, diagonal, kind, resolution,
     * size, format and type, then asks ZaveMatcher for the best key for the requested source type
     * with format UNKNOW. Returns the matching source, or null when the matcher finds none; if two
     * sources give equal keys, the later one replaces the earlier in the map.
     */
    @Nullable
    public static SourceKiosk getBestSource(@NonNull Context context, @NonNull final IssueKiosk issue, @NonNull SourceInfo.SourceType sourceType) {
        Collection<SourceKiosk> issueSources = issue.getSourcesKiosk().values();
        Map<ZaveInfo, SourceKiosk> sources = new HashMap<>();
        for (SourceKiosk s : issueSources) {
            sources.put(new ZaveInfo.Builder<ZaveInfo.Builder>()
                    .setDensity(s.getScreenDensity())
                    .setDiagonal(s.getScreenDiagonal())
                    .setKind(s.getKind())
                    .setResolution(s.getResolution())
                    .setSize(s.getScreenSize())
                    .setSourceFormatType(s.getFormatType())
                    .setSourceType(s.getType())
                    .build(), s);
        }
        ZaveMatcher<ZaveInfo> matcher = new ZaveMatcher<>();
        ZaveInfo zaveInfo = matcher.getBestZaveInfo(context, sources.keySet(), sourceType, SourceInfo.SourceFormatType.UNKNOW);
        if (zaveInfo != null) {
            return sources.get(zaveInfo);
        }

        return null;
    }

    public static List<String> getCoverIdentifierFromBestSource(@NonNull Context context, @NonNull IssueKiosk issue) {
        return getCoverIdentifierFromBestSource(context, issue, false);
    }

    /**
     * Returns the issue's own cover id list as is, without looking at its sources.
     */
    public static List<String> getCoverIdentifierFromBestSource(@NonNull Context context, @NonNull IssueKiosk issue, boolean ignorePreview) {
        return issue.getCoverIdList();
    }

    /**
     * Defaults ignorePreview to true.
     */
    @NonNull
    public static CoverURL getCoverURLFromBestSource(@NonNull Context context,
                                                     @NonNull IssueKiosk issue,
                                                     @NonNull Point size) {
        return getCoverURLFromBestSource(context, issue, size, true);
    }

    /**
     * ignorePreview reaches only getImageURL, so the cached URL is the same either way. Both URLs
     * come from one provider set to the given size, FILL scaling, JPG format, the issue's cover
     * ids and the issue's version.
     */
    @NonNull
    public static CoverURL getCoverURLFromBestSource(@NonNull Context context,
                                                     @NonNull IssueKiosk issue,
                                                     @NonNull Point size,
                                                     boolean ignorePreview){

        List<String> coverFromBestSource = getCoverIdentifierFromBestSource(context, issue);

        CoverManager.UrlProvider urlProvider = CoverManager.getInstance(context)
                .getUrlProvider()
                .setSize(size)
                .setScaleType(Kyashu.ScaleType.FILL)
                .setFormat(Kyashu.Format.JPG)
                .setIds(coverFromBestSource)
                .setVersion(issue.getVersion());

        String cachedURL = urlProvider.getCacheImageURL();

        String notCachedURL = urlProvider.getImageURL(ignorePreview);

        return new CoverURL(cachedURL, notCachedURL);
    }

    /**
     * Returns the text between the first and second underscore, e.g. "_123_abc" gives "123". A
     * null, empty or underscore-free id gives null; otherwise a second underscore must follow the
     * first.
     */
    public static String getIssueIdFromZaveId(String zaveId) {
        if (!TextUtils.isEmpty(zaveId)) {
            int indexFirst = zaveId.indexOf('_');
            if (indexFirst >= 0) {
                int indexSecond = zaveId.indexOf('_', indexFirst + 1);
                return zaveId.substring(indexFirst + 1, indexSecond);
            }
        }
        return null;
    }

    /**
     * Defaults the scale type to FILL.
     */
    public static CoverURL getIssuePreviewUrlsCachedAndNotCached(@NonNull Context context,
                                                                 @NonNull String issueId,
                                                                 @NonNull Point size) {
        return getIssuePreviewUrlsCachedAndNotCached(context, issueId, size, Kyashu.ScaleType.FILL);
    }

    /**
     * Unlike getCoverURLFromBestSource, this sets a single id with no format or version and lets
     * the provider build the CoverURL itself.
     */
    public static CoverURL getIssuePreviewUrlsCachedAndNotCached(@NonNull Context context,
                                                                 @NonNull String issueId,
                                                                 @NonNull Point size,
                                                                 @NonNull Kyashu.ScaleType scaleType) {
        CoverManager.UrlProvider urlProvider = CoverManager.getInstance(context)
                .getUrlProvider()
                .setId(issueId)
                .setSize(size)
                .setScaleType(scaleType);

        return urlProvider.getCoverURL();
    }

    /**
     * An acquired issue shows the read label when its source is readable and the download label
     * otherwise; any other issue shows its price. issueSource is used only for acquired issues, so
     * it may be null when the issue is not acquired.
     */
    public static String getIssueState(@NonNull Context context, @NonNull Issue issue, SourceKiosk issueSource) {
        if (issue.isAcquired()) {
            // Issue is available
            // Issue can be downloaded, currently downloading or ready-to-read
            if (issueSource.isReadable()) {
                return context.getResources().getString(R.string.read);
            } else {
                return context.getResources().getString(R.string.download);
            }
        }

        return issue.getPrice();
    }

    /**
     * Returns everything after the second underscore, e.g. "_123_abc" gives "abc". With only one
     * underscore indexSecond is -1, so the whole id is returned.
     */
    public static String getSourceIdFromZaveId(String zaveId) {
        if (!TextUtils.isEmpty(zaveId)) {
            int indexFirst = zaveId.indexOf('_');
            if (indexFirst >= 0) {
                int indexSecond = zaveId.indexOf('_', indexFirst + 1);
                return zaveId.substring(indexSecond + 1, zaveId.length());
            }
        }
        return null;
    }

    /**
     * The two parsers recover both parts only while the issue id itself holds no underscore.
     */
    @NonNull
    public static String getZaveId(Issue issue, String sourceId) {
        return "_" + issue.getId() + "_" + sourceId;
    }

    /**
     * Returns the legacy path only when checkLegacy is true and the manager reports that file
     * downloaded, and the zave-id path otherwise. For a PREVIEW source the legacy key gets
     * "-preview", e.g. 123-preview, while the new path still uses "_123_" plus the source id. The
     * source id must exist in the issue, since its source is dereferenced.
     */
    @NonNull
    public static String getZavePath(@NonNull Context context, @NonNull IssueKiosk issue, @NonNull String sourceId,  boolean checkLegacy) {
        String issueId = issue.getId();
        SourceKiosk kiosk = issue.getSourceKiosk(sourceId);

        if (kiosk.getType()== SourceInfo.SourceType.PREVIEW)
            issueId = issueId + "-preview";

        String legacyPath = KioskConstants.buildLegacyIssueFilePath(context, issueId);
        String newPath = KioskConstants.buildIssueFilePath(context, getZaveId(issue, sourceId));

        boolean isDownloaded = false;
        if (checkLegacy) {
            isDownloaded = ZaveDownloadManager.getInstance(context).isDownloaded(issueId, legacyPath);
        }
        return isDownloaded ? legacyPath : newPath;
    }

    public static boolean isDownloadable(SourceKiosk sourceKiosk) {
        // Reduces to not downloading and either not readable or global progress under 100:
        // readable after the first part with progress 40 is downloadable, readable at 100 is not.
        return (!sourceKiosk.isDownloading() && !sourceKiosk.isReadable()) || (!sourceKiosk.isDownloading() && sourceKiosk.isReadable() && sourceKiosk.getGlobalDownloadProgress() < 100);
    }

    public static boolean isDownloaded(SourceKiosk sourceKiosk) {
        // True only for a source that is not downloading, is readable and has global progress
        // exactly 100, the state bindIssue sets for a full download.
        return (!sourceKiosk.isDownloading() && sourceKiosk.isReadable() && sourceKiosk.getGlobalDownloadProgress() == 100);
    }

    public static boolean isDownloading(SourceKiosk sourceKiosk) {
        // Unlike the two checks above, this one accepts a null source and returns false for it.
        return sourceKiosk != null && sourceKiosk.isDownloading();
    }

}
