/*
 * Shows one issue as a card: cover, title, author, HTML description, a price label, buy and
 * preview buttons, and buttons that open the issue's paper edition in store apps. setIssueId is
 * the entry point: it looks up the Issue, fetches the kiosk issue (mode 1, then mode 2 on
 * failure), checks the server version on a worker thread and asks the server whether the issue is
 * bound to the user. An observer on the kiosk issue drives the button states and the download
 * progress bar, and opens the reader once a source the user asked for becomes readable. Button
 * taps go through tryOpen, which reads, downloads, claims an owned issue or asks the user to pay
 * with coins. Attaching and detaching the view add and remove the observer and the EventBus
 * registration, and detaching cancels any download still running.
 */
package com.pelnenex.gongchengshibaodian.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.utils.observer.AFIObserver;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.model.OwnedIssue;
import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.net.CCClient;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.ui.RechargeActivity_;
import com.pelnenex.gongchengshibaodian.ui.SignInActivity_;
import com.pelnenex.gongchengshibaodian.ui.model.MemoryCache;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.pelnenex.gongchengshibaodian.utils.ImageLoader2;

import dto.BuyIssueResponse;
import dto.IssueBoundResponse;
import dto.GetIssueInfoResponse;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.IssueBoundStateEvent;
import events.OnlineStateChangedEvent;
import events.ReaderClosedEvent;
import events.CommentEvent;

/**
 * The AndroidAnnotations-generated subclass inflates the layout and injects the fields below, so
 * views are only usable after inflation. Html.ImageGetter lets this view turn inline base64 data
 * URIs into drawables.
 */
@EViewGroup(R.layout.view_issue)
public class IssueView extends LinearLayout implements Html.ImageGetter {
    @App
    EBApp _app;

    @ViewById(android.support.v4.R.id.title)
    TextView _titleText;
    @ViewById(R.id.authorText)
    TextView _authorText;
    @ViewById(R.id.coverView)
    ImageView _coverView;
    @ViewById(R.id.coverContainer)
    CardView _coverContainer;
    @ViewById(R.id.descWeb)
    WebView _descWeb;
    @ViewById(R.id.downloadTimesText)
    TextView _downloadTimesText;

    /**
     * Bound to the preview button; it is visible only when canTrial holds.
     */
    @ViewById(R.id.previewButton)
    Button _trialButton;
    @ViewById(R.id.priceButton)
    Button _priceButton;
    @ViewById(R.id.buyButton)
    Button _buyButton;
    /**
     * Single centred buy button, shown in place of _buyButton and _trialButton when no trial is
     * offered.
     */
    @ViewById(R.id.buyButton_noTrial)
    Button _centerBuyButton;

    /**
     * Store buttons; disablePaperBookButton greys one out when the issue has no SKU id for that
     * store.
     */
    @ViewById(R.id.amazonButton)
    ImageButton _amazonButton;
    @ViewById(R.id.jdButton)
    ImageButton _jdButton;
    @ViewById(R.id.tmallButton)
    ImageButton _tmallButton;

    /**
     * The primary value is the global download progress and the secondary value is the first-part
     * progress.
     */
    @ViewById(R.id.progressBar)
    ProgressBar _progressBar;

    @Bean
    Helper _helper;
    @Bean
    EBClient _client;
    @Bean
    CCClient _ccClient;
    /**
     * Cache that answers isBoundIssue; the event handlers read it to refresh _bound.
     */
    @Bean
    MemoryCache _mc;

    /**
     * Tick drawn left of the price label when the issue counts as purchased.
     */
    @DrawableRes(R.drawable.eb_tick)
    Drawable _eb_tick;

    @StringRes(R.string.app_name)
    String _str_app_name;
    @StringRes(com.ralvavan.kiosk.R.string.free)
    String _str_free;
    @StringRes(com.ralvavan.kiosk.R.string.cancel)
    String _str_cancel;
    @StringRes(R.string.purchase)
    String _str_purchase;
    @StringRes(R.string.purchased)
    String _str_purchased;
    @StringRes(R.string.read_now)
    String _str_read_now;
    @StringRes(R.string.err_failed_to_get_source)
    String _str_err_failed_to_get_source;
    @StringRes(R.string.err_issue_is_in_retrieving)
    String _str_err_issue_is_in_retrieving;

