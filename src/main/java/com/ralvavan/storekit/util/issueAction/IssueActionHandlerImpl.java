/*
 * Drives one issue through purchase, download and reading for a caller-supplied listener. start
 * fetches the issue, picks its best content source and hands both to actionBuy, which buys an
 * unacquired issue and then calls actionDownload. actionDownload reads an already readable source
 * directly, or downloads it and calls actionRead on the first readable part or on completion. The
 * flags given to start gate the steps: bit 1 allows buying, bit 2 downloading and bit 4 reading,
 * and a step whose bit is missing ends the chain with onComplete. start stores the activity,
 * context, extras and flags that later steps use, so it runs first.
 */
package com.ralvavan.storekit.util.issueAction;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.detailview.SKHighlightButtonsControllerInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.tracking.SKTrackingImpl;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.HashMap;
import java.util.Map;

public class IssueActionHandlerImpl<L extends IssueActionHandler.ActionListener> implements IssueActionHandler {

    /**
     * Set from the activity in start; used to choose the source and to reach ZaveDownloadManager.
     */
    protected Context _appContext;
    protected L _listener;
    /**
     * Needed by the buy and read calls; stays null until start has run.
     */
    private Activity _activity;

    private IssueManagerInterface _issueManager;

    private TitleServiceInterface _titleService;
    private Map<String, Object> _readerExtras;
    /**
     * Step mask from start; every listener callback receives this value unchanged.
     */
    protected int _flags;
    /**
     * Set by cancel() and never cleared, so once canceled an instance starts no further steps.
     */
    private boolean _isCanceled = false;

    /**
     * Looks up the issue manager and title service from the application singleton once, at
     * construction.
     */
    public IssueActionHandlerImpl(L listener) {
        _listener = listener;
        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
        _titleService = StoreKitApplication.getInstance().getKioskKitServiceFactory().getTitleService();
    }

    @Override
    public void start(@NonNull final Activity activity, @NonNull final String issueKey, final Map<String, Object> readerExtras, int flags, KioskDialogListener listener) {
        // A cancel before start reports onCancel and leaves the activity, context and flags unset.
        if (checkIsCanceled()) {
            return;
        }
        _activity = activity;
        _appContext = activity.getApplicationContext();
        _readerExtras = readerExtras;
        _flags = flags;

        _issueManager.setReadDialogListener(listener);

        // The callback can run more than once, first with a cached result and then with a fresh
        // one.
        _issueManager.retrieveIssueKiosk(issueKey, 259, new Callback<IssueKiosk>() {
            // Keeps the last non-null issue across invocations: if the cached call carried an
            // issue and the fresh call returns null with an error, the purchase still goes ahead
            // with the cached issue.
            IssueKiosk issueTmp;

            @Override
            public void callback(@Nullable IssueKiosk issue, int flags, @NonNull ConnectionError connectionError) {
                if (checkIsCanceled()) {
                    return;
                }
                if (issue != null) {
                    issueTmp = issue;
                }

                // 0x10000 marks a cached result; wait for the fresh one
                if ((flags & 0x10000) == 0) {
                    if (issueTmp != null) {
                        // The CONTENT source chosen here is passed unchanged to every later step.
                        final SourceKiosk sourceKiosk = IssueKioskUtils.getBestSource(_appContext, issueTmp, SourceInfo.SourceType.CONTENT);
                        actionBuy(issueTmp, sourceKiosk, _listener);
                    } else if (_listener != null) {
                        // Reached only when neither the cached nor the fresh call produced an
                        // issue.
                        _listener.onError(connectionError);
                    }
                }
            }
        });
    }

    @Override
    public void cancel() {
        // Only raises the flag; a purchase or download already requested keeps going, and the next
        // step to check the flag returns and reports onCancel.
        _isCanceled = true;
    }

