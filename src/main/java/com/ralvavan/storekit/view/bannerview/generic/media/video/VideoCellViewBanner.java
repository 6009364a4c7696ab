/*
 * A video banner view that turns a store element's video banner data into a video cell model and
 * reports start and pause events to an optional listener. updateModel hides the view when it gets
 * no model or the model's target is not _self. Otherwise it builds a VideoCellViewModel and hands
 * it to the inherited cellViewUpdated. Detaching resets the inherited _startOnClick flag to true
 * and drops the listener, so a caller must set the listener again after the view is reattached.
 */
package com.ralvavan.storekit.view.bannerview.generic.media.video;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.VideoCellViewModel;
import com.ralvavan.dp.kioskwidgets.view.cellview.VideoCellView;
import com.ralvavan.storekit.entity.enums.StoreElementTarget;
import com.ralvavan.storekit.entity.interfaces.StoreElementVideoBannerInterface;

public class VideoCellViewBanner extends VideoCellView {

    // Model
    protected StoreElementVideoBannerInterface _storeElementVideoBannerInterface;

    /**
     * Optional receiver of start and pause callbacks; it is cleared on detach and may be null at
     * any time.
     */
    protected VideoStateListener _videoStateListener;


    public VideoCellViewBanner(Context context, Drawable mediaControllerBackground) {
        super(context, mediaControllerBackground);
    }

    public VideoCellViewBanner(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Sets the inherited flag back to true, which onStartVideo needs before it reports a
        // start, and clears the listener so a detached view holds no reference to it.
        super._startOnClick = true;
        _videoStateListener = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onStartVideo() {
        super.onStartVideo();
        if(_videoStateListener != null){
            // A start is reported only while _startOnClick is set, while onPauseVideo reports
            // every pause to a non-null listener.
            if (_startOnClick) {
                _videoStateListener.onStart();
            }
        }
    }

    @Override
    protected void onPauseVideo() {
        super.onPauseVideo();
        if(_videoStateListener != null){
            _videoStateListener.onPause();
        }
    }

    public void setVideoStateListener(VideoStateListener videoStateListener) {
        this._videoStateListener = videoStateListener;
    }

    public void updateModel(StoreElementVideoBannerInterface storeElementVideoBannerInterface) {

        _storeElementVideoBannerInterface = storeElementVideoBannerInterface;

        // The field is still overwritten, even with null, before the view is hidden, and the early
        // return skips cellViewUpdated, so the cell content that was shown before is left as it
        // was.
        if (_storeElementVideoBannerInterface == null || StoreElementTarget._self != _storeElementVideoBannerInterface.getTarget()) {
           setVisibility(GONE);
            return;
        }
        // The link type and the media type are both video, and the second argument is null; the
        // reference, interaction flag, image ids, autoplay, loop and cache flags are passed in
        // that order.
        VideoCellViewModel videoBannerModel = new VideoCellViewModel(FeaturedItemInfo.FeaturedItemLinkType.video, null, _storeElementVideoBannerInterface.getReference(),
                _storeElementVideoBannerInterface.isUserInteractionEnable(), _storeElementVideoBannerInterface.getImageIdList(),
                _storeElementVideoBannerInterface.isAutoPlay(), _storeElementVideoBannerInterface.isLoop(),_storeElementVideoBannerInterface.isCacheEnable());

        // Clears any pause made by the user and turns on the media controller before the new item
        // is applied, so a reused view starts from that state.
        setPausedByUser(false);
        setHasMediaController(true);
        cellViewUpdated(new CellViewItem<VideoCellViewModel>(_storeElementVideoBannerInterface.getId(), videoBannerModel, FeaturedItemInfo.FeaturedItemMediaType.video, null));
    }
}
