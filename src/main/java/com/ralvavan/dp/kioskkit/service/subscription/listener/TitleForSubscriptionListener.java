/*
 * Receives the title associated with a subscription, with an error argument for the lookup.
 */
package com.ralvavan.dp.kioskkit.service.subscription.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;

public interface TitleForSubscriptionListener {
    void callback(Title titleAssociated, ConnectionError titleError);
}