    protected void actionBuy(final IssueKiosk issueKiosk, final SourceKiosk sourceKiosk, final L listener) {
        if (checkIsCanceled()) {
            return;
        }

        // An acquired issue skips purchase whether or not bit 1 is set. With flags 3 and an
        // unacquired issue: onAcquiring, buy, then download; reading ends with onComplete because
        // bit 4 is clear.
        if (issueKiosk.isAcquired()) {
            actionDownload(issueKiosk, sourceKiosk, listener);
        } else if (hasFlag(1)) {
            if (listener != null) {
                listener.onAcquiring(_flags);
            }
            // Restricted access ends the chain after onAcquiring with onRestrictedAccess and
            // onComplete, and no purchase is attempted.
            if (issueKiosk.isRestrictedAccess()) {
                if (listener != null) {
                    listener.onRestrictedAccess();
                    listener.onComplete(_flags);
                }
                return;
            }
            _issueManager.buy(_activity, issueKiosk, sourceKiosk.getType(), sourceKiosk.getFormatType(), new KioskKitPurchaseListener() {
                @Override
                public void onPurchaseCompleted(String issueId, String externalUrl) {
                    track(issueKiosk, sourceKiosk, 11);
                    // Cached title data is dropped after the purchase, before the download starts.
                    _titleService.invalidateCaches();
                    actionDownload(issueKiosk, sourceKiosk, listener);

                }

                @Override
                public void onPurchaseFailed(String issueId, ConnectionError error, boolean isCanceledByUser) {
                    track(issueKiosk, sourceKiosk, 12);
                    if (listener != null) {
                        // Both a failed purchase and a purchase the user canceled reach the
                        // listener as onError with no ConnectionError.
                        listener.onError(null);
                    }
                }
            });
        } else {
            // Not acquired and bit 1 clear: the chain stops here.
            if (listener != null) {
                listener.onComplete(_flags);
            }
        }
    }

