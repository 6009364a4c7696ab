/*
 * Process-wide singleton that keeps up to three VideoView instances together with their playback
 * position and flags, keyed by string, in a CacheService. A caller stores a view with
 * cacheVideoView and later asks for it back with getVideoView, which hands the entry out only to
 * the same Context that holds the view; an entry held for another context is dropped if that
 * context's Activity is finishing.
 */
package com.ralvavan.dp.kioskwidgets.cache;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.VideoView;

import com.ralvavan.utils.cache.CacheService;

/**
 * Cache used for {@link VideoView}
 */

public class VideoViewManager
{
    private static VideoViewManager _videoViewManager;
    private CacheService<String, VideoViewManagerData> _videoViewCacheService;


    private VideoViewManager()
    {
        // max size = 3
        _videoViewCacheService = new CacheService<>(3, 1 * 1000 * 1000 * 3600L);
    }

    /**
     * Created lazily on the first call; later calls return the same instance and therefore the
     * same cache.
     */
    public static VideoViewManager getInstance()
    {
        if (_videoViewManager == null)
        {
            _videoViewManager = new VideoViewManager();
        }
        return _videoViewManager;
    }

    private boolean isValid(@NonNull VideoViewManagerData videoViewManagerData)
    {
        return !((Activity) videoViewManagerData.getVideoView().getContext()).isFinishing();
    }

    public void cacheVideoView(String key, VideoView videoView, int currentPosition, boolean isPlaying, boolean isPlayByUser)
    {
        _videoViewCacheService.put(key, new VideoViewManagerData(videoView, currentPosition, isPlaying, isPlayByUser));
    }

    public VideoViewManagerData getVideoView(Context context, String key)
    {
        VideoViewManagerData videoViewManagerData = _videoViewCacheService.get(key);

        // Returns null for a missing key, for an entry whose view is null, and whenever the
        // contexts differ, even when the entry is kept in the cache.
        if (videoViewManagerData != null && videoViewManagerData.getVideoView() != null)
        {
            // Video view is already with the right context, give it
            if (context == videoViewManagerData.getVideoView().getContext())
            {
                return videoViewManagerData;
            }
            else
            {
                // Just drop it if its activity is finishing
                if (!isValid(videoViewManagerData))
                {
                    _videoViewCacheService.removeValue(videoViewManagerData);
                }
            }
        }

        return null;
    }

    /**
     * Playback state captured when the view was stored; this class offers no setters, so it is not
     * updated afterwards.
     */
    public static class VideoViewManagerData
    {
        private VideoView _videoView;
        private int       _currentPosition;
        private boolean   _isPlaying;
        private boolean   _isPausedByUser;


        public VideoViewManagerData(VideoView videoView, int currentPosition, boolean isPlaying, boolean isPlayByUser)
        {
            _videoView = videoView;
            _currentPosition = currentPosition;
            _isPlaying = isPlaying;
            _isPausedByUser = isPlayByUser;
        }

        public int getCurrentPosition()
        {
            return _currentPosition;
        }

        public VideoView getVideoView()
        {
            return _videoView;
        }

        public boolean isPausedByUser()
        {
            return _isPausedByUser;
        }

        public boolean isPlaying()
        {
            return _isPlaying;
        }
    }
}
