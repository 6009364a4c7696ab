package com.ralvavan.dp.kioskwidgets.monitoring;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * A class to be extended by every object wishing to be monitored. To be monitored, an object simply need to
 * give its monitoring data as a String->String map
 */
public abstract class Monitored {
    protected ProfiledAccess _profiledAccess;
    protected Date _time;

    protected boolean _annotated;

    /**
     * Returns a map containing all the information this object wishes to export for monitoring.
     *
     * @return a String->String map describing this object.
     */
    public abstract Map<String, String> getInfos();

    /**
     * Returns v only when the access profile permits key, otherwise the fallback t. With no
     * profile set, every key is permitted.
     */
    protected final <T> T getProfiledValue(String key, T v, T t) {
        return isAllowed(key) ? v : t;
    }

    protected final String getProfiledValue(String key, String v) {
        return getProfiledValue(key, v, "");
    }

    public Date getTime() {
        return _time;
    }

    /**
     * Returns an empty string rather than null when no time has been set.
     */
    public String getTimeAsString() {
        if (_time != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            return format.format(_time);
        } else {
            return "";
        }
    }

    /**
     * A null _profiledAccess means no restriction, so objects built without one expose every
     * field.
     */
    protected boolean isAllowed(String key) {
        return _profiledAccess == null || _profiledAccess.canAccess(key);
    }

    public boolean isAnnotated() {
        return _annotated;
    }

    public void setAnnotated(boolean _annotated) {
        this._annotated = _annotated;
    }

    public void setTime(Date time) {
        _time = time;
    }
}
