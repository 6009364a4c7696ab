/*
 * Keeps a per-user reading history in SharedPreferences, where each resource id maps to the date
 * string of its last save. The file name comes from getReadingHistoryToken, so each user id gets
 * its own file and a shared default is used when there is none. Reads keep only entries whose
 * value KioskDateUtils.isDate accepts, and skip the push-subscription key. After each save, the
 * history is trimmed so that LAST_READING_LIMIT entries remain in sorted order.
 */
package com.ralvavan.dp.kioskkit.service.readinghistory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.dp.kioskwidgets.utils.KioskDateUtils;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadingHistoryServiceImpl implements ReadingHistoryService {

    protected static final String PUSH_SUBSCRIBED_TITLES_SET_KEY = "PUSH_SUBSCRIBED_TITLES_SET_KEY";
    protected static final String SHARED_PREF_READING_HISTORY = "SHARED_PREF_READING_HISTORY";
    /**
     * The largest number of date entries saveReadingHistory leaves in the file.
     */
    protected static final int LAST_READING_LIMIT = 10;
    private Context _context;
    private AccountServiceInterface _accountService;

    public ReadingHistoryServiceImpl(Context context) {
        _context = context.getApplicationContext();
        _accountService = StoreKitApplication.getInstance().getKioskKitServiceFactory().getAccountService();
    }

    /**
     * Reads every entry of the user's file and drops the push-subscription key. It then keeps only
     * values that isDate accepts, cast to String.
     */
    private Map<String, String> getAllLastReading() {
        Map<String, String> res = new HashMap<>();

        Map<String, ?> keys = _context.getSharedPreferences(getReadingHistoryToken(),
                Context.MODE_PRIVATE).getAll();
        if (keys.containsKey(PUSH_SUBSCRIBED_TITLES_SET_KEY)) {
            keys.remove(PUSH_SUBSCRIBED_TITLES_SET_KEY);
        }

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (KioskDateUtils.isDate(entry.getValue())) {
                res.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return res;
    }

    /**
     * Order comes from CollectionsUtils.sortMap. Both the trimming in saveReadingHistory and the
     * id order in getReadingHistoryIds depend on it.
     */
    private Map<String, String> getSortedLastReadings() {
        return CollectionsUtils.sortMap(getAllLastReading());
    }

    /**
     * Removes the push-subscription key and every date-valued entry; any other entries stay in the
     * file.
     */
    @Override
    public void clearReadingHistory() {
        SharedPreferences sharedPreferences = _context.getSharedPreferences(getReadingHistoryToken(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Map<String, ?> keys = sharedPreferences.getAll();
        if (keys.containsKey(PUSH_SUBSCRIBED_TITLES_SET_KEY)) {
            editor.remove(PUSH_SUBSCRIBED_TITLES_SET_KEY).apply();
        }

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (KioskDateUtils.isDate(entry.getValue())) {
                editor.remove(entry.getKey()).apply();
            }
        }
    }

    /**
     * Runs synchronously, unlike getReadingHistoryIds. Ids with no saved date are left out of the
     * map, and with a null listener the result is dropped.
     */
    @Override
    public void getReadingHistory(List<String> resourceIds, OnHistoryRetrieveListener listener) {
        Map<String, String> res = new HashMap<>();

        Map<String, String> history = getAllLastReading();
        for (String id : resourceIds) {
            String lastReading = history.get(id);
            if (lastReading != null) {
                res.put(id, lastReading);
            }
        }

        if (listener != null) {
            listener.onHistoryRetrieved(res);
        }
    }

    @Override
    public void getReadingHistoryIds(final OnHistoryIdsRetrieveListener listener) {
        // Reading and sorting run in doInBackground; the listener is called from onPostExecute.
        new AsyncTask<Void, Integer, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                List<String> ids = new ArrayList<>();
                for (Map.Entry<String, String> entry : getSortedLastReadings().entrySet()) {
                    ids.add(entry.getKey());
                }
                return ids;
            }

            @Override
            protected void onPostExecute(List<String> ids) {
                if (listener != null) {
                    listener.onIdsRetrieved(ids);
                }
            }
        }.execute();
    }

    @Override
    public String getReadingHistoryToken() {
        String res = _accountService.getCryptedUserId();
        // A null or empty user id falls back to the constant name, so every such session shares
        // one history file.
        return TextUtils.isEmpty(res) ? SHARED_PREF_READING_HISTORY : res;
    }

    @Override
    public void saveReadingHistory(String id) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(getReadingHistoryToken(),
                Context.MODE_PRIVATE).edit();

        // apply updates the in-memory preferences at once, so the new entry is already counted by
        // getSortedLastReadings below.
        editor.putString(id, KioskDateUtils.getStringFromDate(new Date())).apply();

        int nbReadingToKeep = 0;
        Map<String, String> sortedLastReadings = getSortedLastReadings();

        // Entries past the first LAST_READING_LIMIT in sorted order are removed. With 12 entries,
        // the 11th and 12th are deleted.
        if (sortedLastReadings.size() > LAST_READING_LIMIT) {
            for (Map.Entry<String, String> entry : sortedLastReadings.entrySet()) {
                if (nbReadingToKeep >= LAST_READING_LIMIT) {
                    editor.remove(entry.getKey()).commit();
                }
                nbReadingToKeep += 1;
            }
        }
    }
}
