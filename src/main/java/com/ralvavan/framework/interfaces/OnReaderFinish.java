package com.ralvavan.framework.interfaces;

import android.content.Intent;

/**
 * Told, through the DispatchListenersManager, when the reader finishes.
 */
public interface OnReaderFinish {

    void onReaderFinish(Intent intent);
}
