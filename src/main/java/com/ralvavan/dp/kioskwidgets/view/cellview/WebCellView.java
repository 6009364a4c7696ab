/*
 * Shows a web page inside a cell. It borrows a web view from WebViewManager's pool, keyed by the
 * media source URL, or inflates a new one from the layout when the pool returns none.
 * cellViewUpdated binds the item, attaches or reuses the web view, optionally lays a preview image
 * over it, and loads the URL. Attaching to the window moves the web view back in through
 * refreshHierarchy, while detaching pauses it and hands it to the manager's cache under the same
 * URL. An inner WebViewClient tracks page completion and error state and forwards each callback to
 * an optional listener.
 */
package com.ralvavan.dp.kioskwidgets.view.cellview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskwidgets.cache.WebViewManager;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.WebCellViewModel;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.customview.AQWebView;
import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.FeaturedItemParallaxedListener;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CustomSimpleDraweeView;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.utils.Internet;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;

public class WebCellView extends GenericCellView<WebCellViewModel> implements FeaturedItemParallaxedListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Web view hosted by this cell. It is cleared after being cached on detach and filled again
     * from the pool on the next update or attach.
     */
    protected AQWebView _webView;
    /**
     * Optional outside listener; the inner client forwards callbacks to it after doing its own
     * handling.
     */
    private WebViewClient _webViewClient;
    /**
     * Preview image laid over the web view. It is created once in buildUI and added or removed for
     * each item.
     */
    protected CustomSimpleDraweeView _sdvTemp;
    protected boolean _isWebViewOnPause = false;
    /**
     * Mirrors the web view's page-finished flag, so a pooled view that already finished loading
     * can hide the progress bar at once.
     */
    protected boolean _isPageFinished = false;
    protected boolean _isVisible = false;
    /**
     * Turns raw touches into confirmed single taps; this view acts as both its gesture listener
     * and its double-tap listener.
     */
    private GestureDetector _gestureDetector;

    private boolean _enableProgressBar = true;

    protected boolean _isRunningThrough = false;

    /**
     * Current item, null until cellViewUpdated or setCellViewItem runs; most handlers check it
     * before use.
     */
    private CellViewItem<WebCellViewModel> _cellViewItem;
    private Drawable _defaultImageDrawable;

    public WebCellView(final Context context) {
        this(context, null);
    }

    /**
     * The default image is stored before buildUI runs because buildUI reads it to set the
     * placeholder; calling them in the reverse order would leave no placeholder.
     */
    public WebCellView(final Context context, final Drawable defaultImage) {
        super(context);
        _defaultImageDrawable = defaultImage;
        buildUI();
    }

    /**
     * True only when an item is bound and its data has at least one media image id; a null or
     * empty list means no preview.
     */
    private boolean isPreviewAvailable() {
        return _cellViewItem != null && _cellViewItem.getData().getMediaImageIds() != null && !_cellViewItem.getData().getMediaImageIds().isEmpty();
    }

    /**
     * Builds the preview URL from the first media image id, sized to the screen width with -1 as
     * height, FILL scale type and JPG format. It then brings the image in front of the web view.
     * It requires isPreviewAvailable to be true.
     */
    private void loadPreviewImage() {
        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final String uri = CoverManager.getInstance(getContext()).getUrlProvider().setId(_cellViewItem.getData().getMediaImageIds().get(0)).setSize(new Point(metrics.widthPixels, -1))
                .setScaleType(Kyashu.ScaleType.FILL).setFormat(Kyashu.Format.JPG).getImageURL();
        _sdvTemp.setImageURI(Uri.parse(uri));
        _sdvTemp.bringToFront();

        _sdvTemp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Tapping the preview removes it only when a connection is available; offline, it
                // keeps covering the web view.
                if (Internet.checkInternetConnection(getContext())) {
                    removeView(_sdvTemp);
                }
            }
        });
    }

    /**
     * Creates the full-size preview view and the gesture detector. The constructor calls it, and
     * subclasses may override it.
     */
    protected void buildUI() {
        _sdvTemp = new CustomSimpleDraweeView(getContext());
        _sdvTemp.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        if(_defaultImageDrawable != null) {
            // Wrapping the placeholder in ScaleTypeDrawable crops it to fill the view.
            _sdvTemp.getHierarchy().setPlaceholderImage(new ScaleTypeDrawable(_defaultImageDrawable, ScalingUtils.ScaleType.CENTER_CROP));
        }
        addView(_sdvTemp);
        _gestureDetector = new GestureDetector(getContext(), this);
        _gestureDetector.setOnDoubleTapListener(this);
    }

    @Override
    public void cellViewUpdated(final CellViewItem<WebCellViewModel> cellViewItem) {
        _cellViewItem = cellViewItem;

        if (cellViewItem.getMediaType() == FeaturedItemInfo.FeaturedItemMediaType.web) {

            String mediaSrc = cellViewItem.getData().getMediaSrc();

            // A web view already held is kept even when the new item has another URL; loadUrl
            // below points it at the new source.
            if (_webView == null) {
                _webView = (AQWebView) WebViewManager.getInstance().poolWebView(mediaSrc);
            }
            // if webview is null after poolWebView
            if (_webView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.featured_item_pager_web_layout, this, true);
                _webView = (AQWebView) findViewById(R.id.featured_item_web);
                _webView.setAlpha(1);
                StoreKitViewUtil.setProgressBar(this, true);
                _webView.setWebViewClient(createWebViewClient());

            } else {
                refreshHierarchy();
            }

            if (isPreviewAvailable()) {
                // The preview may have been removed by a tap or for an earlier item, so it is
                // re-added before loading.
                if (_sdvTemp.getParent() == null) {
                    addView(_sdvTemp);
                }
                loadPreviewImage();
            } else {
                removeView(_sdvTemp);
            }

            // Navigation is enabled only for link type none, the same case in which onTouchEvent
            // sends touches straight to the cell listener.
            _webView.setNavigable(FeaturedItemInfo.FeaturedItemLinkType.none.equals(_cellViewItem.getData().getMediaLinkType()));
            _webView.loadUrl(mediaSrc);
        }
    }

    @Override
    public void cellViewUpdatedTemp(final CellViewItem<WebCellViewModel> itemData) {
        StoreKitViewUtil.setProgressBar(this, true);
    }

    /**
     * The client reads this cell's fields when each callback fires, so it follows whatever item
     * and listener the cell holds at that moment.
     */
    public WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // Once the view has been cached on detach, _webView is null, so a late finish no
                // longer touches the progress bar or the listener.
                if (_webView != null) {
                    _isPageFinished = true;
                    _webView.setPageFinished(_isPageFinished);
                    _webView.setVisibility(View.VISIBLE);

                    StoreKitViewUtil.setProgressBar(WebCellView.this, false);

                    if (_webViewClient != null) {
                        _webViewClient.onPageFinished(view, url);
                    }
                }
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only failures of the main media URL count. For example, a failed image inside
                // the page has a different failing URL and is ignored.
                if (_cellViewItem != null && !TextUtils.isEmpty(failingUrl)) {
                    if (failingUrl.equals(_cellViewItem.getData().getMediaSrc())) {
                        setWebViewErrorState((AQWebView) view);
                        if (_webViewClient != null) {
                            _webViewClient.onReceivedError(view, errorCode, description, failingUrl);
                        }
                    }
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (_cellViewItem != null) {
                    if (request.getUrl() != null && request.getUrl().toString().equals(_cellViewItem.getData().getMediaSrc())) {
                        setWebViewErrorState((AQWebView) view);
                        if (_webViewClient != null) {
                            _webViewClient.onReceivedError(view, request, error);
                        }
                    }
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (_cellViewItem != null) {
                    if (request.getUrl() != null && request.getUrl().toString().equals(_cellViewItem.getData().getMediaSrc())) {
                        setWebViewErrorState((AQWebView) view);
                        if (_webViewClient != null) {
                            _webViewClient.onReceivedHttpError(view, request, errorResponse);
                        }
                    }
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                super.onReceivedSslError(view, handler, error);
                setWebViewErrorState((AQWebView) view);
                if (_webViewClient != null) {
                    _webViewClient.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                boolean res = false;

                if (_webViewClient != null) {
                    res = _webViewClient.shouldOverrideUrlLoading(view, url);
                }

                res = res || super.shouldOverrideUrlLoading(view, url);

                return res;
            }
        };
    }

    public WebViewClient getWebClientListener() {
        return _webViewClient;
    }

    public AQWebView getWebView() {
        return _webView;
    }

    public boolean isEnableProgressBar() {
        return _enableProgressBar;
    }

    public boolean isVisible() {
        return _isVisible;
    }

    @Override
    protected void onAttachedToWindow() {
        // Attaching takes the web view back from the pool through refreshHierarchy.
        super.onAttachedToWindow();
        setWebViewIsVisible(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The web view is handed back before the super call, while it is still a child of this
        // view.
        setWebViewIsVisible(false);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(final MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        // Claiming the down event only while an item is bound lets the detector go on to
        // single-tap detection.
        return _cellViewItem != null;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent e) {

    }

    @Override
    public void parallaxeFeaturedItemInPager(final View view, final float positionOffset) {

    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent e) {

    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        // Fires once the detector has ruled out a double tap, and reports the tap as a click on
        // the bound item.
        _cellViewItem.getCellViewListener().onCellViewClick(_cellViewItem);
        return true;
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // For link type none, the listener is called and false is returned. Returning false on the
        // down event means the rest of that gesture is not delivered here. Other events pass to
        // the detector, and events it leaves unhandled fall back to the default handling.
        if (_cellViewItem != null && FeaturedItemInfo.FeaturedItemLinkType.none.equals(_cellViewItem.getData().getMediaLinkType())) {
            _cellViewItem.getCellViewListener().onCellViewClick(_cellViewItem);
            return false;
        } else if (!_gestureDetector.onTouchEvent(event)) {
            return super.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Moves the web view into this cell. It fetches one from the pool if none is held, and pauses
     * and detaches it from any other parent. It then attaches the view with a new client and
     * resumes it; a view already in this cell stays in place. Finally it syncs the page-finished
     * state, so a pooled view that loaded earlier hides the progress bar and replays
     * onPageFinished to the listener.
     */
    protected void refreshHierarchy() {
        if (_webView == null && _cellViewItem != null) {
            _webView = (AQWebView) WebViewManager.getInstance().poolWebView(_cellViewItem.getData().getMediaSrc());
        }

        if (_webView != null) {
            ViewGroup parentWeb = (ViewGroup) _webView.getParent();

            if ((parentWeb != null) && (parentWeb != this)) {
                // ensure that it's really paused before detaching it from its old parent
                _webView.onPause();
                parentWeb.removeView(_webView);
                parentWeb = null;
            }

            if (parentWeb == null) {
                // A new client is set because the view may still carry another cell's client,
                // which would report to that cell.
                _webView.setWebViewClient(createWebViewClient());
                addView(_webView);

                _webView.onResume();
            }

            _isPageFinished = _webView.isPageFinished();
            if (_isPageFinished) {
                StoreKitViewUtil.setProgressBar(this, false);
                if (_webViewClient != null) {
                    _webViewClient.onPageFinished(_webView, _cellViewItem.getData().getMediaSrc());
                }
            }
        }
    }

    protected void setCellViewItem(final CellViewItem<WebCellViewModel> itemData) {
        _cellViewItem = itemData;
    }

    public void setEnableProgressBar(final boolean isEnable) {
        _enableProgressBar = isEnable;
    }

    public void setWebClientListener(final WebViewClient webViewClient) {
        _webViewClient = webViewClient;
    }

    /**
     * The flag is set only when there is no connection. An error received while online clears it
     * instead.
     */
    public void setWebViewErrorState(final AQWebView aqWebView) {
        if (aqWebView != null) {
            aqWebView.setAnErrorOccurred(!Internet.checkInternetConnection(aqWebView.getContext()));
        }
    }

    /**
     * Hiding does something only when an item is bound and the web view is this cell's child. Then
     * the view is paused, removed and cached under the current media URL, and the field is cleared
     * so the next show pulls it from the pool again. Showing delegates to refreshHierarchy.
     */
    public void setWebViewIsVisible(final boolean isVisible) {
        if (!isVisible) {
            if (_cellViewItem != null) {
                if (_webView != null && _webView.getParent() == this) {
                    _webView.onPause();
                    removeView(_webView);
                    final String mediaSrc = _cellViewItem.getData().getMediaSrc();
                    WebViewManager.getInstance().cacheWebView(mediaSrc, _webView);
                    _webView = null;
                }
            }
        } else if (isVisible) {
            refreshHierarchy();
        }

    }
}
