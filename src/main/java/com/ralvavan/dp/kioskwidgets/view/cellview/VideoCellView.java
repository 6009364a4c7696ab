/*
 * cellViewUpdated binds an item and, when it has a media source, calls setVideoView, which either
 * reuses a cached video view for the item id or builds one whose start and pause overrides report
 * to the parent cell. The prepared callback seeks to any restored position, hides the preview
 * image and may autoplay. The flags _isPlaying, _isPausedByUser and _isVisible are shared by
 * autoplay, setCurrentState, setViewVisible and the cache, which saves them with the position when
 * the cell leaves the window. A confirmed single tap shows the media controller when controls are
 * enabled.
 */
package com.ralvavan.dp.kioskwidgets.view.cellview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ralvavan.dp.kioskwidgets.cache.VideoViewManager;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.VideoCellViewModel;

/**
 * Cell playing the video of a {@link VideoCellViewModel}. The preview image covers the cell until
 * the video is prepared; an autoplay video then starts unless the user paused it. A cached model
 * keeps its video view in {@link VideoViewManager} when the cell is detached.
 */
public class VideoCellView extends GenericCellView<VideoCellViewModel> {

    /**
     * Either built by instantiateVideoView or taken from the cache; it is added at child index 0,
     * so the preview image stays drawn above it.
     */
    protected VideoView _videoView;
    protected ImageView _videoPreviewImage;
    /**
     * Stored on every cellViewUpdated call, even when null, so getCellViewItem always returns the
     * last item given.
     */
    protected CellViewItem<VideoCellViewModel> _cellViewItem;
    /**
     * Built only by setVideoView, and only when _hasMediaController is true at that moment.
     */
    protected MediaController _mediaController;

    /**
     * Cleared at each setVideoView and set by the prepared callback; until then setCurrentState
     * does nothing.
     */
    protected boolean _isPrepared;
    /**
     * Kept up to date by onStartVideo and onPauseVideo through the video view's overrides, cleared
     * on completion, and restored from the cache.
     */
    protected boolean _isPlaying;
    /**
     * Starts true, so autoplay works before any call to setViewVisible.
     */
    protected boolean _isVisible = true;
    /**
     * Set from outside or restored from the cache; while true, neither autoplay nor
     * setCurrentState starts the video.
     */
    protected boolean _isPausedByUser;
    /**
     * False while a start comes from autoplay, true when it comes from the user.
     */
    protected boolean _startOnClick = true;
    /**
     * Read only in setVideoView, so it has to be set before the item is bound.
     */
    protected boolean _hasMediaController;
    /**
     * Gates only whether a tap shows the controller; a controller that exists stays attached to
     * the video view.
     */
    protected boolean _enableVideoControls = true;

    private Drawable _placeholderDrawable;
    private GestureDetector _gestureDetector;

    /**
     * With no placeholder, isPreviewAvailable is false and displayPreviewImage is never called.
     */
    public VideoCellView(Context context) {
        this(context, null);
    }

