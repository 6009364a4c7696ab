package com.ralvavan.storekit.controller.listener.subscription;

import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Receives the titles of a subscription and the ids of the titles not found
 */
public interface TitlesSubscriptionListener extends SubscriptionErrorListener {

    void callback(List<Title> titles, List<String> titleIdsNotFound);
}
