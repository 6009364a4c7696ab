/*
 * A video cell for the featured-item pager. It pauses playback while the pager is dragged and
 * resumes it, or shows a preview, once the pager is idle. When the cell leaves the screen it hands
 * its VideoView to the VideoViewManager cache. Flags inherited from VideoCellView (_isPlaying,
 * _isPausedByUser, _isVisible, _isPrepared) decide between starting playback, showing a preview or
 * preparing the video. The optional listener hears display finished on pause, error or finish, and
 * action in progress on start. Pause and start reach it through a VideoView subclass that looks up
 * its current parent cell.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditem.cellview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.ralvavan.dp.kioskwidgets.cache.VideoViewManager;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.VideoCellViewModel;
import com.ralvavan.dp.kioskwidgets.view.cellview.VideoCellView;
import com.ralvavan.dp.kioskwidgets.view.cellview.listener.CellViewStateListener;
import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.FeaturedItemCellViewStateListener;
import com.ralvavan.dp.kioskwidgets.view.featureditem.listener.FeaturedItemParallaxedListener;
import com.ralvavan.storekit.util.StoreKitViewUtil;

public class FeaturedItemVideoCellView extends VideoCellView implements FeaturedItemParallaxedListener,
        FeaturedItemCellViewStateListener
{

    protected CellViewStateListener _cellViewStateListener;

    public FeaturedItemVideoCellView(Context context)
    {
        this(context, null, null);
    }

    public FeaturedItemVideoCellView(Context context, Drawable placeholderDrawable)
    {
        this(context, placeholderDrawable, null);
    }

    public FeaturedItemVideoCellView(Context context, Drawable placeholderDrawable, CellViewStateListener cellViewStateListener)
    {
        super(context, placeholderDrawable);
        _cellViewStateListener = cellViewStateListener;
    }

    public FeaturedItemVideoCellView(Context context, CellViewStateListener cellViewStateListener)
    {
        this(context, null, cellViewStateListener);
    }

    /**
     * Left empty here; the VideoView is cached in cellViewOutOfScreen instead.
     */
    @Override
    protected void cacheVideo()
    {
    }

    public void cellViewDragging()
    {
        if (_videoView != null)
        {
            // Recorded before pausing so that displayAnimationEnd and the cache can restore
            // playback after the drag.
            _isPlaying = _videoView.isPlaying();
            if (_videoView.isPlaying())
            {
                _videoView.pause();
            }
        }
    }

    public void cellViewIdle()
    {
        if (_videoView != null)
        {
            _isVisible = true;
            // A prepared video starts unless the user paused it. An unprepared one shows the
            // progress bar, shows the preview if there is one, and sets up the video.
            if (_isPrepared)
            {
                if (!_videoView.isPlaying())
                {
                    if (!_isPausedByUser)
                    {
                        _videoPreviewImage.setVisibility(GONE);
                        StoreKitViewUtil.setProgressBar(this, false);
                        _videoView.start();
                    }
                    else
                    {
                        // The preview is shown here only when no preview image view exists yet.
                        if (_videoPreviewImage == null && isPreviewAvailable())
                        {
                            displayPreviewImage();
                        }

                        // A user-paused video still at position 0 is moved to 500 ms.
                        if (_videoView.getCurrentPosition() == 0)
                        {
                            _videoView.seekTo(500);
                        }

                        if (_cellViewStateListener != null)
                        {
                            _cellViewStateListener.cellViewDisplayFinished();
                        }
                    }
                }
            }
            else
            {
                StoreKitViewUtil.setProgressBar(this, true);
                if (isPreviewAvailable())
                {
                    displayPreviewImage();
                }
                setVideoView();
            }

            // Installed again on every idle call. Move and scroll events are consumed so they stay
            // away from the VideoView, while taps and other events go on to it.
            _videoView.setOnTouchListener(new OnTouchListener()
            {
                public boolean onTouch(View view, MotionEvent event)
                {

                    // Consume scroll and move events
                    if (MotionEvent.ACTION_SCROLL == event.getAction() || MotionEvent.ACTION_MOVE == event.getAction())
                    {
                        return true;
                    }

                    return false;
                }
            });
        }
        else if (_cellViewStateListener != null)
        {
            // With no VideoView there is nothing to play, so finished is reported at once.
            _cellViewStateListener.cellViewDisplayFinished();
        }
    }

    public void cellViewOutOfScreen()
    {
        if (_videoView != null)
        {
            _isVisible = false;
            if (_cellViewItem != null)
            {
                // Stores the position and both playback flags under the item's id, so a cell that
                // takes this VideoView from the cache can continue playback.
                VideoViewManager.getInstance().cacheVideoView(_cellViewItem.getId(), _videoView, _videoView.getCurrentPosition(), _isPlaying, _isPausedByUser);
            }
        }
    }

    @Override
    public void cellViewPostRemovedFromContainer()
    {

    }

    @Override
    public void cellViewPreRemovedFromContainer()
    {

    }

    @Override
    protected void displayAnimationEnd()
    {
        if (_isVisible)
        {
            // Restarts when the user did not pause it, or when it was playing before the drag,
            // provided it is not already playing.
            if ((!_isPausedByUser || _isPlaying) && !_videoView.isPlaying())
            {
                _videoPreviewImage.setVisibility(GONE);
                _videoView.start();
            }
            else if (_videoView.getCurrentPosition() == 0)
            {
                _videoView.seekTo(500);
            }
        }
    }

    @Override
    protected void displayError()
    {
        super.displayError();

        if (_cellViewStateListener != null)
        {
            _cellViewStateListener.cellViewDisplayFinished();
        }
    }

    @Override
    protected void displayFinish()
    {
        if (_cellViewStateListener != null)
        {
            _cellViewStateListener.cellViewDisplayFinished();
        }
    }

    @Override
    protected void instantiateVideoView()
    {
        // Every pause, from dragging, a tap or code, reports display finished. Every start reports
        // action in progress. Both go to the listener of the cell holding the video view, which may
        // have taken it from the cache after the cell that built it.
        _videoView = new VideoView(getContext())
        {
            @Override
            public void pause()
            {
                super.pause();
                if (getParent() instanceof FeaturedItemVideoCellView && ((FeaturedItemVideoCellView) getParent())._cellViewStateListener != null)
                {
                    ((FeaturedItemVideoCellView) getParent())._cellViewStateListener.cellViewDisplayFinished();
                }
            }

            @Override
            public void start()
            {
                super.start();
                if (getParent() instanceof FeaturedItemVideoCellView && ((FeaturedItemVideoCellView) getParent())._cellViewStateListener != null)
                {
                    ((FeaturedItemVideoCellView) getParent())._cellViewStateListener.cellViewActionInProgress();
                }
            }
        };
    }

    @Override
    public void cellViewUpdatedTemp(CellViewItem<VideoCellViewModel> cellViewItem)
    {
        // While the item is being updated, the preview is shown and the video is hidden.
        _videoPreviewImage.setVisibility(View.VISIBLE);

        if(_videoView!=null)
        {
            _videoView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // The superclass result is returned unchanged, but playback is toggled on every confirmed
        // tap.
        final boolean except = super.onSingleTapConfirmed(e);

        if (_videoView.isPlaying())
        {
            // The overridden pause and start also notify the parent cell's listener.
            _videoView.pause();
            _isPausedByUser = true;
        }
        else
        {
            _videoView.start();
            _isPausedByUser = false;
        }

        return except;
    }

    @Override
    public void parallaxeFeaturedItemInPager(View pageView, final float positionOffset)
    {
        // the video have no parallax slideshow animation
    }

    @Override
    public void preloadCellView()
    {
    }

}
