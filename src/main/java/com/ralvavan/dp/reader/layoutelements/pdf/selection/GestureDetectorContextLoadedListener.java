package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.view.MotionEvent;

/**
 * Told when the display context of the touched page is loaded, with the event that asked for it.
 */
public interface GestureDetectorContextLoadedListener {

    void onContextLoaded(DisplayContext context);

    void onContextLoaded(DisplayContext context, MotionEvent e);
}
