/*
 * Hands out the platform VideoView behind InterfaceVideo, through a private subclass that
 * remembers the URI it was given and can turn seeking off.
 */
package com.ralvavan.utils.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

/**
 * Builds the video views.
 */
public class VideoFactory {

    /**
     * @return a video view backed by the platform VideoView
     */
    public static InterfaceVideo getAndroidVideoView(Context context) {
        return new AndroidVideoView(context);
    }

    private static class AndroidVideoView extends VideoView implements InterfaceVideo {

        private Uri _uri;
        private boolean _seekEnabled = true;

        AndroidVideoView(Context context) {
            super(context);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void setVideoURI(Uri uri) {
            // Stored before delegating, since getUri answers from this copy.
            _uri = uri;
            super.setVideoURI(uri);
        }

        @Override
        public Uri getUri() {
            return _uri;
        }

        @Override
        public void seekTo(int position) {
            // With seeking off, seek requests are dropped silently.
            if (_seekEnabled) {
                super.seekTo(position);
            }
        }

        @Override
        public boolean canSeekBackward() {
            // VideoView also answers these as a media player control, so turning seeking off shows
            // in any media controller attached to it.
            return _seekEnabled && super.canSeekBackward();
        }

        @Override
        public boolean canSeekForward() {
            return _seekEnabled && super.canSeekForward();
        }

        @Override
        public void changeSeekState(boolean enabled) {
            _seekEnabled = enabled;
        }
    }
}
