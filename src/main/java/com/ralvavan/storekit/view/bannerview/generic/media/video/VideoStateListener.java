package com.ralvavan.storekit.view.bannerview.generic.media.video;

/**
 * Told when the video of a banner starts and pauses
 */
public interface VideoStateListener {

    void onStart();

    void onPause();
}
