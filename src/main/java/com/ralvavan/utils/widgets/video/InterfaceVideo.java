package com.ralvavan.utils.widgets.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

/**
 * A view playing a video, whichever view implements it.
 */
public interface InterfaceVideo {

    View getView();

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    void setVideoURI(Uri uri);

    Uri getUri();

    int getCurrentPosition();

    int getDuration();

    int getBufferPercentage();

    boolean isPlaying();

    void start();

    void pause();

    void seekTo(int position);

    void suspend();

    void resume();

    void stopPlayback();

    void setZOrderOnTop(boolean onTop);

    /**
     * @param enabled whether the user may seek in the video
     */
    void changeSeekState(boolean enabled);
}
