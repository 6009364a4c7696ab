/*
 * Plays a URI with a MediaPlayer drawing onto the surface of this TextureView. A player is built
 * only once both the URI and the surface exist, so setVideoURI and onSurfaceTextureAvailable each
 * try to open it, and the later of the two succeeds. Preparation is asynchronous: until the
 * prepared callback sets _prepared, queries return defaults and start only records the wish to
 * play, which the callback then carries out. Suspend, stop and loss of the surface release the
 * player; resume builds a new one.
 */
package com.ralvavan.utils.widgets.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;

/**
 * Video view drawing a MediaPlayer into a TextureView, so it can be moved, faded and clipped
 * like any view.
 */
public class VideoTextureViewImpl extends TextureView implements InterfaceVideo, TextureView.SurfaceTextureListener {

    private MediaPlayer _player;
    private Uri _uri;
    private Surface _surface;
    private boolean _prepared;
    /**
     * Set by start and cleared by pause and stopPlayback; release leaves it alone, so a player
     * reopened by resume starts playing if start was the last call.
     */
    private boolean _startWhenPrepared;
    /**
     * Last percentage reported by a player; not reset when a new player is opened.
     */
    private int _bufferPercentage;
    private boolean _seekEnabled = true;
    /**
     * Listeners are kept here so every player built by open gets them too.
     */
    private MediaPlayer.OnPreparedListener _onPrepared;
    private MediaPlayer.OnCompletionListener _onCompletion;
    private MediaPlayer.OnErrorListener _onError;

    public VideoTextureViewImpl(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        _onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        _onCompletion = listener;
        // Also passed to an open player, since open copies the field only when it builds one.
        if (_player != null) {
            _player.setOnCompletionListener(listener);
        }
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        _onError = listener;
        if (_player != null) {
            _player.setOnErrorListener(listener);
        }
    }

    @Override
    public void setVideoURI(Uri uri) {
        _uri = uri;
        open();
    }

    @Override
    public Uri getUri() {
        return _uri;
    }

    private void open() {
        // Either one missing defers the open to whichever of setVideoURI and
        // onSurfaceTextureAvailable comes later.
        if (_uri == null || _surface == null) {
            return;
        }
        // Any earlier player is released first, so at most one exists at a time.
        release();
        _player = new MediaPlayer();
        _player.setSurface(_surface);
        _player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                _prepared = true;
                if (_onPrepared != null) {
                    _onPrepared.onPrepared(mp);
                }
                // Starts only if start came before preparation finished, with no pause or stop
                // after it.
                if (_startWhenPrepared) {
                    mp.start();
                }
            }
        });
        _player.setOnCompletionListener(_onCompletion);
        _player.setOnErrorListener(_onError);
        _player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                _bufferPercentage = percent;
            }
        });
        try {
            _player.setDataSource(getContext(), _uri);
            _player.prepareAsync();
        } catch (IOException e) {
            // A failed data source is reported to the error listener as an IO error; the player
            // stays unprepared.
            if (_onError != null) {
                _onError.onError(_player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    private void release() {
        if (_player != null) {
            _player.release();
            _player = null;
            _prepared = false;
        }
    }

    @Override
    public int getCurrentPosition() {
        // Before preparation the position reads 0 and the duration -1.
        return _prepared ? _player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return _prepared ? _player.getDuration() : -1;
    }

    @Override
    public int getBufferPercentage() {
        return _bufferPercentage;
    }

    @Override
    public boolean isPlaying() {
        return _prepared && _player.isPlaying();
    }

    @Override
    public void start() {
        _startWhenPrepared = true;
        if (_prepared) {
            _player.start();
        }
    }

    @Override
    public void pause() {
        _startWhenPrepared = false;
        if (_prepared && _player.isPlaying()) {
            _player.pause();
        }
    }

    @Override
    public void seekTo(int position) {
        // Seeks before preparation are dropped, not queued.
        if (_prepared && _seekEnabled) {
            _player.seekTo(position);
        }
    }

    @Override
    public void suspend() {
        release();
    }

    @Override
    public void resume() {
        open();
    }

    @Override
    public void stopPlayback() {
        _startWhenPrepared = false;
        release();
    }

    /**
     * A texture view is drawn with the other views; there is no separate surface to order.
     */
    @Override
    public void setZOrderOnTop(boolean onTop) {
    }

    @Override
    public void changeSeekState(boolean enabled) {
        _seekEnabled = enabled;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The surface wraps the texture; it is released in onSurfaceTextureDestroyed.
        _surface = new Surface(surfaceTexture);
        open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        release();
        _surface.release();
        _surface = null;
        // The player is released before returning true, which lets the TextureView release the
        // SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
