/*
 * Receives assets as a map from string keys to AssetInfo lists, with the request's connection
 * error.
 */
package com.ralvavan.dp.connection.listener.publisher;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.AssetInfo;

import java.util.List;
import java.util.Map;

public interface OnAssetsRetrievedListener {

    void onAssetsRetrieved(Map<String, List<AssetInfo>> assetsInfo, ConnectionError error);
}
