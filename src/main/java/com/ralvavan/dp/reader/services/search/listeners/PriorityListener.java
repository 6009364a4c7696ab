package com.ralvavan.dp.reader.services.search.listeners;

import android.os.ResultReceiver;

/**
 * Lets a running indexation report to the requester and stop when a request of higher priority comes.
 */
public interface PriorityListener {

    ResultReceiver getResultReceiver();

    boolean stopIndexation();
}
