package com.ralvavan.utils.widgets;

import android.view.View;

/**
 * Told when the appear or disappear animation of a view ends.
 */
public interface OnAnimationEndListener {

    void onFinishedAppear(View view);

    void onFinishedDisappear(View view);
}
