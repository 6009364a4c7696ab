/*
 * Receives remote user data of one RemoteUserDataInfo type as a collection, with from, number and
 * flags integers; type and error are marked non-null.
 */
package com.ralvavan.dp.connection.listener.account;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;

import java.util.Collection;

public interface RemoteUserDataInfoRetrievedListener {

    void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int from, int number, int flags, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> userDatas);
}
