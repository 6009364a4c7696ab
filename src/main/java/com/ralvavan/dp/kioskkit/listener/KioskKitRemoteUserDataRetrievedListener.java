/*
 * Receives a page of remote user data of one type and echoes the requested offset and limit, along
 * with the total item count. The error and the collection are both nullable, while the type is
 * non-null.
 */
package com.ralvavan.dp.kioskkit.listener;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import java.util.Collection;

public interface KioskKitRemoteUserDataRetrievedListener {
    void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int requestOffset, int requestLimit, int totalItemsCount, @Nullable ConnectionError connectionError, @Nullable Collection<RemoteUserData> remoteUserDatas);
}
