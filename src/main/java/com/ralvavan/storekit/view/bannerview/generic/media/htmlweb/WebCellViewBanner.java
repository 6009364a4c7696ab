/*
 * Loads a store banner element's reference URL into a web cell and tells a listener whether web
 * content is shown (false) or the caller should fall back to images (true). updateModel chooses
 * the path by target: _self loads the page through the nested client, _blank only stores a cell
 * item and reports true, and any other case also reports true. The nested WebViewClient watches
 * page finish, error, HTTP error and SSL error callbacks, but only for WebViews that are direct
 * children of the banner it is bound to. It also sends clicked links either to the store deep-link
 * handler or to an external activity.
 */
package com.ralvavan.storekit.view.bannerview.generic.media.htmlweb;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build.VERSION_CODES;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.WebCellViewModel;
import com.ralvavan.dp.kioskwidgets.view.cellview.WebCellView;
import com.ralvavan.dp.kioskwidgets.view.cellview.listener.OnCellViewClick;
import com.ralvavan.dp.kioskwidgets.view.customview.AQWebView;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.entity.enums.StoreElementTarget;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementMediaBannerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementVideoBannerInterface;
import com.ralvavan.storekit.controller.StoreKitDeepLinkHandlerInterface;
import com.ralvavan.storekit.util.deeplink.StoreKitDeepLinkHandler;

import java.util.List;

/**
 * Helps to load a webView in the banner.
 */
public class WebCellViewBanner extends WebCellView implements OnCellViewClick<WebCellViewModel> {

    /**
     * Informed the class using {@link WebCellViewBanner} that the page is now loaded.
     */
    public interface OnWebCellViewListener {
        void onPageFinished(boolean isError);
    }

    public WebCellViewBanner(Context context) {
        super(context);
        setWebClientListener(getWebViewClient());
        setEnableProgressBar(false);
    }

    /**
     * Unlike the one-argument constructor, this one sets no web client here; updateModel attaches
     * one later for _self targets.
     */
    public WebCellViewBanner(Context context, Drawable progressDrawable) {
        super(context, progressDrawable);
        setEnableProgressBar(false);
    }

    //**************************************************************************************************************//
    //                              ATTRIBUTES
    //**************************************************************************************************************//

    /**
     * {@link OnWebCellViewListener} to inform. Assigned in {@link WebCellViewBanner#updateModel(StoreElementMediaBannerInterface, OnWebCellViewListener)}.
     * Null by default.
     */
    private OnWebCellViewListener _listener;

    /**
     * {@link StoreElementInterface} using to load the view.
     */
    public StoreElementMediaBannerInterface _storeElement;

    /**
     * See at {@link StoreElementHtmlBannerWebClient}.
     */
    public StoreElementHtmlBannerWebClient _storeElementWebViewClient;

    //**************************************************************************************************************//
    //                              METHODS
    //**************************************************************************************************************//

    /**
     * Create the {@link CellViewItem}.
     *
     * @param storeElementMediaBannerInterface {@link StoreElementMediaBannerInterface} using for generate the {@link CellViewItem}.
     * @return the {@link CellViewItem}.
     */
    private CellViewItem<WebCellViewModel> createCellViewItem(StoreElementMediaBannerInterface storeElementMediaBannerInterface) {
        // Link type and interactivity are derived case by case: a non-video with interaction off
        // gives unknown and false; a non-video with interaction on gives none and true; a video
        // always gives none and true.
        boolean isVideo = storeElementMediaBannerInterface instanceof StoreElementVideoBannerInterface;

        // Handle the case when using a video as a banner
        FeaturedItemInfo.FeaturedItemLinkType featuredItemLinkType = ((!storeElementMediaBannerInterface.isUserInteractionEnable() && !isVideo)) ? FeaturedItemInfo.FeaturedItemLinkType.unknown : FeaturedItemInfo.FeaturedItemLinkType.none;
        // Image ids are passed only for videos; web elements get null.
        List imageIdList = isVideo ? storeElementMediaBannerInterface.getImageIdList() : null;
        return new CellViewItem<>(storeElementMediaBannerInterface.getId(),
                new WebCellViewModel(
                        featuredItemLinkType,
                        null,
                        storeElementMediaBannerInterface.getReference(),
                        storeElementMediaBannerInterface.isUserInteractionEnable() || isVideo,
                        imageIdList),
                FeaturedItemInfo.FeaturedItemMediaType.web,
                this);
    }

