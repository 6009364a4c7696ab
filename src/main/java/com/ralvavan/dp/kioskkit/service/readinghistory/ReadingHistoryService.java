/*
 * Reading history kept by resource id. It can save one id, clear everything, or read back a token.
 * The ids, or a string-to-string map for given resource ids, are fetched through the two nested
 * listeners.
 */
package com.ralvavan.dp.kioskkit.service.readinghistory;

import java.util.List;
import java.util.Map;

public interface ReadingHistoryService {
    interface OnHistoryRetrieveListener {
        void onHistoryRetrieved(Map<String, String> history);
    }

    interface OnHistoryIdsRetrieveListener {
        void onIdsRetrieved(List<String> ids);
    }

    void clearReadingHistory();

    void getReadingHistory(List<String> resourceIds, OnHistoryRetrieveListener listener);

    void getReadingHistoryIds(OnHistoryIdsRetrieveListener listener);

    String getReadingHistoryToken();

    void saveReadingHistory(String id);
}
