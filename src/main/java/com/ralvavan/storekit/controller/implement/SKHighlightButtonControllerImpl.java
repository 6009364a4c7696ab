/*
 * Carries out the actions behind the highlight buttons: buying, downloading, cancelling, deleting
 * and reading an issue, plus fetching a title and checking subscription state. It does this by
 * delegating to the issue and subscription managers and the title service taken from
 * application-wide factories. Each tracked action goes through trackOnMoreInformationEvent, which
 * first fetches the issue's title by bundle id with getTitle and only then hands the event to the
 * TrackListener. Downloads attach a per-call listener to the shared ZaveDownloadManager; it
 * filters events by source id and removes itself on the final event. Subscription state comes from
 * two chained requests whose partial answers are held back from the listener.
 */
package com.ralvavan.storekit.controller.implement;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.detailview.SKHighlightButtonsControllerInterface;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SKHighlightButtonControllerImpl implements SKHighlightButtonsControllerInterface {

    private Context _context;
    protected TitleServiceInterface _titleService;
    protected IssueManagerInterface _issueManager;
    private SubscriptionManagerInterface _subscriptionManager;

    /**
     * Looks up the subscription and issue managers and the title service once, from the factories
     * held by StoreKitApplication, so those factories must already be set before construction, as
     * SplashscreenStoreKitController.initializeServices does.
     */
    public SKHighlightButtonControllerImpl(Context context) {
        _context = context;
        _subscriptionManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getSubscriptionManager();
        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
        _titleService = StoreKitApplication.getInstance().getKioskKitServiceFactory().getTitleService();
    }

    /**
     * Passes the source's type and format to the issue manager and turns the purchase result into
     * listener calls. Tracking is sent only when a purchase listener is given, with action code 11
     * on success and 12 on failure.
     */
    @Override
    public void buy(@NonNull final Activity activity, final IssueKiosk issueKiosk, final SourceKiosk sourceKiosk, final PurchaseListener listener,
                    final TrackListener trackListener) {
        _issueManager.buy(activity, issueKiosk, sourceKiosk.getType(), sourceKiosk.getFormatType(),
                new KioskKitPurchaseListener() {
                    @Override
                    public void onPurchaseCompleted(final String sku, final String receiptId) {
                        // Runs after every completed purchase, even when no listener was given.
                        _titleService.invalidateCaches();
                        if (listener != null) {
                            trackOnMoreInformationEventWithTitle(issueKiosk, sourceKiosk, 11, trackListener);
                            listener.onIssueBoughtSucceed(receiptId);
                        }
                    }

                    @Override
                    public void onPurchaseFailed(final String sku, final ConnectionError connectionError, boolean isUserCancelled) {
                        // A user cancel takes this same failure path; isUserCancelled is not
                        // passed on to the listener.
                        if (listener != null) {
                            trackOnMoreInformationEventWithTitle(issueKiosk, sourceKiosk, 12, trackListener);
                            listener.onIssueBoughtFailed(connectionError);
                        }
                    }
                });
    }

    /**
     * Tracks with action code 16, the same code onCanceled in download sends, then asks the issue
     * manager to cancel by source id.
     */
    @Override
    public void cancelDownload(IssueKiosk issueKiosk, SourceKiosk sourceKiosk, TrackListener trackListener) {
        trackOnMoreInformationEventWithTitle(issueKiosk, sourceKiosk, 16, trackListener);
        _issueManager.cancelDownload(_context, issueKiosk, sourceKiosk.getId());
    }

    @Override
    public void delete(IssueKiosk issueKiosk) {
        _issueManager.deleteZaves(issueKiosk);
    }

    /**
     * Tracks action code 13 at the start, then listens on the shared ZaveDownloadManager and
     * starts the download. Success tracks 15, an exception tracks 14 together with the exception,
     * and a cancel tracks 16. The listener belongs to this one call and is dropped on the first
     * completion, error or cancel with a matching id.
     */
    @Override
    public void download(final IssueKiosk issueKiosk, final SourceKiosk sourceKiosk, final DownloadListener listener,
                         final TrackListener trackListener) {
        trackOnMoreInformationEventWithTitle(issueKiosk, sourceKiosk, 13, trackListener);
        // The listener is added to the shared download manager before the download starts, so
        // early events reach it. It removes itself after the completion, error or cancel of this
        // download, or when the source cannot be retrieved.
        final ZaveDownloadManager.ZaveDownloadManagerListener zaveListener = new ZaveDownloadManager.ZaveDownloadManagerListener() {

            @Override
            public void onCompleted(final String zaveID, HashMap<String, Object> userInfo) {
                // Matching is by substring: any download whose id contains this source's id
                // counts. Events for other ids are ignored, and the listener stays registered for
                // them.
                if (zaveID.contains(sourceKiosk.getId())) {
                    if (listener != null) {
                        trackOnMoreInformationEventWithTitle(issueKiosk, sourceKiosk, 15, trackListener);
                        listener.onIssueDownloadSuccess(sourceKiosk.getId());
                    }
                    // Removed even when no listener was given, so a finished download never leaves
                    // this listener attached to the singleton.
                    ZaveDownloadManager.getInstance(_context).removeListener(this);
                }
            }

            @Override
            public void onProgressChanged(final String zaveID, HashMap<String, Object> userInfo, int progress, int fileSize) {
            }

            @Override
            public void onExceptionOccurred(final String zaveID, HashMap<String, Object> userInfo,
                                            Exception exception) {
                if (zaveID.contains(sourceKiosk.getId())) {
                    if (listener != null) {
                        trackOnMoreInformationEventWithTitle(issueKiosk, sourceKiosk, exception, 14, trackListener);
                        listener.onIssueDownloadFailed(sourceKiosk.getId(), exception);
                    }
                    ZaveDownloadManager.getInstance(_context).removeListener(this);
                }
            }

            @Override
            public void onFirstPartCompleted(final String zaveID, HashMap<String, Object> userInfo, boolean hasContentStatesZip) {
                // The first part is not a final event, so the listener stays registered for the
                // later completion, error or cancel, and no tracking is sent here.
                if (zaveID.contains(sourceKiosk.getId())) {
                    if (listener != null) {
                        listener.onIssueFirstPartCompleted(sourceKiosk.getId());
                    }
                }
            }

            @Override
            public void onCanceled(final String zaveID, HashMap<String, Object> userInfo) {
                if (zaveID.contains(sourceKiosk.getId())) {
                    if (listener != null) {
                        trackOnMoreInformationEventWithTitle(issueKiosk, sourceKiosk, 16, trackListener);
                        listener.onIssueDownloadCanceled(sourceKiosk.getId());
                    }
                    ZaveDownloadManager.getInstance(_context).removeListener(this);
                }
            }
        };
        ZaveDownloadManager.getInstance(_context).addListener(zaveListener);
        _issueManager.download(_context, issueKiosk, sourceKiosk.getId(), new KioskKitSourceListener() {

            @Override
            public void onSourceRetrieved(Issue issue, Source source, ConnectionError connectionError) {
                // Only a failed source lookup is handled here; on success the download manager
                // events above carry the outcome.
                if (!ConnectionError.isSuccess(connectionError)) {
                    ZaveDownloadManager.getInstance(_context).removeListener(zaveListener);
                    if (listener != null) {
                        // This failure passes no exception and sends no tracking event. The id
                        // comes from the returned source and is null when no source came back.
                        listener.onIssueDownloadFailed(source != null ? source.getId() : null, null);
                    }
                }
            }
        });

    }

    /**
     * Forwards the answer when a title arrived, or when the answer is final (partial bit clear)
     * with no error, even if the title is then null. A partial answer without a title, and any
     * error without a title, are dropped. Example: title null with flags 0x10000 is dropped; title
     * null with flags 0 and NoError reaches onTitleGot(null, 0, error).
     */
    @Override
    public void getTitle(String bundleId, final TitleListener listener) {
        _titleService.retrieveTitleByBundleID(bundleId, 259, new Callback<Title>() {
            @Override
            public void callback(@Nullable Title title, int flags, @NonNull ConnectionError connectionError) {
                // 0x10000 marks partial data
                if (title != null || ((0x10000 & flags) == 0 && ConnectionError.ConnectionErrorType.NoError == connectionError.getType())) {
                    if (listener != null) {
                        listener.onTitleGot(title, flags, connectionError);
                    }
                }
            }
        });
    }

    /**
     * Reads the linked state from the KioskKitController singleton's user data on every call;
     * nothing is cached here.
     */
    @Override
    public boolean isAccountLinked() {
        return KioskKitController.getInstance(_context).getUserData().isLinked();
    }

    /**
     * Answers in two steps: first the user's own subscriptions for the title, and only if none are
     * found, the title's subscription offers. The listener gets (hasSubscription, isSubscribed):
     * (true, true) when the user is subscribed, otherwise (offers with a price exist, false).
     * Partial answers never reach the listener. With a null listener, no request beyond the first
     * is made.
     */
    @Override
    public void isSubscribed(final String titleID, final SubscriptionListener listener) {
        _subscriptionManager.retrieveUserSubscriptionsByTitleID(titleID, 259, new Callback<List<Product>>() {

            // Lives on the callback object, so a true set by one call is kept for later calls of
            // the same callback. For example, products found in a partial answer still count when
            // the final answer comes back empty.
            boolean _isSubscribed = false;

            @Override
            public void callback(@Nullable List<Product> products, int flag, @NonNull ConnectionError connectionError) {
                if (listener != null) {
                    if (products != null && !products.isEmpty() && connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        _isSubscribed = true;
                    }
                    // Only the final answer decides the outcome; a partial one just records what
                    // it found.
                    if ((0x10000 & flag) == 0) {
                        if (_isSubscribed) {
                            listener.onSubscriptionStatusGot(true, true);
                        } else {
                            // Reached only when the final answer found no user subscription, so
                            // every report from this nested callback has isSubscribed false.
                            _subscriptionManager.retrieveSubscriptionsByTitleID(titleID, false, 259, new Callback<List<Product>>() {

                                boolean _hasSubscription = false;

                                @Override
                                public void callback(@Nullable List<Product> products, int flag, @NonNull ConnectionError connectionError) {
                                    // Keep only products that have a price
                                    List<Product> productList = new ArrayList<Product>();

                                    if (products != null) {
                                        for (Product product : products) {
                                            if (product.getSku() != null && !TextUtils.isEmpty(product.getSku().getPrice())) {
                                                productList.add(product);
                                            }
                                        }
                                    }
                                    // Offers count only when the answer carries no error, even if
                                    // priced products came back with it.
                                    if (!productList.isEmpty() && connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        _hasSubscription = true;
                                    }

                                    if ((0x10000 & flag) == 0) {
                                        listener.onSubscriptionStatusGot(_hasSubscription, _isSubscribed);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

    }

    /**
     * Tracks action code 17, then sets the dialog listener on the issue manager before calling
     * read, so the manager already holds it when read starts.
     */
    @Override
    public void read(final IssueKiosk issueKiosk, Activity activity, final SourceKiosk sourceKiosk, Map<String, Object> extraProperties,
                     final KioskDialogListener listener, final TrackListener trackListener) {
        trackOnMoreInformationEventWithTitle(issueKiosk, sourceKiosk, 17, trackListener);
        _issueManager.setReadDialogListener(listener);
        _issueManager.read(activity, issueKiosk, sourceKiosk.getId(), extraProperties);
    }

    /**
     * Fetches the issue's title through getTitle and sends the track event only once a non-null
     * title arrives; a final answer without a title sends nothing. The event carries the issue,
     * source, exception and action code as given.
     */
    protected void trackOnMoreInformationEvent(final Issue issue, final Source source, final Exception exception,
                                               final int actionType, final TrackListener listener) {
        final Issue issueRef = issue;
        TitleListener titleListener = new TitleListener() {
            @Override
            public void onTitleGot(Title title, int flag, ConnectionError connectionError) {
                if (title != null) {
                    listener.onTrackEvent(title, issueRef, source, exception, actionType);
                }
            }
        };
        getTitle(issueRef.getTitleBundleId(), titleListener);
    }

    /**
     * Variant for actions without an exception; it passes null for the exception.
     */
    protected void trackOnMoreInformationEventWithTitle(final Issue issue, final Source source, final int actionType, final TrackListener listener) {
        trackOnMoreInformationEvent(issue, source, null, actionType, listener);
    }

    /**
     * Same as calling trackOnMoreInformationEvent directly. In this class, only the download error
     * path uses it, since that is the one caller holding an exception.
     */
    protected void trackOnMoreInformationEventWithTitle(final Issue issue, final Source source, final Exception exception, final int actionType,
                                                        final TrackListener listener) {
        trackOnMoreInformationEvent(issue, source, exception, actionType, listener);
    }
}