    /**
     * One client per banner, created lazily; each call re-binds it to this banner before returning
     * it, so repeated calls return the same instance.
     */
    public StoreElementHtmlBannerWebClient getWebViewClient() {
        if (_storeElementWebViewClient == null) {
            _storeElementWebViewClient = new StoreElementHtmlBannerWebClient();
        }
        _storeElementWebViewClient.setStoreElementHtmlWeb(this);
        return _storeElementWebViewClient;
    }

    /**
     * Init the {@link WebCellViewBanner} with the given {@link StoreElementMediaBannerInterface}.
     *
     * @param storeElement {@link StoreElementMediaBannerInterface}.
     */
    public void initWebCellView(StoreElementMediaBannerInterface storeElement) {
        cellViewUpdated(createCellViewItem(storeElement));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCellViewClick(CellViewItem<WebCellViewModel> cellViewItem) {

    }

    /**
     * Used to inform the errors.
     */
    public void onCellWebViewDisplayError(String url) {
        // In error cases we set the image display
        if (_listener != null) {
            _listener.onPageFinished(true);
        }
    }

    /**
     * Inform the {@link OnWebCellViewListener} the view is now loaded.
     */
    public void onCellWebViewDisplayFinished() {
        if (_listener != null) {
            // Reports success (false) only for _self targets; a finished page for any other
            // target, or a null element, still sends true, so the caller shows images.
            _listener.onPageFinished(_storeElement != null && StoreElementTarget._self == _storeElement.getTarget() ? false : true);
        }
    }

    /**
     * Update the view with the given {@link StoreElementInterface} and the given {@link OnWebCellViewListener} listener.
     *
     * @param storeElementMediaBannerInterface {@link StoreElementMediaBannerInterface} to assign.
     * @param listener                         {@link OnWebCellViewListener}.
     */
    public void updateModel(StoreElementMediaBannerInterface storeElementMediaBannerInterface, OnWebCellViewListener listener) {
        // Both values are replaced on every call, so later callbacks from the client reach the
        // newest listener with the newest element.
        _storeElement = storeElementMediaBannerInterface;
        _listener = listener;

        // Web content handled if the target is _self
        if (_storeElement != null && StoreElementTarget._self == _storeElement.getTarget()) {
            // An empty reference loads nothing and calls no listener, so the caller keeps its
            // current visibility, for example a web cell still hidden.
            if (!TextUtils.isEmpty(_storeElement.getReference())) {
                setVisibility(View.VISIBLE);
                // The client is re-attached and re-bound before loading, so the constructor
                // without a client also ends up with page callbacks.
                setWebClientListener(getWebViewClient());
                initWebCellView(storeElementMediaBannerInterface);
            }
        }
        // In case of _blank target we display the image
        else if (storeElementMediaBannerInterface != null && StoreElementTarget._blank == storeElementMediaBannerInterface.getTarget()) {
            // The cell item is stored without loading a page, and the listener is told to show
            // images.
            setCellViewItem(createCellViewItem(storeElementMediaBannerInterface));
            if (_listener != null) {
                listener.onPageFinished(true);
            }
        } else if (_listener != null) {
            _listener.onPageFinished(true);
        }
    }

    //**************************************************************************************************************//
    //                              CLASS WEB CLIENT
    //**************************************************************************************************************//

    /**
     * Used to detect the web loading.
     */
    public static class StoreElementHtmlBannerWebClient extends WebViewClient implements OnDeepLinkHandledListener {

        //**************************************************************************************************************//
        //                              ATTRIBUTES
        //**************************************************************************************************************//

        /**
         * See at {@link WebCellViewBanner}.
         */
        WebCellViewBanner _storeElementHtmlWebBannerView;

        //**************************************************************************************************************//
        //                              METHODS
        //**************************************************************************************************************//

        @Override
        public void onDeepLinkHandled(Intent intent) {
            // A null intent means there is nothing to launch.
            if (intent != null) {
                _storeElementHtmlWebBannerView.getContext().startActivity(intent);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only a WebView that is a direct child of the bound banner is handled; finishes from
            // other WebViews are ignored.
            if (view.getParent() == _storeElementHtmlWebBannerView) {
                // A page that AQWebView has flagged as failed is reported as an error even though
                // loading finished.
                if (view instanceof AQWebView && ((AQWebView) view).isAnErrorOccurred()) {
                    _storeElementHtmlWebBannerView.onCellWebViewDisplayError(url);
                } else {
                    _storeElementHtmlWebBannerView.onCellWebViewDisplayFinished();
                }
            }
        }

        @Override
        @TargetApi(VERSION_CODES.LOLLIPOP)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Needs API 21 for WebResourceRequest; an error is passed on only when AQWebView has
            // flagged one, so a failing sub-resource alone does not hide the page.
            super.onReceivedError(view, request, error);
            if (view.getParent() == _storeElementHtmlWebBannerView && view instanceof AQWebView && ((AQWebView) view).isAnErrorOccurred()) {
                _storeElementHtmlWebBannerView.onCellWebViewDisplayError(request.getUrl().toString());
            }
        }

        @Override
        @TargetApi(VERSION_CODES.LOLLIPOP)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Same rule as onReceivedError: the HTTP status matters only once AQWebView has
            // flagged the load as failed.
            super.onReceivedHttpError(view, request, errorResponse);
            if (view.getParent() == _storeElementHtmlWebBannerView && view instanceof AQWebView && ((AQWebView) view).isAnErrorOccurred()) {
                _storeElementHtmlWebBannerView.onCellWebViewDisplayError(request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the load; the banner hears of an error
            // only if AQWebView has flagged one.
            super.onReceivedSslError(view, handler, error);
            if (view.getParent() == _storeElementHtmlWebBannerView && view instanceof AQWebView && ((AQWebView) view).isAnErrorOccurred()) {
                _storeElementHtmlWebBannerView.onCellWebViewDisplayError(error.getUrl());
            }
        }

        /**
         * Set the {@link StoreElementHtmlBannerWebClient#_storeElementHtmlWebBannerView}.
         *
         * @param storeElementHtmlWeb {@link WebCellViewBanner} to assign.
         */
        public void setStoreElementHtmlWeb(WebCellViewBanner storeElementHtmlWeb) {
            this._storeElementHtmlWebBannerView = storeElementHtmlWeb;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A hit-test type above zero (not UNKNOWN_TYPE) means the WebView found a target under
            // a touch, so only these navigations are intercepted; others load normally.
            if (view.getParent() == _storeElementHtmlWebBannerView && view.getHitTestResult() != null && view.getHitTestResult().getType() > 0) {
                // Deeplink handled properly and eventually trigger the appropriate event
                Uri uri = Uri.parse(url);
                StoreKitDeepLinkHandlerInterface deepLinkHandler = StoreKitApplication.getInstance().getDeepLinkHandler();
                // A link that the store handler finds malformed and that is not internal is opened
                // by any installed app that accepts ACTION_VIEW.
                if (deepLinkHandler.isDeepLinkMalformed(_storeElementHtmlWebBannerView.getContext(), uri) && !StoreKitDeepLinkHandler.isInternalDeeplink(Uri.parse(url))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Without this check, startActivity would throw ActivityNotFoundException when
                    // no app handles the URI; in that case the link is dropped.
                    if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                        view.getContext().startActivity(intent);
                    }
                } else {
                    // Requires the banner's context to be an AppCompatActivity, or the cast
                    // throws; the handler reports back through onDeepLinkHandled with the intent
                    // to start.
                    deepLinkHandler.handleDeepLink((AppCompatActivity) _storeElementHtmlWebBannerView.getContext(), uri, this, DeepLinkHandlerInterface.DeepLinkOrigin.deepLinkFromWebView);
                }
                // Returning true stops the WebView from navigating to the link itself.
                return true;
            }
            return false;
        }
    }
}
