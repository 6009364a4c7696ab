package com.ralvavan.dp.reader.reflow;

import android.app.Activity;

/**
 * An application's own share handling for the reflow view, named by class in the reader's intent.
 * Returns true when it has handled the share.
 */
public interface CustomShare {

    boolean onShareEvent(Activity activity, String shareType, String params);
}
