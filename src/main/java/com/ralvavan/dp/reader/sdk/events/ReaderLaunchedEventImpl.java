package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

/**
 * public
 * An event when the reader is launched
 * Stores additional data, the document ID
 */
public class ReaderLaunchedEventImpl extends ReaderLifecycleEventImpl implements EventBusService.ReaderLaunchedEvent {
    @Nullable
    String _docID;

    /**
     * Constructor is package-private
     *
     * @param location location of the user, when the reader is launched
     * @param docId the unique identifier of the opening document
     */
    ReaderLaunchedEventImpl(@NonNull final Location location, @Nullable final String docId) {
        // 1001 marks the launch event, next to 1003 for finishing. The class is public but only
        // this package can construct it.
        super(1001, location);
        // Stored as given, null included. getUniqueDocumentID returns it unchanged.
        _docID = docId;
    }

    /**
     * Used to dump the content of the event, for logs.
     * Will add additional data from the subclass
     * @return a map containing the current object
     */
    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> map = super.dumpDebugMap();
        // Added after the parent's entries, under the key "docID".
        map.put("docID", _docID);
        return map;
    }

    //EventBusService.ReaderLaunchedEvent
    @Nullable
    @Override
    public String getUniqueDocumentID() {
        return _docID;
    }
}
