/*
 * Shows an alternate still image until a video is loaded, then plays the video from the
 * descriptor's file path inside a frame layout with a progress spinner and a fading media
 * controller. Control runs from onPreload, which sets up the image and controller, to onStart or
 * startMedia, which post loadMediaAndStart. The video view's onPrepared callback then stores the
 * MediaPlayer, sets _mediaPlayerPrepared and calls performStartVideo, which applies any pending
 * seek and starts playback if start is allowed. Most getters and controls check
 * _mediaPlayerPrepared and, before preparation, return 0 or false or store the request in
 * _forceSeekTo or the allowed-start flag. Jobs posted through innerHandlerPost are tracked in
 * _jobs so onDestroy can cancel them, while onUnload and resetMedia clear the flags through
 * initialize and return to the image. Full-screen playback is a separate activity started with the
 * file, position and options as intent extras.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.visitor.LEVideoVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.media.MediaControllerView;
import com.ralvavan.utils.widgets.video.InterfaceVideo;
import com.ralvavan.utils.widgets.video.VideoFactory;
import com.ralvavan.utils.widgets.video.VideoTextureViewImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Layout element Video
 * 
 */
public class LEVideo extends LayoutElementMedia<LEVideoDescription> implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaControllerView.MediaPlayerViewListener, MediaControllerView.FullScreenListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {

    /**
     * Tag for the onError and onInfo log lines.
     */
    private static final String LOG_TAG = "LEVideo";

    /** The image. */
    private LEImage _imageView;

    /** The video view. */
    private InterfaceVideo _videoView;

    /** Handler used to post jobs */
    private Handler _handler;

    /** Fade in animation */
    private Animation _fadeInAnim;

    /** Fade out animation */
    private Animation _fadeOutAnim;

    /** The media player. */
    private MediaPlayer _mediaPlayer;

    /**
     * the parent layout of the videoView, and the progressBar used when the video is seeking or loading
     */
    private FrameLayout _videoLayout;

    /**
     * Shown while loading, buffering or seeking. It is kept INVISIBLE rather than GONE because
     * showWaitViewWithAnimation only switches between VISIBLE and INVISIBLE.
     */
    private ProgressBar _progressBar;

    /** media controller */
    private MediaControllerView _mediaControllerView;

    /** Flag to check if onPause has been activated once */
    private boolean _isPauseActivated;

    /** Flag to check if the media player is prepared */
    private boolean _mediaPlayerPrepared;

    /**
     * Set by loadMediaAndStart once it has a path, and cleared by initialize. startMedia uses it
     * to choose between starting the already loaded media and loading it again.
     */
    private boolean _isMediaLoaded;

    /**
     * Cleared when the player reports MEDIA_INFO_NOT_SEEKABLE. While it is false, seekMediaTo does
     * nothing.
     */
    private boolean _isSeekable;

    /**
     * False while a seek or a buffering pause is in progress. seekMediaTo only seeks when it is
     * true, so a second seek is not sent before onSeekComplete or the end of buffering.
     */
    private boolean _isSeekReady;

    /**
     * Last percentage reported by onBufferingUpdate; initialize resets it to 0.
     */
    private int _currentBufferPercent;

    /** Width of the video */
    private int _reelVideoWidth;

    /** Height of the video */
    private int _reelVideoHeight;

    /** Position to seek to once the media player is prepared */
    private int _forceSeekTo;

    /**
     * Wrapped jobs posted by innerHandlerPostDelayed, kept so cancelPendingJobs can take them off
     * the handler. The list is synchronized because each wrapper removes itself when it runs,
     * while other calls add to it.
     */
    private List<Runnable> _jobs = Collections.synchronizedList(new ArrayList<Runnable>());

    /** Flag to check whether layout element has started */
    private boolean _LEStarted = false;

    /**
     * 250 ms fade-in of the controller, built in buildMediaAnimations.
     */
    private Animation _controllerInAnim;

    /**
     * 250 ms fade-out of the controller, built in buildMediaAnimations.
     */
    private Animation _controllerOutAnim;

    /**
     * Gesture listener bound to this element and returned by getEventWellListener.
     */
    private LEVideoEventWellListener _gestureDetector;

    /**
     * Set by onError and cleared when loadMediaAndStart begins a new load; exposed through
     * isErrorOccurred.
     */
    private boolean _isErrorOccurred;

