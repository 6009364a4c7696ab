/*
 * Stand-in for the Xiti tagger (com.backelite.stats.xiti), which is not served for this build:
 * only what XitiStatOperation uses. It builds the hit URLs the operation then requests; the host
 * is the Xiti log server of the sub domain, or the host named by the system property
 * "xiti.host" (e.g. a stand-in server on this machine).
 */
package com.backelite.stats.xiti;

import android.content.Context;

import java.net.URLEncoder;

public class XitiTagger {

    public enum ActionType {
        ACTION("A"),
        NAVIGATION("N"),
        DOWNLOAD("T"),
        EXIT("S");

        private final String _code;

        ActionType(String code) {
            _code = code;
        }
    }

    private static final XitiTagger sInstance = new XitiTagger();

    private String _subDomain;
    private String _siteId;
    private String _subSiteId;

    public static XitiTagger getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context, String subDomain, String siteId, String subSiteId, boolean debug) {
        _subDomain = subDomain;
        _siteId = siteId;
        _subSiteId = subSiteId;
    }

    /**
     * @return the URL of a page view hit
     */
    public synchronized String tagPage(String pageName) {
        return baseUrl() + "&p=" + encode(pageName);
    }

    /**
     * @return the URL of a click hit
     */
    public synchronized String tagAction(ActionType type, String identifier) {
        return baseUrl() + "&p=" + encode(identifier) + "&clic=" + type._code;
    }

    private String baseUrl() {
        String host = System.getProperty("xiti.host", "logc" + _subDomain + ".xiti.com");
        return "http://" + host + "/hit.xiti?s=" + encode(_siteId) + "&s2=" + encode(_subSiteId);
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value);
    }
}
