/*
 * Builds a full-screen layout in code, a black frame with the video view filling it and a
 * MediaControllerView docked at the bottom, then reads the playback options from the launching
 * intent. The activity is itself the controller's player, so the controller's start, pause and
 * seek requests go straight to the VideoView. Once the video is prepared it seeks, optionally
 * starts, and shows the controller. On completion it either restarts from zero when looping or
 * leaves through backWithResult(false), while the back key leaves through backWithResult(true), so
 * an override can tell the two exits apart.
 */
package com.ralvavan.utils.media;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a video file full screen with a media controller. Extras: "ExtraFilePath",
 * "ExtraCaption", "ExtraLoop", "ExtraAutoPlay", "ExtraSeekTo" (ms).
 */
public class VideoActivity extends Activity implements MediaControllerView.MediaPlayerViewListener {

    public static final String EXTRA_FILE_PATH = "ExtraFilePath";
    public static final String EXTRA_CAPTION = "ExtraCaption";
    public static final String EXTRA_LOOP = "ExtraLoop";
    public static final String EXTRA_AUTO_PLAY = "ExtraAutoPlay";
    public static final String EXTRA_SEEK_TO = "ExtraSeekTo";

    protected VideoView _videoView;
    protected MediaControllerView _mediaController;
    /**
     * Read by the completion listener each time the video ends, not only at setup.
     */
    private boolean _loop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        _videoView = new VideoView(this);
        root.addView(_videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        _mediaController = new MediaControllerView(this);
        root.addView(_mediaController, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        String path = getIntent().getStringExtra(EXTRA_FILE_PATH);
        _loop = getIntent().getBooleanExtra(EXTRA_LOOP, false);
        // Absent extras mean auto-play on, looping off, and a seek of 0, which the prepared
        // listener treats as no seek.
        final boolean autoPlay = getIntent().getBooleanExtra(EXTRA_AUTO_PLAY, true);
        final int seekTo = getIntent().getIntExtra(EXTRA_SEEK_TO, 0);
        _mediaController.setCaption(getIntent().getStringExtra(EXTRA_CAPTION));
        // From here the controller drives playback through the listener methods below.
        _mediaController.setMediaPlayer(this);

        _videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seeks only once the player is prepared and only for positive values, so
                // ExtraSeekTo 5000 starts at 5 s while 0 keeps the start.
                if (seekTo > 0) {
                    _videoView.seekTo(seekTo);
                }
                if (autoPlay) {
                    // Starts through the same method the controller's play button calls.
                    onMediaStarted();
                }
                // Shown even without auto-play, so the user can press play.
                _mediaController.show();
            }
        });
        _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (_loop) {
                    _videoView.seekTo(0);
                    _videoView.start();
                } else {
                    backWithResult(false);
                }
            }
        });
        // With no path nothing is loaded, and the controller stays empty.
        if (path != null) {
            _videoView.setVideoURI(Uri.fromFile(new File(path)));
        }
    }

    @Override
    public void onBackPressed() {
        backWithResult(true);
    }

    /**
     * Leaves the activity.
     *
     * @param userExit true when the user left, false when the video ended
     */
    protected void backWithResult(boolean userExit) {
        // Only finishes here; the flag exists for overrides.
        finish();
    }

    /**
     * @return the playback position, in ms
     */
    public int getProgress() {
        return _videoView.getCurrentPosition();
    }

    @Override
    public void onMediaStarted() {
        _videoView.start();
    }

    @Override
    public void onMediaPaused() {
        _videoView.pause();
    }

    @Override
    public void seekMediaTo(int pos) {
        _videoView.seekTo(pos);
    }

    @Override
    public boolean isMediaPlaying() {
        return _videoView.isPlaying();
    }

    /**
     * The recording and signal queries do not apply to video playback, so they return constants.
     */
    @Override
    public boolean isMediaRecording() {
        return false;
    }

    @Override
    public int getMediaDuration() {
        return _videoView.getDuration();
    }

    @Override
    public int getMediaCurrentPosition() {
        return _videoView.getCurrentPosition();
    }

    @Override
    public int getMediaBufferPercentage() {
        return _videoView.getBufferPercentage();
    }

    @Override
    public int getMediaSignalValue() {
        return 0;
    }
}