    /**
     * Format strings: the balance message takes the user's coin count, and the confirm message
     * takes the issue price.
     */
    @StringRes(R.string.not_enough_balance)
    String _str_msg_not_enough_balance;
    @StringRes(R.string.confirm_buy_issue)
    String _str_msg_confirm_buy_issue;
    @StringRes(R.string.title_not_enough_balance)
    String _str_title_not_enough_balance;
    @StringRes(R.string.title_confirm_buy)
    String _str_title_confirm_buy;
    @StringRes(R.string.recharge)
    String _str_recharge;

    /**
     * Null until the kiosk controller knows the issue, so code that reads it directly must run
     * after setIssueId or a kiosk callback has set it.
     */
    private Issue _issue;
    /**
     * Set from a retrieval callback; while it is null, tryOpen reports that no source could be
     * fetched.
     */
    private IssueKiosk _kkIssue;
    /**
     * Cached by getSource and getPreviewSource and never cleared, so a view keeps the source it
     * found first.
     */
    private SourceKiosk _bestSource;
    private SourceKiosk _previewSource;
    private String _issueId;
    /**
     * True while a reader is open, which stops a second read call; ReaderClosedEvent clears it.
     */
    private boolean _readerOpened;
    /**
     * Set by a tap when the source is not yet readable, so the observer opens the reader once it
     * becomes readable.
     */
    private boolean _userRequestOpen = false;
    private boolean _previewMode = false;
    /**
     * True when the server reports the issue bound to the user; it is treated like ownership for
     * pricing and opening.
     */
    private boolean _bound;

    /**
     * True between detach and attach; kiosk callbacks that arrive then skip adding the observer,
     * and onAttachedToWindow adds it later.
     */
    private boolean _destroyed;
    /**
     * Written by the version-check callback; it becomes 0 when the version string does not parse
     * and keeps its old value when errCode is nonzero.
     */
    private int _remoteVersion;
    /**
     * While true, the observer leaves the buttons disabled after a download stops.
     */
    private boolean _checkingUpdate;

    public IssueView(Context context) {
        super(context);
    }

    public IssueView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IssueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Needs _issue to be non-null. The cover is requested at the size given by the cover view's
     * layout params, and updateUI runs before the store buttons are adjusted.
     */
    private void doSetIssue() {
        ViewGroup.LayoutParams lp = _coverView.getLayoutParams();
        Point point = new Point(lp.width, lp.height);
        String coverUrl = _app.getKioskKitController().getImageUrl(_issue.getCoverId(), point);
        ImageLoader2.loadImageWithPlaceholder(getContext(), coverUrl, _coverView, R.drawable.item_placeholder);
        _titleText.setText(_issue.getName());
        _authorText.setText(_helper.getAuthor(_issue));
        updateUI();

        // An empty SKU id greys out that store's button; nothing in this class makes it clickable
        // again.
        if (TextUtils.isEmpty(_helper.getJDSkuId(_issue)))
            disablePaperBookButton(_jdButton);
        if (TextUtils.isEmpty(_helper.getTMSkuId(_issue)))
            disablePaperBookButton(_tmallButton);
        if (TextUtils.isEmpty(_helper.getAmaSkuId(_issue)))
            disablePaperBookButton(_amazonButton);

        String desc = _issue.getHtmlDescription();
        // The description is HTML loaded with no base URL, decoded as UTF-8.
        _descWeb.loadDataWithBaseURL(null, desc, "text/html", "utf-8", null);
    }

    /**
     * A saturation of 0 draws the icon in greyscale, and the button stops taking clicks, so its
     * tap handler does not run.
     */
    private void disablePaperBookButton(ImageButton btn) {
        btn.setClickable(false);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        btn.setColorFilter(filter);
    }

