/*
 * Base for one stats-reporting task, built either from a live StatEvent with its settings or from
 * a saved map. restoredData produces the map that StatOperationFactory.create(Context, HashMap)
 * reads back through its "statsType" key, so the two constructors pair with the factory's two
 * create methods. By default release does nothing and restoreIfNoService returns false.
 */
package com.ralvavan.dp.reader.model.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;

import java.util.HashMap;

/**
 * Stat operation.
 *
 */
public abstract class StatOperation extends Task<String, SimpleProgress, Boolean> {

    protected StatEvent currentEvent;
    protected int currentStatsType;
    protected StatSettings currentSettings;
    protected HashMap<String,Object> restoredEvent;
    protected final String ANONYMOUS_USER_IDENTIFIER = "anonymous";
    protected Context _context;


    public StatOperation(Context context, StatEvent currentEvent, int currentStatsType, StatSettings currentSettings) {
        this.currentEvent = currentEvent;
        // Rewrites the caller's event in place, so every holder of that StatEvent sees the
        // substituted stats info.
        initStatInfo(currentEvent);
        this.currentStatsType = currentStatsType;
        this.currentSettings = currentSettings;
        this._context = context;
    }

    /**
     * Leaves currentEvent and currentSettings null; only the type and the restored map are kept.
     */
    public StatOperation(Context context, int type, HashMap<String,Object> restoredEvent) {
        this.currentStatsType = type;
        this.restoredEvent = restoredEvent;
        this._context = context;
    }

    private void initStatInfo(StatEvent event) {
        if (event != null) {
            // Example: with an empty user id, stats info "read-%u" becomes "read-anonymous".
            String user = !TextUtils.isEmpty(event.getUserId()) ? event.getUserId() : ANONYMOUS_USER_IDENTIFIER;

            if (!TextUtils.isEmpty(event.getStatsInfo())) {
                event.setStatsInfo(event.getStatsInfo().replace("%u", user));
            }
        }
    }

    /**
     * The factory casts "statsType" back to Integer, so subclasses adding entries must keep that
     * key an Integer.
     */
    public HashMap<String, Object> restoredData() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("statsType", currentStatsType);
        return result;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void release() {
    }

    /**
     * Restore stat if service is not avaible
     *
     * @return restore return succed or not
     */
    public boolean restoreIfNoService() {
        return false;
    }
}
