/*
 * Static helpers that send events to the reader's event bus service, looked up from the context by
 * service number 6; when the context returns null for it, nothing is sent.
 */
package com.ralvavan.dp.reader.sdk;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.sdk.events.EventBusServiceImpl;

public class EventBusUtils {

    public static void dispatchLEEvent(AVEReaderContext context, int eventType, LayoutElementDescription layoutDescription, Object... params) {
        // Prepends the layout description, so params (a, b) become (layoutDescription, a, b).
        Object[] newParams = new Object[params.length + 1];
        newParams[0] = layoutDescription;
        System.arraycopy(params, 0, newParams, 1, params.length);

        // service 6 : bus d'évènements
        EventBusServiceImpl eventBus = (EventBusServiceImpl) context.getReaderService(6);
        if (eventBus != null) {
            eventBus.dispatchWithLocation(eventType, newParams);
        }
    }

    public static void dispatchWithLocation(final AVEReaderContext context, final int eventType, final Object... params) {
        EventBusServiceImpl eventBus = (EventBusServiceImpl) context.getReaderService(6);
        if (eventBus != null) {
            eventBus.dispatchWithLocation(eventType, params);
        }
    }

}
