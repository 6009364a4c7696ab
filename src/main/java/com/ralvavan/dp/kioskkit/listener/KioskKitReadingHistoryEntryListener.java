/*
 * Receives a page of reading history entries and echoes the offset and limit that were asked for.
 * The list may be null.
 */
package com.ralvavan.dp.kioskkit.listener;

import android.support.annotation.Nullable;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import java.util.List;

public interface KioskKitReadingHistoryEntryListener {
    void onUserDataRetrieved(int requestedOffset, int requestedLimit, int moreToLoad, @Nullable List<ReadingHistoryEntry> data);
}
