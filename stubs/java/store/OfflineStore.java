/*
 * Stand-in for the hit store of the AT Internet (Xiti) tagging SDK, of which com.at is a copy and
 * which is not served for this build: only the members com.at.ATTag calls.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hits kept to be sent later, in the app's preferences; each has a numeric identifier, growing
 * in the order the hits were added.
 */
public class OfflineStore {

    private static final String PREFERENCES = "at_offline_store";
    private static final String NEXT_ID = "next_id";

    private final SharedPreferences _preferences;

    public OfflineStore(Context context) {
        _preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public synchronized void add(Hit hit) {
        send(hit.getUrl());
    }

    /**
     * Keeps the URL to be sent with the stored hits.
     */
    public synchronized void send(String url) {
        int id = _preferences.getInt(NEXT_ID, 0);
        _preferences.edit().putString(String.valueOf(id), url).putInt(NEXT_ID, id + 1).apply();
    }

    public synchronized void delete(int identifier) {
        _preferences.edit().remove(String.valueOf(identifier)).apply();
    }

    /**
     * @return the stored hits, oldest first, each with its identifier as type
     */
    public synchronized List<Hit> pending() {
        TreeMap<Integer, String> stored = new TreeMap<Integer, String>();
        for (Map.Entry<String, ?> entry : _preferences.getAll().entrySet()) {
            if (!NEXT_ID.equals(entry.getKey())) {
                stored.put(Integer.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        List<Hit> hits = new ArrayList<Hit>();
        for (Map.Entry<Integer, String> entry : stored.entrySet()) {
            hits.add(new Hit(entry.getValue(), true, entry.getKey()));
        }
        return hits;
    }

    /**
     * Ends a round of sending; the stored hits are already saved.
     */
    public void close() {
    }
}
