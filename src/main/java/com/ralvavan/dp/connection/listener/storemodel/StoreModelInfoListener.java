/*
 * Has one call for a list of StoreModelInfo and one for a single StoreModelInfo; both also pass a
 * string-keyed pagination map and the connection error.
 */
package com.ralvavan.dp.connection.listener.storemodel;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;

import java.util.HashMap;
import java.util.List;

public interface StoreModelInfoListener {

    void onStoreModelInfoListRetrieved(List<StoreModelInfo> storeModelInfoList, HashMap<String, Object> paginationInfo, ConnectionError error);

    void onStoreModelInfoRetrieved(StoreModelInfo storeModelInfo, HashMap<String, Object> paginationInfo, ConnectionError error);
}
