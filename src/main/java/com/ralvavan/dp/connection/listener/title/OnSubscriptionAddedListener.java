/*
 * Reports an added subscription's title and subscription ids, the error, and a placement id.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnSubscriptionAddedListener {

    void onSubscriptionAdded(String titleId, String subscriptionId, ConnectionError error, String placementId);
}