    /**
     * Instantiates a new LE movie.
     * 
     * @param context
     *            : context where we are inserting the LE Video
     */
    public LEVideo(Context context) {
        super(context);

        // Resets the playback flags and allows start before any view exists.
        initialize();

        // The handler must exist before buildUI, which posts the progress bar hide through it.
        _handler = SafeHandler.getInstance().createHandler();

        _gestureDetector = new LEVideoEventWellListener(this);

        _isErrorOccurred = false;

        // buildUI creates _mediaControllerView, so it must run before buildMediaAnimations, which
        // attaches the inactivity listener to that view.
        buildUI();

        buildMediaAnimations();
    }

    private void buildMediaAnimations() {
        _fadeInAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        _fadeOutAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        // Makes the controller visible as the fade starts. When the fade ends, it restarts the
        // inactivity timeout and sets alpha to 1, so clearing the animation leaves the controller
        // opaque.
        _controllerInAnim = new AlphaAnimation(0.0f, 1.0f) {
            {
                setDuration(250);
                setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        _mediaControllerView.refreshTimeout();

                        _mediaControllerView.clearAnimation();
                        _mediaControllerView.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        _mediaControllerView.setVisibility(View.VISIBLE);
                    }

                });
            }
        };
        // Keeps the controller visible during the fade and sets it INVISIBLE at the end, which
        // lets showMediaControllerViewWithAnimation(true) show it again later.
        _controllerOutAnim = new AlphaAnimation(1.0f, 0.0f) {
            {
                setDuration(250);
                setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        _mediaControllerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        _mediaControllerView.setVisibility(View.INVISIBLE);
                        _mediaControllerView.clearAnimation();
                    }
                });
            }
        };

        // When the controller's inactivity timeout fires, the controller fades out.
        _mediaControllerView.setOnInactivityListener(new MediaControllerView.OnInactivityListener() {
            @Override
            public void onTimeout(View media) {
                showMediaControllerViewWithAnimation(false);
            }
        });
    }

    /**
     * Takes each tracked wrapper off the handler and drops it from the list through the iterator,
     * so the list is not changed behind the loop.
     */
    private void cancelPendingJobs() {
        for (Iterator<Runnable> iterator = _jobs.iterator(); iterator.hasNext();) {
            Runnable task = iterator.next();
            _handler.removeCallbacks(task);
            iterator.remove();
        }
    }

    /**
     * Ends the video
     */
    private void endVideo() {
        // The image comes back first, and then the stopped state is reported through
        // performStopped.
        showAlternativeImage();

        performStopped();
    }

    private void innerHandlerPost(@NonNull Runnable r) {
        innerHandlerPostDelayed(r, 0L);
    }

    /**
     * Posts a wrapper that runs r and then removes itself from _jobs. The wrapper, not r, is
     * stored and posted, so cancelPendingJobs can remove the exact object the handler holds.
     */
    private void innerHandlerPostDelayed(@NonNull final Runnable r, long delayMillis) {
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                r.run();
                _jobs.remove(this);
            }
        };
        _jobs.add(wrapper);
        _handler.postDelayed(wrapper, delayMillis);
    }

    /**
     * Set Video source to the path stored in the descriptor, start playing if needed
     */
    private void loadMediaAndStart() {
        // A null path skips loading and shows the error view.
        String path = _layoutElementDescription.getFileSource().getAbsoluteFilePath();

        if (path != null) {
            // Start is allowed here, so performStartVideo will start playback once the player is
            // prepared.
            setAllowedStart(true);
            _isSeekable = true;
            _isMediaLoaded = true;
            _isErrorOccurred = false;

            // Channel access is taken for the descriptor's channel. onMediaPaused, onUnload and
            // resetMedia release it.
            subscribeChannelAccess(_layoutElementDescription.getChannel(), this);

            // Register as media player to get events and update the controllerView
            _mediaControllerView.setMediaPlayer(this);

            // The video view is attached to the layout before its listeners and URI are set.
            showVideoView();

            _videoView.setOnPreparedListener(this);
            _videoView.setOnCompletionListener(this);
            _videoView.setOnErrorListener(this);
            // Preparation is asynchronous, and the start continues in onPrepared.
            _videoView.setVideoURI(Uri.parse(path));

            _videoView.getView().requestFocus();
            // This runs before preparation, so performStarted only marks the play statement as
            // pending, and onPrepared sends it.
            performStarted();

        } else {
            showErrorView();
        }

    }

    /**
     * Called from onPrepared, when the raw MediaPlayer is available. It registers the buffering,
     * seek, size and info listeners on that MediaPlayer.
     */
    private void performStartVideo() {
        if (null != _mediaPlayer) {
            _mediaPlayer.setOnBufferingUpdateListener(this);
            _mediaPlayer.setOnSeekCompleteListener(this);
            _mediaPlayer.setOnVideoSizeChangedListener(this);
            _mediaPlayer.setOnInfoListener(this);

            _mediaPlayer.setLooping(_layoutElementDescription.isLoop());

            // A seek is needed for a video at non-zero position.
            // We must also avoid a seek during MediaPlayer preparation, so detect the seek readiness
            // as soon as it get prepared, otherwise detect it when seek complete has been raised
            if (_forceSeekTo != 0) {
                // For example, after onActivityPause saved a position of 12000 ms, the player
                // seeks to 12000 here, and seeks stay blocked until onSeekComplete sets
                // _isSeekReady again.
                _isSeekReady = false;
                _mediaPlayer.seekTo(_forceSeekTo);
            } else {
                _isSeekReady = true;
            }

            // Only start the video if allowed
            if (isAllowedAutoStart()) {
                // If onMediaPaused or onActivityPause has cleared the allowed-start flag, the
                // prepared player is left unstarted.
                _mediaPlayer.start();
            }
            // Refreshes the controller so it shows the new duration and state.
            _mediaControllerView.forceUpdate();
        }
    }

    private void sendPlayStatement() {
        // Reports the current position together with the duration captured in onPrepared.
        sendStatement(MediaStatementEnum.PLAY, MediaTypeEnum.VIDEO, _videoView.getCurrentPosition(), _durationAfterPreparation);
    }

    /**
     * Shows the image and hides the video layer, spinner and controller. It then detaches the
     * video view so it no longer sits in the layout.
     */
    private void showAlternativeImage() {
        setBackgroundColor(Color.TRANSPARENT);
        _imageView.setVisibility(View.VISIBLE);
        _videoLayout.setVisibility(View.INVISIBLE);
        _progressBar.setVisibility(View.INVISIBLE);
        _mediaControllerView.setVisibility(View.INVISIBLE);

        // Reverses addDynamicallyVideoView; does nothing if the view is already detached.
        removeDynamicallyVideoView();
    }

    private void showVideoView() {
        _videoLayout.setVisibility(View.VISIBLE);
        _progressBar.setVisibility(View.VISIBLE);

        _mediaControllerView.setVisibility(View.INVISIBLE);
        _mediaControllerView.show();

        // Reattaches the video view under the controller and spinner if showAlternativeImage
        // detached it.
        addDynamicallyVideoView();
    }

    private void startFullScreen(int seekTo) {
        // A full-screen-only element always starts playing in full screen. Any other element
        // carries over whether the inline video is playing.
        boolean autoStart = _layoutElementDescription.isFullScreenOnly() ? true : _videoView.isPlaying();

        // Launch full screen activity with parameters of the videoview
        Intent fullScreenIntent = new Intent(getContext(), LEVideoFullScreenActitvity.class);
        // The activity gets the same file, caption, loop flag and descriptor, plus the start
        // position in milliseconds.
        fullScreenIntent.putExtra("ExtraFilePath", getLayoutElementDescription().getFileSource().getAbsoluteFilePath());
        fullScreenIntent.putExtra("ExtraCaption", getLayoutElementDescription().getCaption());
        fullScreenIntent.putExtra("ExtraLoop", getLayoutElementDescription().isLoop());
        fullScreenIntent.putExtra("ExtraAutoPlay", autoStart);
        fullScreenIntent.putExtra("ExtraSeekTo", seekTo);
        fullScreenIntent.putExtra("ExtraDescription", getLayoutElementDescription());

        // Only a reader context is registered with ActivityExtraReference under the full-screen
        // activity class.
        if (getContext() instanceof AVEReaderContext) {
            ActivityExtraReference.getInstance().putExtra(LEVideoFullScreenActitvity.class, getContext());
        }

        if (getContext() instanceof AVEReaderContext) {
            // Event 1051 is sent with the descriptor through the reader context's event bus before
            // the activity starts.
            EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1051, getLayoutElementDescription());
        }

        ((Activity) (getContext())).startActivityForResult(fullScreenIntent, 5113);
        ((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, 0);
    }

    private void startFullScreen(AveActionMediaGoTo mediaAction) {
        // A null action opens full screen from position 0.
        int seekTo = 0;
        if (mediaAction != null) {
            seekTo = mediaAction.getTargetPosition();
        }
        startFullScreen(seekTo);
    }

    /**
     * Accepts the.
     * 
     * @param visitor
     *            the visitor
     */
    @Override
    public void accept(LayoutElementVisitor visitor) {
        // LEVideo-specific visitors get this typed element, and any other visitor goes through the
        // base class.
        if (visitor instanceof LEVideoVisitor) {
            ((LEVideoVisitor) visitor).visit(this);
        } else {
            super.accept(visitor);
        }
    }

    /**
     * Add the videoView dynamically
     */
    public void addDynamicallyVideoView() {
        // Adds the view only when it is detached, so repeated calls never add it twice. Index 0
        // puts it beneath the controller and spinner. Z-order on top is turned off while it is
        // attached and turned back on by removeDynamicallyVideoView.
        if (_videoView.getView().getParent() == null) {
            _videoView.setZOrderOnTop(false);
            _videoLayout.addView(_videoView.getView(), 0);
        }
    }

    /**
     * Builds the UI.
     */
    public void buildUI() {
        // Builds the view tree. _videoLayout holds the controller and spinner, and the video view
        // is added to it later. _imageView is added last, so it draws over the video until it
        // fades out.
        setBackgroundColor(Color.TRANSPARENT);

        // Build image view
        _imageView = new LEImage(getContext());
        _imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _imageView.setBackgroundColor(Color.TRANSPARENT);
        _imageView.setVisibility(View.VISIBLE);

        // Build the media controller view
        _mediaControllerView = new MediaControllerView(getContext(), false);
        _mediaControllerView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        _mediaControllerView.setAlwaysShown(true);
        _mediaControllerView.setMediaPlayer(this);
        _mediaControllerView.setVisibility(View.INVISIBLE);

        _videoView = null;
        // The next line dereferences _videoView, so this relies on postAndWait having run the
        // factory job before it returns.
        SafeHandler.getInstance().postAndWait(new Runnable() {
            @Override
            public void run() {
                _videoView = VideoFactory.getAndroidVideoView(getContext());
            }
        });
        _videoView.getView().setBackgroundColor(Color.TRANSPARENT);

        // The video fills the width, wraps its height and is centred vertically.
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        _videoView.getView().setLayoutParams(videoParams);

        _progressBar = new ProgressBar(getContext());
        _progressBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        _handler.post(new Runnable() {
            @Override
            public void run() {
                _progressBar.setVisibility(View.INVISIBLE);
            }
        });

        _progressBar.setBackgroundResource(R.drawable.afdpreaderengine_background_waiting);
        int paddingValue = Pixels.convertPixelsToDips(8);
        _progressBar.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);

        // The spinner has no set progress; it only signals waiting.
        _progressBar.setIndeterminate(true);

        _videoLayout = new FrameLayout(getContext());
        _videoLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Stays invisible until showVideoView runs on load.
        _videoLayout.setVisibility(View.INVISIBLE);
        _videoLayout.setBackgroundColor(Color.TRANSPARENT);

        _videoLayout.addView(_mediaControllerView);
        _videoLayout.addView(_progressBar);

        // Added after _videoLayout, so the image is drawn on top of the video.
        addView(_videoLayout);
        addView(_imageView);
    }

    @Override
    public void cancelLoading() {
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _gestureDetector;
    }

    @Override
    public int getMediaBufferPercentage() {
        // This getter and the next two return 0 until onPrepared sets _mediaPlayerPrepared, and
        // again after onActivityPause or initialize clears it.
        return _mediaPlayerPrepared ? _videoView.getBufferPercentage() : 0;
    }

    @Override
    public int getMediaCurrentPosition() {
        return _mediaPlayerPrepared ? _videoView.getCurrentPosition() : 0;
    }

    @Override
    public int getMediaDuration() {
        return _mediaPlayerPrepared ? _videoView.getDuration() : 0;
    }

    @Override
    public int getMediaSignalValue() {
        return 0;
    }

    /**
     * Gets the playback progress of the media player.
     * 
     * @return float between 0 and 1 .
     */
    @Override
    public float getProgress() {
        if (null == _mediaPlayer) {
            return 0;
        }

        // Adding 1 to both values avoids dividing by zero. Position 0 with duration 0 gives 1/1 =
        // 1, and position 500 of 1000 gives 501/1001, about 0.5.
        return (_mediaPlayer.getCurrentPosition() + 1f) / (_mediaPlayer.getDuration() + 1f);
    }

    /**
     * @return the reelVideoHeight
     */
    public int getReelVideoHeight() {
        return _reelVideoHeight;
    }

    /**
     * @return the reelVideoWidth
     */
    public int getReelVideoWidth() {
        return _reelVideoWidth;
    }

    @Override
    public void goToMedia(int index) {
        // Before preparation, the position is stored in _forceSeekTo, and performStartVideo seeks
        // to it once the player is ready.
        if (_mediaPlayerPrepared) {
            seekMediaTo(index);
        } else {
            _forceSeekTo = index;
        }
    }

    @Override
    public void goToMedia(AveActionMediaGoTo mediaAction) {
        // A full-screen-only element acts only when the action allows full screen. Any other
        // element seeks to the target and then plays or pauses to match the action.
        if (getLayoutElementDescription().isFullScreenOnly() && (mediaAction.isAllowedFullScreen())) {
            startFullScreen(mediaAction);
        } else if (!getLayoutElementDescription().isFullScreenOnly()) {
            goToMedia(mediaAction.getTargetPosition());

            if (mediaAction.isPlaying()) {
                setAllowedStart(true);
                onMediaStarted();
            } else {
                setAllowedStart(false);
                onMediaPaused();
            }
        }
    }

    @Override
    public void gotoFullScreen() {
        startFullScreen();
    }

    /**
     * 
     * Reset all members
     * 
     */
    public void initialize() {
        // Forgets the player and clears all playback flags and the pending seek.
        _mediaPlayer = null;
        _isPauseActivated = false;
        _mediaPlayerPrepared = false;
        _isMediaLoaded = false;
        _isSeekable = true;
        _isSeekReady = false;
        _currentBufferPercent = 0;
        _reelVideoWidth = 0;
        _reelVideoHeight = 0;
        _forceSeekTo = 0;
        // Leaves start allowed, so the next preparation plays unless something clears the flag.
        setAllowedStart(true);
    }

    /**
     * Is Error occurred.
     */
    public boolean isErrorOccurred() {
        return _isErrorOccurred;
    }

    /**
     * Getter for _mediaPlayerPrepared
     * 
     * @return
     */
    public boolean isMediaPlayerPrepared() {
        return _mediaPlayerPrepared;
    }

    @Override
    public boolean isMediaPlaying() {
        // Before preparation this reports false without asking the video view.
        return _mediaPlayerPrepared ? _videoView.isPlaying() : false;
    }

    /**
     * Overrides the default implementation.
     */
    @Override
    public boolean isMediaRecording() {
        return false;
    }

    public boolean isVideoPlaying() {
        // Unlike isMediaPlaying, this also requires the video view to be VISIBLE.
        return _mediaPlayerPrepared && _videoView.isPlaying() && (_videoView.getView().getVisibility() == View.VISIBLE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralvavan.dp.reader.layoutelements.PageElement#needTimeToLoad()
     */
    @Override
    public boolean needTimeToLoad() {
        return false;
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // There is nothing to save before onStart has run.
        if (!_LEStarted) {
            return;
        }
        boolean pause = false;
        setAllowedStart(false);

        // When prepared, start stays allowed only if the video was playing. The position goes into
        // _forceSeekTo for the seek after the next preparation, and the view is suspended with the
        // prepared flag cleared.
        if (_mediaPlayerPrepared) {
            setAllowedStart(_videoView.isPlaying());
            pause = true;
            _forceSeekTo = _videoView.getCurrentPosition();
            _videoView.suspend();
            _mediaPlayerPrepared = false;
        } else {
            setAllowedStart(false);
        }
        // we call only once backactivity,
        // but we can call two times focusChanged
        _isPauseActivated = pause;
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // Resumes only a view that onActivityPause actually suspended, and does it once.
        if (_isPauseActivated) {
            _videoView.resume();
            _isPauseActivated = false;
        }
    }

    /** Called to update status in buffering a media stream received through progressive HTTP download. The received buffering percentage indicates how much of the content has been buffered or played. Implements MediaPlayer.OnBufferingUpdateListener. Stores the new buffering progress. */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        _currentBufferPercent = percent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With close-at-end set and looping off, a finished prepared video resets to the alternate
        // image. The base class completion handling runs in every case.
        if (getLayoutElementDescription().isCloseAtEnd() && !getLayoutElementDescription().isLoop() && _mediaPlayerPrepared) {
            resetMedia();
        }
        super.onCompletion(mediaPlayer);
    }

    @Override
    protected long onComputeMemorySize() {
        // Reports -1 instead of a computed memory size.
        return -1L;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralvavan.dp.reader.ILayoutElement#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Mirrors onPreload, which registers the full-screen listener only when full screen is
        // allowed.
        if (getLayoutElementDescription().isCanGoFullScreen()) {
            _mediaControllerView.setFullScreenListener(null);
        }
        _mediaControllerView.setMediaPlayer(null);
        _mediaControllerView.setOnInactivityListener(null);

        // Pending loads and resets posted through the handler are dropped so they cannot run after
        // destruction.
        cancelPendingJobs();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e(LOG_TAG, "onError : " + what + ", " + extra);
        _isErrorOccurred = true;
        showErrorView();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Called to indicate an info or a warning during the video playback. When the rendering starts, we hide the alternative image. Buffering shows or hides the progress bar. */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (Debug.LOGENABLED) {
            Log.i(LOG_TAG, "what : " + what + " extra : " + extra);
        }
        // UI changes are posted to the handler. Codes not listed here return false, which reports
        // them as not handled.
        if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            _isSeekable = false;
        } else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _progressBar.setVisibility(View.VISIBLE);
                }
            });
            // Seeks are blocked until buffering ends.
            _isSeekReady = false;
        } else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE, not GONE. showWaitViewWithAnimation(true) shows only from
                    // INVISIBLE, so it can show again after buffering ends.
                    _progressBar.setVisibility(View.INVISIBLE);
                }
            });
            _isSeekReady = true;
        } else if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // 100 ms after the first frame is rendered, the image fades out and reveals the video
            // drawn beneath it.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _imageView.animate().alpha(0.0f).start();
                }
            }, 100L);

        } else {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralvavan.dp.reader.ILayoutElement#load()
     */
    @Override
    public void onLoad() {
    }

    @Override
    public void onMediaPaused() {
        // Channel access is released before pausing. onMediaStarted takes it again if needed.
        unsubscribeChannelAccess(_layoutElementDescription.getChannel(), this);

        if (_mediaPlayerPrepared) {
            _videoView.pause();
        } else {
            // If start was caught between setVideoURI and prepare
            setAllowedStart(false);
        }
        // The performPaused override sends a PAUSE statement with the current position.
        performPaused();
    }

    @Override
    public void onMediaStarted() {
        // Before preparation, only performStarted runs, and performStartVideo starts the player
        // later if start is allowed.
        if (_mediaPlayerPrepared) {
            if (!isChannelAccessSubscribed(_layoutElementDescription.getChannel(), this)) {
                subscribeChannelAccess(_layoutElementDescription.getChannel(), this);
            }
            _videoView.start();
        }
        performStarted();
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect canvasVisibleRect, Constants.Rect pageVisibleRect) {
    }

    @Override
    public void onPause() {

        // Pauses the raw player only when it is prepared and playing. This path sends no PAUSE
        // statement and changes no flags.
        if (isMediaPlaying()) {
            _mediaPlayer.pause();
        }
    }

    @Override
    public void onPreload() {
        // A full image description is preloaded as an LEImage. Without one, a bare image file is
        // decoded directly into the view.
        if (_layoutElementDescription.getAlternateImageDescription() != null) {
            _imageView.setLayoutElementDescription(_layoutElementDescription.getAlternateImageDescription());
            _imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            _imageView.preload();
        } else if (_layoutElementDescription.getAlternateImageFileSource() != null) {
            String imagePath = _layoutElementDescription.getAlternateImageFileSource().getAbsoluteFilePath();
            _imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        }
        showAlternativeImage();

        // Full-screen requests from the controller reach this element only when the descriptor
        // allows full screen.
        if (getLayoutElementDescription().isCanGoFullScreen()) {
            _mediaControllerView.setFullScreenListener(this);
        }

        _mediaControllerView.setCaption(getLayoutElementDescription().getCaption());

        if (_layoutElementDescription.getAlternateImageDescription() == null) {
            // Without an image description, the element is marked Loaded right away.
            setLoadContentState(Status.LoadState.Loaded);
        }

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The sync load listener learns that loading ended before any state changes.
        if (_syncLoadListener != null) {
            _syncLoadListener.onLoadingEnd(this);
        }
        // Kept so performStartVideo, getProgress and onPause can reach the raw player.
        _mediaPlayer = mediaPlayer;
        _mediaPlayerPrepared = true;

        // A play statement requested earlier by performStarted is sent now, once the duration is
        // known.
        if (_askForSendingPlayStatement) {
            _durationAfterPreparation = getMediaDuration();
            sendPlayStatement();
            _askForSendingPlayStatement = false;
        }

        // The spinner is hidden before the pending seek and start in performStartVideo.
        showWaitViewWithAnimation(false);
        performStartVideo();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (Debug.LOGENABLED) {
            Log.i("", "onSeekComplete");
        }
        // Re-enables seeking, tells the view the seek is over and hides the spinner that
        // seekMediaTo may have shown.
        _isSeekReady = true;
        _videoView.changeSeekState(false);
        showWaitViewWithAnimation(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onStart() {
        _LEStarted = true;
        // Autoplay loads after getAutoPlayDelay milliseconds through a tracked job, so onDestroy
        // can cancel it. Full-screen-only elements never autoplay inline.
        if (_layoutElementDescription.isAutoPlay() && !_layoutElementDescription.isFullScreenOnly()) {
            innerHandlerPostDelayed(new Runnable() {

                @Override
                public void run() {
                    loadMediaAndStart();
                }
            }, _layoutElementDescription.getAutoPlayDelay());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralvavan.dp.reader.ILayoutElement#unload()
     */
    @Override
    public void onUnload() {
        // Listeners are detached first so the stopping player sends no callbacks here. Any failure
        // in this block is printed and ignored, so the reset below still runs.
        try {
            _videoView.setOnPreparedListener(null);
            _videoView.setOnCompletionListener(null);
            _videoView.setOnErrorListener(null);

            if (isVideoPlaying()) {
                _videoView.stopPlayback();
            }

            // Restores the image to fully opaque, undoing the fade started when rendering began.
            _imageView.setVisibility(VISIBLE);
            _imageView.clearAnimation();
            _imageView.setAlpha(1.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clears the prepared flag and drops the player, so later getters return 0.
        initialize();

        unsubscribeChannelAccess(_layoutElementDescription.getChannel(), this);

        endVideo();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.media.MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged(android.media.MediaPlayer, int, int)
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        _reelVideoWidth = width;
        _reelVideoHeight = height;
    }

    @Override
    public void pauseMedia() {
        onMediaPaused();
    }

    @Override
    protected void performCompleted() {
        super.performCompleted();

        // Completion reports the duration captured at preparation as both the position and the
        // duration.
        sendStatement(MediaStatementEnum.COMPLETE, MediaTypeEnum.VIDEO, _durationAfterPreparation, _durationAfterPreparation);
    }

    @Override
    protected void performPaused() {
        super.performPaused();

        // Reads the position from the video view at the moment of pausing.
        sendStatement(MediaStatementEnum.PAUSE, MediaTypeEnum.VIDEO, _videoView.getCurrentPosition(), _durationAfterPreparation);
    }

    @Override
    protected void performStarted() {
        super.performStarted();

        // Before preparation, the duration is unknown, so the PLAY statement waits for onPrepared.
        if (!_mediaPlayerPrepared) {
            _askForSendingPlayStatement = true;
        } else {
            sendPlayStatement();
        }
    }

    public void postLoadMediaAndStart() {
        // The load runs later on the handler as a tracked job, so onDestroy can cancel it.
        innerHandlerPost(new Runnable() {

            @Override
            public void run() {
                loadMediaAndStart();
            }
        });
    }

    /**
     * Remove the videoView dynamically
     */
    public void removeDynamicallyVideoView() {
        if (_videoView.getView().getParent() != null) {
            // Z-order on top is turned back on before the view is detached, reversing
            // addDynamicallyVideoView.
            _videoView.setZOrderOnTop(true);
            _videoLayout.removeView(_videoView.getView());
        }
    }

    @Override
    public void resetMedia() {
        setAllowedStart(true);
        // Clears the prepared flag before stopping, so getters called meanwhile return 0.
        initialize();
        _videoView.stopPlayback();
        unsubscribeChannelAccess(_layoutElementDescription.getChannel(), this);

        // endVideo is posted as a tracked job, so it runs later on the handler and onDestroy can
        // cancel it.
        innerHandlerPost(new Runnable() {

            @Override
            public void run() {
                endVideo();
            }
        });
    }

    /**
     * Go to the specific time in the media
     * 
     * @param progress
     *            : time in the movie to play to
     */
    @Override
    public void seekMediaTo(int progress) {
        // Does nothing unless the player is prepared, no seek or buffering is in progress, and the
        // media is seekable. Two calls in a row therefore send only the first seek until
        // onSeekComplete.
        if (_mediaPlayerPrepared && _isSeekReady && _isSeekable) {
            _isSeekReady = false;

            // Show the wait view while seeking in an m4v video rendered with a TextureView
            if (_videoView instanceof VideoTextureViewImpl && _videoView.getUri().getPath().endsWith("m4v")) {
                // Only here does a seek show the spinner, and onSeekComplete hides it.
                showWaitViewWithAnimation(true);
            }
            _videoView.seekTo(progress);
        }
    }

    /**
     * This method is called when the loading of the video has failed
     */
    public void showErrorView() {
        if (needTimeToLoad()) {
            if (_syncLoadListener != null) {
                _syncLoadListener.onLoadingEnd(this);
            }
        }

        // The error display runs as a posted job. Inside it, resetMedia posts its own endVideo for
        // later, then the image bitmap is cleared and the video-problem drawable becomes the
        // background with no padding.
        innerHandlerPost(new Runnable() {

            @Override
            public void run() {
                resetMedia();
                _imageView.setImageBitmap(null);
                showAlternativeImage();
                setBackgroundResource(R.drawable.afdpreaderengine_video_problem);
                setPadding(0, 0, 0, 0);
            }
        });

    }

    public void showMediaControllerViewWithAnimation(boolean show) {
        // Any running inactivity timeout is cleared first; the fade-in's end restarts it.
        _mediaControllerView.clearTimeout();
        if (show) {
            // Does nothing if the controller is already visible or the descriptor hides the
            // control bar.
            if ((_mediaControllerView.getVisibility() == VISIBLE) || _layoutElementDescription.isHiddenControlBar()) {
                return;
            }
            _mediaControllerView.startAnimation(_controllerInAnim);
        } else {
            // Only a visible controller fades out, so repeated calls do not restart the fade.
            if (_mediaControllerView.getVisibility() != VISIBLE) {
                return;
            }
            _mediaControllerView.startAnimation(_controllerOutAnim);
        }
    }

    /**
     * Acts only when the spinner is in the opposite state, so repeated calls do not restart the
     * fade. A GONE spinner is never changed.
     */
    public void showWaitViewWithAnimation(boolean show) {
        if (show) {
            if (_progressBar.getVisibility() != INVISIBLE) {
                return;
            }
            _progressBar.startAnimation(_fadeInAnim);
            _progressBar.setVisibility(VISIBLE);
        } else {
            if (_progressBar.getVisibility() != VISIBLE) {
                return;
            }
            _progressBar.startAnimation(_fadeOutAnim);
            _progressBar.setVisibility(INVISIBLE);
        }
    }

    /**
     * Utility method that opens a {@link LEVideoFullScreenActitvity} with the start settings of the existing video. If the video is not playing this will open the full
     * screen activity with the video not playing.
     */
    public void startFullScreen() {
        // Full screen starts from the controller's current progress in milliseconds.
        startFullScreen(_mediaControllerView.getMSecondsProgress());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElementMedia#startMedia()
     */
    @Override
    public void startMedia() {
        // Loaded media is simply started. Unloaded full-screen-only media opens full screen from
        // 0, and anything else is loaded and started through a posted job.
        if (_isMediaLoaded) {
            onMediaStarted();
        } else if (getLayoutElementDescription().isFullScreenOnly()) {
            startFullScreen(0);
        } else {
            postLoadMediaAndStart();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralvavan.dp.reader.layoutelements.LayoutElementMedia#toggleMedia()
     */
    @Override
    public void toggleMedia() {
        // The decision uses the prepared state. Before preparation, isMediaPlaying is false, so
        // this always takes the start branch.
        if (isMediaPlaying()) {
            onMediaPaused();
        } else {
            startMedia();
        }
    }

    public void toggleMediaControllerViewWithAnimation() {
        // Taps toggle the controller only while the video view is visible.
        if (_videoView.getView().getVisibility() == View.VISIBLE) {
            showMediaControllerViewWithAnimation(_mediaControllerView.getVisibility() != View.VISIBLE);
        }
    }

}