    public VideoCellView(Context context, Drawable placeholderDrawable) {
        super(context);
        _placeholderDrawable = placeholderDrawable;
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _videoPreviewImage = new ImageView(context);
        _videoPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The preview is the first child; the video view is later inserted below it at index 0.
        addView(_videoPreviewImage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A confirmed single tap is reported only after the double-tap timeout has passed with no
        // second tap, and it is routed to the overridable onSingleTapConfirmed.
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return VideoCellView.this.onSingleTapConfirmed(e);
            }
        });
    }

    /**
     * Only models marked cached are stored. The item id is the key, so a later cell bound to the
     * same id resumes at the saved position with the same playing and paused-by-user flags.
     */
    protected void cacheVideo() {
        if (_videoView != null && _cellViewItem != null && _cellViewItem.getData().isCached()) {
            VideoViewManager.getInstance().cacheVideoView(_cellViewItem.getId(), _videoView, _videoView.getCurrentPosition(), _isPlaying, _isPausedByUser);
        }
    }

    @Override
    public void cellViewUpdated(CellViewItem<VideoCellViewModel> cellViewItem) {
        _cellViewItem = cellViewItem;
        // With no data or an empty source, the preview image shows, any video view is hidden, and
        // no video view is prepared.
        if (cellViewItem == null || cellViewItem.getData() == null || TextUtils.isEmpty(cellViewItem.getData().getMediaSrc())) {
            displayError();
            return;
        }
        // The placeholder is shown on top before preparing, so the cell is not blank while the
        // video loads.
        if (isPreviewAvailable()) {
            displayPreviewImage();
        }
        setVideoView();
    }

    /**
     * Called from the prepared callback. _startOnClick is false only for the duration of this
     * start call, which goes through the start override and sets _isPlaying.
     */
    protected void displayAnimationEnd() {
        if (_cellViewItem.getData().isAutoplay() && !_isPausedByUser && _isVisible) {
            _startOnClick = false;
            _videoView.start();
            _startOnClick = true;
        }
    }

    /**
     * Also used by the error callback; _videoView can still be null when the first item bound has
     * no source.
     */
    protected void displayError() {
        if (_videoView != null) {
            _videoView.setVisibility(GONE);
        }
        _videoPreviewImage.setVisibility(VISIBLE);
    }

    /**
     * The video reached its end and does not loop.
     */
    protected void displayFinish() {
    }

    /**
     * bringToFront keeps the image above the video view until the prepared callback hides it.
     */
    protected void displayPreviewImage() {
        _videoPreviewImage.setImageDrawable(_placeholderDrawable);
        _videoPreviewImage.setVisibility(VISIBLE);
        _videoPreviewImage.bringToFront();
    }

    public CellViewItem<VideoCellViewModel> getCellViewItem() {
        return _cellViewItem;
    }

    public void hideMediaController() {
        if (_mediaController != null) {
            _mediaController.hide();
        }
    }

    /**
     * Starts and pauses are told to the cell holding the video view, which may have taken it from
     * the cache after the cell that built it.
     */
    protected void instantiateVideoView() {
        _videoView = new VideoView(getContext()) {
            @Override
            public void start() {
                super.start();
                // A view removed from its cell, or held by a parent of another type, changes no
                // cell's state.
                if (getParent() instanceof VideoCellView) {
                    ((VideoCellView) getParent()).onStartVideo();
                }
            }

            @Override
            public void pause() {
                super.pause();
                if (getParent() instanceof VideoCellView) {
                    ((VideoCellView) getParent()).onPauseVideo();
                }
            }
        };
    }

    protected boolean isPreviewAvailable() {
        return _placeholderDrawable != null;
    }

    /**
     * The state is cached before super runs, while the video view still reports its current
     * position.
     */
    @Override
    protected void onDetachedFromWindow() {
        cacheVideo();
        super.onDetachedFromWindow();
    }

    protected void onPauseVideo() {
        _isPlaying = false;
    }

    /**
     * Returns true even when no controller is shown, so the tap is always consumed.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (_mediaController != null && _enableVideoControls) {
            _mediaController.show();
        }
        return true;
    }

    protected void onStartVideo() {
        _isPlaying = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes through the detector first; an event it does not report as handled
        // falls back to the view's default handling.
        return _gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Applies the playing state kept in this cell to its video view.
     */
    public void setCurrentState() {
        // Before preparation the stored flags are left alone and are applied on a later call.
        if (_videoView == null || !_isPrepared) {
            return;
        }
        // For example, _isPlaying true with _isPausedByUser false starts the video; any other
        // combination pauses the video if it is playing.
        if (_isPlaying && !_isPausedByUser) {
            _videoView.start();
        } else if (_videoView.isPlaying()) {
            _videoView.pause();
        }
    }

    public void setEnableVideoControls(boolean enableVideoControls) {
        _enableVideoControls = enableVideoControls;
        // Disabling controls also hides a controller that is on screen.
        if (!enableVideoControls) {
            hideMediaController();
        }
    }

    public void setHasMediaController(boolean hasMediaController) {
        _hasMediaController = hasMediaController;
    }

    public void setPausedByUser(boolean pausedByUser) {
        _isPausedByUser = pausedByUser;
    }

    /**
     * A cell out of sight pauses its video; autoplay starts only while the cell is visible.
     */
    public void setViewVisible(boolean visible) {
        _isVisible = visible;
        // Becoming visible again does not resume playback; only setCurrentState or the autoplay at
        // preparation start it.
        if (!visible && _videoView != null && _videoView.isPlaying()) {
            _videoView.pause();
        }
    }

    /**
     * Takes the cached video view of the item when there is one, else builds one, and prepares the
     * model's video in it.
     */
    protected void setVideoView() {
        final VideoCellViewModel model = _cellViewItem.getData();
        int position = 0;
        if (_videoView == null) {
            // The cache is asked only for cached models, keyed by item id; a null result means a
            // fresh view is built.
            VideoViewManager.VideoViewManagerData cached = model.isCached() ? VideoViewManager.getInstance().getVideoView(getContext(), _cellViewItem.getId()) : null;
            if (cached != null) {
                _videoView = cached.getVideoView();
                position = cached.getCurrentPosition();
                _isPlaying = cached.isPlaying();
                _isPausedByUser = cached.isPausedByUser();
                // A view can have only one parent, so the cached view leaves its former one before
                // addView; otherwise addView would throw.
                if (_videoView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) _videoView.getParent()).removeView(_videoView);
                }
            } else {
                instantiateVideoView();
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(_videoView, 0, params);
        }
        // A new preparation follows, so setCurrentState waits for the new prepared callback.
        _isPrepared = false;
        _videoView.setVisibility(VISIBLE);
        // A new controller is built on each call and anchored to this cell.
        if (_hasMediaController) {
            _mediaController = new MediaController(getContext());
            _mediaController.setAnchorView(this);
            _videoView.setMediaController(_mediaController);
        }
        // A fresh view keeps 0 and is not seeked. For example, a view cached at 12000 ms is seeked
        // to 12000 once prepared.
        final int startPosition = position;
        _videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                _isPrepared = true;
                // Looping comes from the model; only a video that does not loop reaches the
                // completion callback.
                mp.setLooping(model.isLoop());
                if (startPosition > 0) {
                    _videoView.seekTo(startPosition);
                }
                _videoPreviewImage.setVisibility(GONE);
                displayAnimationEnd();
            }
        });
        // Completion does not go through the pause override, so _isPlaying is cleared here.
        _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                _isPlaying = false;
                displayFinish();
            }
        });
        _videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView neither shows its own
                // error dialog nor calls the completion listener.
                displayError();
                return true;
            }
        });
        // The listeners are set before the URI, so the prepared callback for this source is not
        // missed.
        _videoView.setVideoURI(Uri.parse(model.getMediaSrc()));
    }
}
