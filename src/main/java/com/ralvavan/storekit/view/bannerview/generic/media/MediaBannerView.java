/*
 * Shows one store banner element as a native video player, a web page or the base banner images,
 * and reports video play events. updateModel runs the base update, then updateWebCellView and
 * updateVideoCellView, and each of these shows its own lazily created child view or hides it.
 * Videos from a public provider load in the web cell and are tracked on the first touch down after
 * the view is attached. Other videos use the native player and are tracked on each playback start.
 * Web load results come back through a listener that either hides the images or falls back to
 * them.
 */
package com.ralvavan.storekit.view.bannerview.generic.media;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementBannerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementMediaBannerInterface;
import com.ralvavan.storekit.entity.interfaces.StoreElementVideoBannerInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.view.bannerview.generic.BaseBannerView;
import com.ralvavan.storekit.view.bannerview.generic.media.htmlweb.WebCellViewBanner;
import com.ralvavan.storekit.view.bannerview.generic.media.video.VideoCellViewBanner;
import com.ralvavan.storekit.view.bannerview.generic.media.video.VideoStateListener;

public class MediaBannerView<T extends StoreElementBannerInterface> extends BaseBannerView<T> {

    /**
     * Created lazily the first time an HTML web element or a public-provider video arrives, then
     * reused; for other element types it is only hidden, never removed.
     */
    protected WebCellViewBanner _webCellViewBanner;
    /**
     * Created lazily for videos whose provider is not public; it is reused across model updates
     * and cleared with a null model when a different element arrives.
     */
    protected VideoCellViewBanner _videoCellViewBanner;

    /**
     * Limits touch-based play tracking to one event per window attachment; onDetachedFromWindow
     * resets it.
     */
    private boolean _eventTracked = false;

    public MediaBannerView(Context context) {
        super(context);
    }

    /**
     * A new listener is built on each video update; every playback start of the native player
     * reports a play event for the current _storeElement, and pauses are ignored.
     */
    private VideoStateListener createVideoStateListener() {
        return new VideoStateListener() {
            @Override
            public void onStart() {
                trackOnPlayEvent(_storeElement);
            }

            @Override
            public void onPause() {

            }
        };
    }

    @Override
    public void animateItemInRecyclerView(int firstVisibleItem, int storeElementPositionInBanner, int newPage) {
        super.animateItemInRecyclerView(firstVisibleItem, storeElementPositionInBanner, newPage);
        if (_videoCellViewBanner != null) {
            // When the player already has children, it is kept and only its state is refreshed and
            // its controls hidden; when it has none, its cell item is passed back in so the player
            // view is rebuilt.
            if (_videoCellViewBanner.getChildCount() > 0) {
                _videoCellViewBanner.setCurrentState();
                _videoCellViewBanner.hideMediaController();
            } else {
                _videoCellViewBanner.cellViewUpdated(_videoCellViewBanner.getCellViewItem());
            }
        }
    }

    public void enableVideoControls(boolean enableVideoControls) {
        if (_videoCellViewBanner != null) {
            _videoCellViewBanner.setEnableVideoControls(enableVideoControls);
        }
    }