    private void tryGetKioskIssue() {
        // retrieval mode 1; falls back to mode 2 (web) on failure
        _app.getIssueManager().retrieveIssueKiosk(_issueId, 1, new Callback<IssueKiosk>() {
            @Override
            public void callback(@Nullable IssueKiosk data, int requestCode, @NonNull ConnectionError error) {
                // Success needs both NoError and data. The observer is attached only while the
                // view is on screen; otherwise onAttachedToWindow attaches it.
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError && data != null) {
                    _kkIssue = data;
                    if (!_destroyed) {
                        _kkIssue.addObserver(_issueObserver);
                        _observerInstalled = true;
                    }
                    // checkIssueUpdate blocks until the server answers, so it runs on a new thread
                    // and not in this callback.
                    new Thread(() -> checkUpdate()).start();
                } else {
                    // Any failure, whether an error type or null data, retries with retrieval mode
                    // 2.
                    tryGetKioskIssueFromWeb();
                }
            }

            void checkUpdate() {
                checkIssueUpdate();
            }
        });
    }

    private void tryGetKioskIssueFromWeb() {
        // Mode 2 retrieval; on failure nothing is retried, _kkIssue stays null and taps show the
        // "failed to get source" message.
        _app.getIssueManager().retrieveIssueKiosk(_issueId, 2, new Callback<IssueKiosk>() {
            @Override
            public void callback(@Nullable IssueKiosk data, int requestCode, @NonNull ConnectionError error) {
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError && data != null) {
                    _kkIssue = data;
                    if (!_destroyed) {
                        _kkIssue.addObserver(_issueObserver);
                        _observerInstalled = true;
                    }
                    // When setIssueId found no Issue, the controller is asked again after this
                    // retrieval and the view is filled in.
                    if (_issue == null) {
                        _issue = _app.getKioskKitController().getIssue(_issueId);
                        doSetIssue();
                    }
                    new Thread(() -> checkUpdate()).start();
                }
            }

            void checkUpdate() {
                checkIssueUpdate();
            }
        });
    }

    /**
     * Records whether _issueObserver is registered, so attach, detach and the callbacks add or
     * remove it only once.
     */
    boolean _observerInstalled = false;
    /**
     * Picks the preview or content source by _previewMode. During a download the buttons are
     * enabled only if the source is already readable and no reader is open; otherwise they are
     * enabled unless a version check is running.
     */
    AFIObserver<IssueKiosk> _issueObserver = new AFIObserver<IssueKiosk>() {
        @Override
        public void updateModel(IssueKiosk model) {
            SourceKiosk sk = _previewMode ? getPreviewSource() : getSource();
            if (sk != null) {
                if (sk.isDownloading())
                    setBuyButtonEnabled(sk.isReadable() && !_readerOpened);
                else
                    setBuyButtonEnabled(!_checkingUpdate);
                // Opens the reader only once for a pending tap: both flags change before read is
                // called.
                if (sk.isReadable() && !_readerOpened && _userRequestOpen) {
                    _readerOpened = true;
                    _userRequestOpen = false;
                    _app.getIssueManager().read((Activity)getContext(), _kkIssue, sk.getId(), null);
                }
                // Example: first part at 40 and global at 15 while downloading shows the bar at 15
                // with a secondary of 40; a global value of 100, or a finished download, hides it.
                if (!sk.isDownloaded() && sk.getFirstPartDownloadProgress() > 0 &&
                        sk.isDownloading() && sk.getGlobalDownloadProgress() < 100) {
                    _progressBar.setVisibility(View.VISIBLE);
                    _progressBar.setProgress(sk.getGlobalDownloadProgress());
                    _progressBar.setSecondaryProgress(sk.getFirstPartDownloadProgress());
                } else {
                    _progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    // Runs on a worker thread; blocks until the remote version has been fetched
    private void checkIssueUpdate() {
        // Without a kiosk issue there is nothing to compare, and the flags stay untouched.
        if (_kkIssue == null)
            return;
        // Set before the buttons are disabled so a concurrent observer update does not enable them
        // again.
        _checkingUpdate = true;
        // Gives this worker thread a Looper; each check runs on a fresh thread, so prepare is
        // called once per thread, and a second call on one thread would throw.
        Looper.prepare();
        setBuyButtonEnabled(false);
        final int localVersion = _kkIssue.getVersion();
        // Opened by onResult whatever errCode is, which releases the block below; until then this
        // thread waits.
        final ConditionVariable variable = new ConditionVariable();
        _client.afterLoginCC(() -> _ccClient.getIssueInfo(_issueId, new CallbackObserver<GetIssueInfoResponse>() {
            @Override
            protected void onResult(GetIssueInfoResponse data) {
                // Example: a local version of 3 and a server version of "5" give 5, so the local
                // copies are removed; a version of "x" gives 0 and nothing is removed.
                if (data.errCode == 0) {
                    try {
                        _remoteVersion = Integer.parseInt(data.issue.version);
                    } catch (NumberFormatException e) {
                        _remoteVersion = 0;
                    }
                }
                variable.open();
            }
        }));
        variable.block();
        if (localVersion < _remoteVersion) {
            // deleteZaves runs only when the server version is strictly newer than the local one.
            _app.getIssueManager().deleteZaves(_kkIssue);
        }
        // Clears the flag before enabling the buttons, which matches the observer's rule.
        _checkingUpdate = false;
        setBuyButtonEnabled(true);
    }

    /**
     * A null result is not cached, so the lookup is repeated on the next call until a source
     * exists.
     */
    private SourceKiosk getSource() {
        if (_bestSource == null)
            _bestSource = IssueKioskUtils.getBestSource(_app, _kkIssue, SourceInfo.SourceType.CONTENT);
        return _bestSource;
    }

    private SourceKiosk getPreviewSource() {
        if (_previewSource == null)
            _previewSource = IssueKioskUtils.getBestSource(_app, _kkIssue, SourceInfo.SourceType.PREVIEW);
        return _previewSource;
    }

    /**
     * Marks the view destroyed, removes the observer, unregisters from EventBus and cancels any
     * content or preview download still running, so downloads do not outlive the view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _destroyed = true;
        if (_observerInstalled && _kkIssue != null) {
            _kkIssue.removeObserver(_issueObserver);
            _observerInstalled = false;
        }
        EventBus.getDefault().unregister(this);
        if (_bestSource != null && _bestSource.isDownloading()) {
            _app.getIssueManager().cancelDownload(getContext(), _kkIssue, _bestSource.getId());
        }
        if (_previewSource != null && _previewSource.isDownloading()) {
            _app.getIssueManager().cancelDownload(getContext(), _kkIssue, _previewSource.getId());
        }
    }

    /**
     * Registration here pairs with the unregister in onDetachedFromWindow; EventBus throws if the
     * same subscriber is registered twice. The progress bar stays hidden until the observer
     * reports a download.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _destroyed = false;
        _progressBar.setVisibility(View.INVISIBLE);
        if (_kkIssue != null && !_observerInstalled) {
            _kkIssue.addObserver(_issueObserver);
            _observerInstalled = true;
        }
        EventBus.getDefault().register(this);
    }

    /**
     * Both buy buttons open the full content; the flag lets the observer open the reader after a
     * download.
     */
    @Click({R.id.buyButton, R.id.buyButton_noTrial})
    void onBuyClicked() {
        _userRequestOpen = true;
        _previewMode = false;
        tryOpen();
    }

    /**
     * Same path as buying, but tryOpen then uses the preview source and skips sign-in.
     */
    @Click(R.id.previewButton)
    void onTrialClicked() {
        _userRequestOpen = true;
        _previewMode = true;
        tryOpen();
    }

    /**
     * The share card uses a 140 by 200 cover image and a share URL built from the issue id.
     */
    @Click(R.id.btnShare)
    void onShareClicked() {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(_issue.getName());
        oks.setText(_issue.getDescription());
        String imgUrl = _app.getKioskKitController().getImageUrl(_issue.getCoverId(), new Point(140, 200));
        oks.setImageUrl(imgUrl);
        String url = _client.getShareUrl(_issueId);
        oks.setUrl(url);
        oks.setSite(_str_app_name);
        oks.show(getContext());
    }

    /**
     * An event with an empty issueId applies to every issue; otherwise only a matching id
     * refreshes _bound from the cache.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueBoundStateUpdated(IssueBoundStateEvent event) {
        if (_issue == null)
            return;
        if (TextUtils.isEmpty(event.issueId) || event.issueId.equals(_issue.getId())) {
            _bound = _mc.isBoundIssue(_issue.getId());
            updateUI();
        }
    }

    /**
     * Any change in online state recomputes _bound from the cache and redraws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOnlineStateChangedEvent(OnlineStateChangedEvent event) {
        if (_issue == null)
            return;
        _bound = _mc.isBoundIssue(_issue.getId());
        updateUI();
    }

    /**
     * Lets the next tap or observer update open the reader again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderClosedEvent(ReaderClosedEvent event) {
        _readerOpened = false;
    }

    /**
     * The comment screen is not opened here; the event is only posted for whichever subscriber
     * handles it.
     */
    @Click(R.id.btnComment)
    void onCommentClicked() {
        EventBus.getDefault().post(new CommentEvent());
    }

    /**
     * Tries the store app's own URI scheme first; if no activity handles it, opens the product
     * page over https in a browser.
     */
    @Click(R.id.amazonButton)
    void onAmazonClicked() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(String.format("com.amazon.mobile.shopping.web://www.amazon.cn/gp/product/%s/", _helper.getAmaSkuId(_issue)));
            intent.setData(uri);
            getContext().startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Uri uri = Uri.parse("https://www.amazon.cn/gp/product/" + _helper.getAmaSkuId(_issue));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getContext().startActivity(intent);
        }
    }

    @Click(R.id.jdButton)
    void onJDClicked() {
        try {
            // The SKU id is inserted into a query string that is already percent-encoded.
            String url = "openapp.jdmobile://virtual?params=%7B%22sourceValue%22:%220_productDetail_97%22,%22des"
                    +"%22:%22productDetail%22,%22skuId%22:%22"+_helper.getJDSkuId(_issue)+"%22,%22category%22:%22jump%22,%22sourceType%22:%22PCUBE_CHANNEL%22%7D";
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            getContext().startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Uri uri = Uri.parse(String.format("https://item.jd.com/%s.html", _helper.getJDSkuId(_issue)));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getContext().startActivity(intent);
        }
    }

    /**
     * Same app-then-web fallback as the other store buttons, with the SKU id as the item id.
     */
    @Click(R.id.tmallButton)
    void onTMallClicked() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(String.format("tmall://tmallclient/?{\"action\":\"item:id=%s\"}", _helper.getTMSkuId(_issue)));
            intent.setData(uri);
            getContext().startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Uri uri = Uri.parse("https://detail.m.tmall.com/item.htm?id=" + _helper.getTMSkuId(_issue));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getContext().startActivity(intent);
        }
    }

    /**
     * Calling this triggers the lazy preview-source lookup.
     */
    private boolean hasPreview() {
        return getPreviewSource() != null;
    }

    @UiThread
    public void updateUI() {
        boolean isFree = _helper.isFree(_issue);
        boolean issueOwned = OwnedIssue.isIssueOwned(_issueId);
        boolean loggedIn = _client.isLoggedIn();
        if (isFree) {
            _priceButton.setText(_str_free);
        } else if ((loggedIn && issueOwned) || _bound) {
            _priceButton.setText(_str_purchased);
            _priceButton.setCompoundDrawablesWithIntrinsicBounds(_eb_tick, null, null, null);
        } else {
            _priceButton.setText(_helper.normalizedPriceString(_issue));
        }
        // With a trial the preview and side buy buttons are shown; without one only the centred
        // buy button is visible.
        boolean canTrial = canTrial();
        _trialButton.setVisibility(canTrial ? VISIBLE : INVISIBLE);
        _buyButton.setVisibility(canTrial ? VISIBLE : INVISIBLE);
        _centerBuyButton.setVisibility(canTrial ? INVISIBLE : VISIBLE);

        // The buttons switch to "read now" here; nothing in this method switches them back.
        if (_bound || isFree || (loggedIn && issueOwned)) {
            _buyButton.setText(_str_read_now);
            _centerBuyButton.setText(_str_read_now);
        }
    }

    /**
     * All four conditions must hold; _bound is not part of this test.
     */
    private boolean canTrial() {
        return _issue != null && hasPreview() && !_helper.isFree(_issue) && !OwnedIssue.isIssueOwned(_issueId);
    }

    /**
     * Charges coins on the server first. An errCode above 0 shows the server message; zero or
     * below takes the success path, which then runs the kiosk purchase and starts the download
     * once it completes.
     */
    private void buyIssue() {
        _helper.showProgress(getContext());
        _client.buyIssue(_issueId, _helper.getPrice(_issue), new CallbackObserver<BuyIssueResponse>() {
            @Override
            protected void onResult(BuyIssueResponse o) {
                if (o.errCode > 0) {
                    Log.e("EngineerBible", "error when buy issue: " + o.errMsg);
                    _helper.showErrorMessage(IssueView.this, o.errMsg);
                } else {
                    // The buttons stay disabled until the purchase fails or the observer enables
                    // them again.
                    setBuyButtonEnabled(false);
                    _buyButton.setText(_str_read_now);
                    _centerBuyButton.setText(_str_read_now);
                    _priceButton.setText(_str_purchased);
                    _priceButton.setCompoundDrawablesWithIntrinsicBounds(_eb_tick, null, null, null);
                    Activity context = (Activity)getContext();
                    SourceKiosk source = getSource();

                    _app.getIssueManager().buy(context, _kkIssue, SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.UNKNOW, new KioskKitPurchaseListener() {
                        @Override
                        public void onPurchaseCompleted(String productCode, String productType) {
                            // After success purchase, we have to download the issue
                            _app.getIssueManager().download(_app, _kkIssue, source.getId(), null);
                        }

                        @Override
                        public void onPurchaseFailed(String productCode, ConnectionError error, boolean purchaseCanceled) {
                            setBuyButtonEnabled(true);
                            _helper.showErrorMessage(IssueView.this, error.getMessage());
                        }
                    });
                }
                // Runs after either branch, so the progress dialog closes even on error.
                _helper.hideProgress();
            }
        });
    }

    /**
     * Example: a paid issue, a logged-in user, full mode, a source that is neither readable nor
     * downloading, and no ownership or binding lead to promptBuy.
     */
    private void tryOpen() {
        if (_kkIssue == null) {
            _helper.showErrorMessage(this, _str_err_failed_to_get_source);
            return;
        }

        // Preview and free issues skip the sign-in check.
        if (!_previewMode && !_helper.isFree(_issue)) {
            if (!checkSignIn())
                return;
        }

        SourceKiosk source = _previewMode ? getPreviewSource() : getSource();
        if (source == null) {
            _helper.showErrorMessage(this, _str_err_issue_is_in_retrieving);
            return;
        }

        Activity context = (Activity)getContext();
        // Clearing the request flag stops the observer from opening a second reader.
        if (source.isReadable()) {
            _userRequestOpen = false;
            if (!_readerOpened) {
                _readerOpened = true;
                _app.getIssueManager().read(context, _kkIssue, source.getId(), null);
            }
        } else if (!source.isDownloading() || source.isDownloadCancelling()) {
            if (_previewMode) {
                setBuyButtonEnabled(false);
                _app.getIssueManager().download(_app, _kkIssue, source.getId(), null);
            } else {
                // Bound, free or owned issues skip the coin prompt and go straight to the kiosk
                // purchase, followed by the download.
                if (_bound || _helper.isFree(_issue) || OwnedIssue.isIssueOwned(_issueId)) {
                    setBuyButtonEnabled(false);
                    _app.getIssueManager().buy(context, _kkIssue, SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.UNKNOW, new KioskKitPurchaseListener() {
                        @Override
                        public void onPurchaseCompleted(String productCode, String productType) {
                            // After success purchase, we have to download the issue
                            _app.getIssueManager().download(_app, _kkIssue, source.getId(), null);
                        }

                        @Override
                        public void onPurchaseFailed(String productCode, ConnectionError error, boolean purchaseCanceled) {
                            setBuyButtonEnabled(true);
                            _helper.showErrorMessage(IssueView.this, error.getMessage());
                        }
                    });
                } else {
                    promptBuy();
                }
            }
        }
    }

    /**
     * Example: 30 coins against a price of 50 offers the recharge dialog showing 30; 80 coins
     * offers the confirm dialog showing 50.
     */
    private void promptBuy() {
        int price = _helper.getPrice(_issue);
        int coin = User.me().getCoin();
        if (coin < price) {
            _helper.showConfirmDialog(getContext(), _str_title_not_enough_balance, String.format(_str_msg_not_enough_balance, coin),
                    _str_recharge, _str_cancel, ()->gotoRecharge(), null);
        } else {
            _helper.showConfirmDialog(getContext(), _str_title_confirm_buy, String.format(_str_msg_confirm_buy_issue, price),
                    _str_purchase, _str_cancel, ()->buyIssue(), null);
        }
    }

    @UiThread
    void setBuyButtonEnabled(boolean e) {
        _buyButton.setEnabled(e);
        _centerBuyButton.setEnabled(e);
        _trialButton.setEnabled(e);
    }

    private void gotoRecharge() {
        Activity context = (Activity)getContext();
        context.startActivity(new Intent(context, RechargeActivity_.class));
        context.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    /**
     * Opens sign-in and returns false, so the caller stops and the user has to tap again after
     * signing in.
     */
    private boolean checkSignIn() {
        if (!_client.isLoggedIn()) {
            Activity context = (Activity)getContext();
            Intent intent = new Intent(context, SignInActivity_.class);
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            return false;
        }
        return true;
    }

    /**
     * Order matters: the id and Issue are set before tryGetKioskIssue and doSetIssue read them.
     * The server is asked about binding only when the caller did not already pass bound as true.
     * The progress dialog closes whatever errCode is.
     */
    public void setIssueId(String id, boolean bound) {
        _bound = bound;
        _issueId = id;
        _issue = _app.getKioskKitController().getIssue(_issueId);
        tryGetKioskIssue();
        if (_issue != null)
            doSetIssue();
        if (!_bound) {
            _helper.showProgress(getContext());
            _client.afterLoginCC(() -> _client.isIssueBound(id, new CallbackObserver<IssueBoundResponse>() {
                @Override
                protected void onResult(IssueBoundResponse data) {
                    if (data.errCode == 0) {
                        _bound = data.bound;
                        // an issue not yet known here is drawn, with _bound, once the web answers
                        if (_issue != null)
                            updateUI();
                    }
                    _helper.hideProgress();
                }
            }));
        }
    }

    /**
     * Runs after the views are injected and sets up the description WebView with JavaScript
     * enabled and mixed HTTP and HTTPS content allowed.
     */
    @AfterViews
    void initUI() {
        _descWeb.setWebViewClient(new WebViewClient());
        _descWeb.getSettings().setJavaScriptEnabled(true);
        _descWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        _descWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
        _descWeb.getSettings().setMediaPlaybackRequiresUserGesture(false);
        _descWeb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        _descWeb.setWebChromeClient(new WebChromeClient());
    }

    @Nullable
    @Override
    public Drawable getDrawable(String source) {
        // Decodes inline "data:[mime];base64,..." images
        String[] parts = source.split(",");
        // Needs exactly one comma and a "data:" prefix. Example: "data:image/png;base64,AAA" gives
        // the header "image/png;base64", which splits into 2 parts, so the encoding is "base64"; a
        // header with no ";" also defaults to base64.
        if (parts.length == 2 && parts[0].startsWith("data:")) {
            String header = parts[0].substring(5);
            String[] subParts = header.split(";");
            String algorithm = "base64";
            if (subParts.length == 3) {
                algorithm = subParts[2];
            } else if (subParts.length == 2) {
                algorithm = subParts[1];
            }
            if ("base64".equalsIgnoreCase(algorithm)) {
                byte[] decoded = Base64.decode(parts[1], Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                BitmapDrawable bd = new BitmapDrawable(getResources(), bmp);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Intrinsic pixel sizes are treated as dp and scaled by display density; for
                // example, 100 at density 2 gives bounds 200 wide.
                bd.setBounds(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bd.getIntrinsicWidth(), metrics),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bd.getIntrinsicHeight(), metrics));
                return bd;
            }
        }
        // Sources that are not data URIs, or whose encoding is not base64, yield no drawable.
        return null;
    }
}
