package com.ralvavan.dp.reader.layoutelements;

/**
 * The playing controls of a media element (sound, video).
 */
public interface LEMediaActionControl {
    void startMedia();

    void pauseMedia();

    void resetMedia();

    void toggleMedia();

    void goToMedia(int position);
}