    protected void actionDownload(final IssueKiosk issueKiosk, final SourceKiosk sourceKiosk, final L listener) {
        if (checkIsCanceled()) {
            return;
        }

        // This listener is registered only when a download starts below. It removes itself on the
        // first completed, failed or canceled event for this source, or when the source cannot be
        // retrieved.
        final ZaveDownloadManager.ZaveDownloadManagerListener downloadListener = new ZaveDownloadManager.ZaveDownloadManagerListener() {
            // Ensures onDownloading is sent at most once, on the first progress event this
            // listener receives.
            Boolean isDownloadLaunched = false;
            boolean isReadLaunched = false;

            @Override
            public void onProgressChanged(String sourceKey, HashMap<String, Object> stringObjectHashMap, int current, int total) {
                if (listener != null && !isDownloadLaunched) {
                    isDownloadLaunched = true;
                    listener.onDownloading(_flags);
                }
            }

            @Override
            public void onFirstPartCompleted(String sourceKey, HashMap<String, Object> object, boolean isAllReadyCompletet) {
                // Reading can begin before the download finishes once the first part makes the
                // source readable; isReadLaunched then stops onCompleted from opening the reader a
                // second time.
                if (sourceKey.contains(sourceKiosk.getId()) && sourceKiosk.isReadable()) {
                    if (listener != null && !isReadLaunched) {
                        isReadLaunched = true;
                        actionRead(issueKiosk, sourceKiosk, listener);
                    }
                }
            }

            @Override
            public void onCompleted(String sourceKey, HashMap<String, Object> object) {
                // Keys are matched with contains, so any key that includes the source id counts as
                // this source.
                if (sourceKey.contains(sourceKiosk.getId())) {
                    track(issueKiosk, sourceKiosk, 15);
                    if (listener != null && !isReadLaunched) {
                        isReadLaunched = true;
                        actionRead(issueKiosk, sourceKiosk, listener);
                    }
                    // Unregisters after completion so events from later downloads no longer reach
                    // this listener.
                    ZaveDownloadManager.getInstance(_appContext).removeListener(this);
                }
            }

            @Override
            public void onExceptionOccurred(String sourceKey, HashMap<String, Object> object, Exception e) {
                if (sourceKey.contains(sourceKiosk.getId())) {
                    track(issueKiosk, sourceKiosk, 14, e);
                    if (listener != null) {
                        listener.onError(null);
                    }
                    ZaveDownloadManager.getInstance(_appContext).removeListener(this);
                }
            }

            @Override
            public void onCanceled(String sourceKey, HashMap<String, Object> object) {
                // A canceled download is only tracked and unregistered; the handler's listener
                // gets no call.
                if (sourceKey.contains(sourceKiosk.getId())) {
                    track(issueKiosk, sourceKiosk, 16);
                    ZaveDownloadManager.getInstance(_appContext).removeListener(this);
                }
            }
        };

        // A source that is already readable is read at once, and the download listener is never
        // registered.
        if (sourceKiosk.isReadable()) {
            actionRead(issueKiosk, sourceKiosk, listener);
        } else if (hasFlag(2)) {
            // The listener is added before the download is requested, so the first events from
            // that request reach it.
            ZaveDownloadManager.getInstance(_appContext).addListener(downloadListener);
            _issueManager.download(_appContext, issueKiosk, sourceKiosk.getId(), new KioskKitSourceListener() {
                @Override
                public void onSourceRetrieved(Issue issue, Source source, ConnectionError connectionError) {
                    // On success nothing happens here; the chain continues from downloadListener's
                    // events.
                    if (!ConnectionError.isSuccess(connectionError)) {
                        ZaveDownloadManager.getInstance(_appContext).removeListener(downloadListener);
                        if (listener != null) {
                            listener.onError(connectionError);
                        }
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onComplete(_flags);
            }
        }
    }

    protected void actionRead(IssueKiosk issue, SourceKiosk source, final L listener) {
        if (checkIsCanceled()) {
            return;
        }

        // Bit 4 allows opening the reader; without it the chain ends with onComplete only.
        if (hasFlag(4)) {

            if (listener != null) {
                listener.onReading(_flags);
            }
            track(issue, source, 17);
            _issueManager.read(_activity, issue, source.getId(), _readerExtras);
            // onComplete follows as soon as read() returns.
            if (listener != null) {
                listener.onComplete(_flags);
            }
        } else if (listener != null) {
            listener.onComplete(_flags);
        }
    }

    /**
     * Checks whether the given flag is set in the current flags
     *
     * @param flag flag
     */
    protected boolean hasFlag(int flag) {
        // All bits of flag must be set: with _flags 6, hasFlag(2) is true (6 & 2 = 2), hasFlag(1)
        // is false, and hasFlag(3) is false because 6 & 3 = 2.
        return (_flags & flag) == flag;
    }

    /**
     * Notifies the listener from the constructor, not the per-step listener parameter, and does so
     * on every check made after cancel(), so onCancel can arrive more than once.
     */
    protected boolean checkIsCanceled() {
        if (isCanceled()) {
            if (_listener != null) {
                _listener.onCancel();
            }
        }
        return isCanceled();
    }

    public boolean isCanceled() {
        return _isCanceled;
    }

    public void getTitle(String titleKey, final SKHighlightButtonsControllerInterface.TitleListener listener) {
        _titleService.retrieveTitleByBundleID(titleKey, 259, new Callback<Title>() {
            @Override
            public void callback(@Nullable Title title, int flags, @NonNull ConnectionError connectionError) {
                // Forwards any result that carries a title, cached or fresh, and also a fresh
                // error-free result with a null title. A cached result without a title, or a
                // failed fresh one, is dropped.
                if (title != null || (((flags & 0x10000) == 0) && ConnectionError.ConnectionErrorType.NoError == connectionError.getType())) {
                    if (listener != null) {
                        listener.onTitleGot(title, flags, connectionError);
                    }
                }
            }
        });
    }

    private void track(Issue issue, Source sourceRef, int eventType) {
        track(issue, sourceRef, eventType, null);
    }

    private void track(final Issue issueRef, final Source sourceRef, final int eventType, final Exception e) {
        getTitle(issueRef.getTitleBundleId(), new SKHighlightButtonsControllerInterface.TitleListener() {
            // The title callback can fire for both the cached and the fresh result; this flag
            // makes each call to track send at most one event.
            boolean isTracked = false;

            @Override
            public void onTitleGot(Title title, int flags, ConnectionError connectionError) {
                if (title != null && !isTracked) {
                    isTracked = true;
                    onTrackEvent(title, issueRef, sourceRef, eventType, e);
                }
            }
        });
    }

    /**
     * Builds one kiosk element event with the title, issue, source, optional exception and the
     * detail view name, then hands it to the tracking controller from the application's controller
     * factory.
     */
    public void onTrackEvent(Title titleRef, Issue issueRef, final Source sourceRef, int eventType, Exception e) {
        ISKTracking skTrackingController = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
        skTrackingController.onTrackEvent(skTrackingController.createKioskElementEvent()
                .setIssueRef(issueRef)
                .setTitleRef(titleRef)
                .setSourceRef(sourceRef)
                .setException(e)
                .setCurrentViewName(SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.detailview.name())
                .setType(eventType));
    }


}
