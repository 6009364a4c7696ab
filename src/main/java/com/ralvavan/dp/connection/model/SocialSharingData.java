/*
 * Reads social-sharing settings from application metadata JSON into a map of application URLs and
 * an optional issue base URL. parseMetadata finds the "socialSharing" object and passes it first
 * to parseApplicationUrls and then to parseIssueUrl. Each section is read only when its "enabled"
 * flag is true, and the two is…Enabled methods then report whether anything was collected.
 */
package com.ralvavan.dp.connection.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model to encapsulate Social Sharing feature data
 */
public class SocialSharingData {
    private static final String TAG = "SocialSharingData";
    private Map<ApplicationType, String> _applicationUrls;
    private String _issueBaseUrl;

    public SocialSharingData(String metadata) {
        _applicationUrls = new HashMap<>();
        parseMetadata(metadata);
    }

    /**
     * Only keys listed in ApplicationType are read; any other keys in the "application" object are
     * ignored.
     */
    private void parseApplicationUrls(@NonNull JSONObject socialSharing) throws JSONException {
        if (socialSharing.has("application")) {
            JSONObject application = socialSharing.getJSONObject("application");
            // A missing or false "enabled" flag leaves the map empty, which makes
            // isApplicationSharingEnabled return false.
            if (application.optBoolean("enabled", false)) {
                for (ApplicationType applicationType : ApplicationType.values()) {
                    if (application.has(applicationType.getKey())) {
                        _applicationUrls.put(applicationType, application.getString(applicationType.getKey()));
                    }
                }
            }
        }
    }

    private void parseIssueUrl(@NonNull JSONObject socialSharing) throws JSONException {
        if (socialSharing.has("issue")) {
            JSONObject issue = socialSharing.getJSONObject("issue");
            // The base URL is kept only when the section is enabled and has a "baseURL" key;
            // otherwise it stays null.
            if (issue.optBoolean("enabled", false)) {
                if (issue.has("baseURL")) {
                    _issueBaseUrl = issue.getString("baseURL");
                }
            }
        }
    }

    private void parseMetadata(String applicationMetadata) {
        if (!TextUtils.isEmpty(applicationMetadata)) {
            // If a JSONException is thrown while the application section is read, parseIssueUrl is
            // skipped, but any URLs already stored are kept.
            try {
                JSONObject socialSharing = new JSONObject(applicationMetadata).optJSONObject("socialSharing");
                if (socialSharing != null) {
                    parseApplicationUrls(socialSharing);
                    parseIssueUrl(socialSharing);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error while parsing metadata:", e);
            }
        }
    }

    @Nullable
    public String getApplicationUrl(ApplicationType applicationType) {
        return _applicationUrls.get(applicationType);
    }

    @Nullable
    public String getIssueBaseUrl() {
        return _issueBaseUrl;
    }

    /**
     * True as soon as at least one application URL was collected.
     */
    public boolean isApplicationSharingEnabled() {
        return _applicationUrls.size() != 0;
    }

    public boolean isIssueSharingEnabled() {
        return _issueBaseUrl != null;
    }

    public enum ApplicationType {
        GOOGLE("googleURL"),
        WEB("webURL"),
        AMAZON("amazonURL"),
        ITUNES("itunesURL");

        private final String _key;

        ApplicationType(String key) {
            _key = key;
        }

        public String getKey() {
            return _key;
        }
    }
}
