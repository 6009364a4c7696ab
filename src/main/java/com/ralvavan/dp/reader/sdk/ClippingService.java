/*
 * Declares the SDK clipping service, which offers only listener registration. The Clipping type
 * exposes an image, text, title and location, and ClippingListener hears of created, updated and
 * deleted clippings.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.RectF;

import java.io.File;

public interface ClippingService extends Service {
    void addListener(ClippingListener listener);
    void removeListener(ClippingListener listener);

    interface Clipping {
        long getCreationTimestamp();
        String getID();
        File getImage();
        Location getLocation();
        long getModificationTimestamp();
        RectF getRelativeBounds();
        String getText();
        String getTitle();
        /**
         * Only text and title are settable.
         */
        void setText(String text);
        void setTitle(String title);
    }

    interface ClippingListener {
        void onClippingCreated(Clipping clipping);
        void onClippingDeleted(Clipping clipping);
        void onClippingUpdated(Clipping clipping);
    }
}
