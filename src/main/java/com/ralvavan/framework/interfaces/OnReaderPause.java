package com.ralvavan.framework.interfaces;

import android.content.Intent;

/**
 * Told, through the DispatchListenersManager, when the reader pauses.
 */
public interface OnReaderPause {

    void onReaderPause(Intent intent);
}