    public void hideVideoControls() {
        if (_videoCellViewBanner != null) {
            _videoCellViewBanner.hideMediaController();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Allows one more touch-tracked play after the next attachment, for example when a
        // recycled banner comes back on screen.
        _eventTracked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int actionPressed = ev.getAction();
        // Only the press that starts a gesture is tracked, and the event still goes to super, so
        // interception itself is unchanged.
        if (actionPressed == MotionEvent.ACTION_DOWN) {
            trackOnYoutubePlayEvent(_storeElement);
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void setVideoViewVisible(boolean visibilityVisible) {
        if (_videoCellViewBanner != null) {
            _videoCellViewBanner.setViewVisible(visibilityVisible);
        }
    }

    public void trackOnPlayEvent(StoreElementBannerInterface storeElementInterface) {
        // Only VIDEO elements are reported, and other types return without tracking; the argument
        // must be non-null because getType is called on it directly.
        if (storeElementInterface.getType() == StoreElementType.VIDEO) {
            ISKTracking storeKitTracking = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
            storeKitTracking.onTrackEvent(storeKitTracking.createStoreVideoEvent()
                    .setVideoName("")
                    .setVideoUrl(storeElementInterface.getReference())
                    .setVideoId(storeElementInterface.getId())
                    .setType(8));
        }
    }

    protected void trackOnYoutubePlayEvent(StoreElementBannerInterface storeElementInterface) {
        // Public-provider videos play inside the web cell, so the first touch down stands in for
        // the play start; the cast depends on the VIDEO check that comes before it.
        if (storeElementInterface != null && storeElementInterface.getType() == StoreElementType.VIDEO && ((StoreElementVideoBannerInterface) storeElementInterface).isProviderPublic()) {
            if (!_eventTracked) {
                _eventTracked = true;
                trackOnPlayEvent(storeElementInterface);
            }
        }
    }

    @Override
    public void updateModel(T model) {
        // The base update runs first, then the web cell and then the video cell, so each child
        // view sees the element that was just applied.
        super.updateModel(model);
        updateWebCellView(model);
        updateVideoCellView(model);
    }

    @Override
    public void updateStoreElementViewSize() {
        // A resizable video gets the full device width and a height that keeps the content's
        // aspect ratio; all other elements use the base sizing.
        if (_storeElement != null && _storeElement instanceof StoreElementVideoBannerInterface && ((StoreElementVideoBannerInterface) _storeElement).isResizable()) {
            int deviceWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams layoutParams;
            if (getLayoutParams() != null) {
                layoutParams = getLayoutParams();
            } else {
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // A content width of zero would divide by zero, so the height collapses to 0 instead.
            if (_storeElement.getContent().getWidth() == 0) {
                layoutParams.height = 0;
            } else {
                // This is integer math: a 1080-pixel-wide device with 1920x1080 content gives
                // 1080*1080/1920 = 607 pixels.
                layoutParams.height = (deviceWidth * _storeElement.getContent().getHeight()) / _storeElement.getContent().getWidth();
            }
            setLayoutParams(layoutParams);
        } else {
            super.updateStoreElementViewSize();
        }
    }

    public void updateVideoCellView(StoreElementBannerInterface storeElementInterface) {
        if (storeElementInterface.getType() == StoreElementType.VIDEO) {
            StoreElementVideoBannerInterface videoBannerInterface = (StoreElementVideoBannerInterface) storeElementInterface;
            // Public-provider videos are left to the web cell, and only other videos use the
            // native player.
            if (!videoBannerInterface.isProviderPublic()) {
                if (_videoCellViewBanner == null) {
                    _videoCellViewBanner = new VideoCellViewBanner(getContext());
                    addView(_videoCellViewBanner);
                }
                _videoCellViewBanner.setVideoStateListener(createVideoStateListener());
                _videoCellViewBanner.setVisibility(View.VISIBLE);
                // For autoplay videos, the player view is made visible before the model is
                // applied.
                if (videoBannerInterface.isAutoPlay()) {
                    setVideoViewVisible(true);
                }
                _videoCellViewBanner.updateModel(videoBannerInterface);
                return;
            }
        }
        // Reached for non-video elements and for public-provider videos; the player is cleared and
        // hidden but kept for reuse.
        if (_videoCellViewBanner != null) {
            _videoCellViewBanner.updateModel(null);
            _videoCellViewBanner.setVisibility(View.GONE);
        }
    }

    public void updateWebCellView(final StoreElementBannerInterface storeElementInterface) {
        // HTML pages and public-provider videos are both rendered by the web cell; the cast
        // depends on the type check.
        if (storeElementInterface.getType() == StoreElementType.HTML_WEB || (storeElementInterface.getType() == StoreElementType.VIDEO && ((StoreElementVideoBannerInterface) storeElementInterface).isProviderPublic())) {
            if (_webCellViewBanner == null) {
                _webCellViewBanner = new WebCellViewBanner(getContext());
                // The web cell starts hidden and becomes visible only when a load reports success
                // through the listener below.
                _webCellViewBanner.setVisibility(View.GONE);
                addView(_webCellViewBanner);
            }
            _webCellViewBanner.updateModel((StoreElementMediaBannerInterface) storeElementInterface, new WebCellViewBanner.OnWebCellViewListener() {

                @Override
                public void onPageFinished(boolean isError) {
                    // An error, or any target other than _self, falls back to the banner images.
                    if (isError) {
                        _webCellViewBanner.setVisibility(View.GONE);
                        displayBannerImages();
                    } else {
                        _webCellViewBanner.setVisibility(View.VISIBLE);
                        // The images become INVISIBLE rather than GONE, so they keep their layout
                        // space while the web page covers them.
                        MediaBannerView.this._parallaxedImageDraweeView.setVisibility(View.INVISIBLE);
                        _simpleDraweeViewFixedImage.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            // Other element types hide the web cell but keep its view for reuse.
            if (_webCellViewBanner != null) {
                _webCellViewBanner.setVisibility(View.GONE);
            }
        }
    }
}
