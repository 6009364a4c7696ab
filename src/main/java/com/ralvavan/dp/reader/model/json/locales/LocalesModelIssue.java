/*
 * Describes the locales of one issue: its id, the id of the next issue, the team, timing and
 * paneling values, and a map from language key to LocalesLanguageIssue. The fields have getters
 * but no setters, so they are set only by code that writes private fields directly.
 */
package com.ralvavan.dp.reader.model.json.locales;

import java.util.Map;

/**
 * This class describe the used JSON format for the Locales
 */
public class LocalesModelIssue {

    private String cloud_issue_id;
    /**
     * May be null; toString checks for that, but getOriginalLanguageId does not.
     */
    private Map<String, LocalesLanguageIssue> languages;
    private String next_cloud_issue_id;
    private int nb_spread_default;
    private String team_name;
    private int time_server;
    private int version_paneling;

    public LocalesModelIssue() {
    }

    public String getCloudIssueId() {
        return this.cloud_issue_id;
    }

    public Map<String, LocalesLanguageIssue> getLanguages() {
        return this.languages;
    }

    /**
     * get the next issue id
     */
    public String getNextCloudIssueId() {
        return this.next_cloud_issue_id;
    }

    /**
     * Return the id of the original language.
     */
    public String getOriginalLanguageId() {
        // Returns the key of the first entry flagged as the original language, in the map's
        // iteration order, so if several entries are flagged the winner depends on that order. The
        // map and each of its values must be non-null here.
        for (Map.Entry<String, LocalesLanguageIssue> entry : this.languages.entrySet()) {
            if (entry.getValue().isOriginLanguage()) {
                return entry.getKey();
            }
        }

        // An empty map, or one with no flagged entry, gives null.
        return null;
    }

    public int getSpreadNumberDefault() {
        return nb_spread_default;
    }

    public String getTeamName() {
        return this.team_name;
    }

    public int getTimeServer() {
        return this.time_server;
    }

    public int getVersionPaneling() {
        return this.version_paneling;
    }

    @Override
    public String toString() {
        String text = "LocalesModel" + this.hashCode();
        text += ":: cloud_issue_id(" + this.cloud_issue_id + ")";
        text += "\n----- Available languages -----";

        // When the map is missing, only the header line is printed.
        if (this.languages != null) {
            for (String lang : this.languages.keySet()) {
                // Each line shows the key followed by that entry's own toString.
                text += "\n" + lang + ":: " + this.languages.get(lang);
            }
        }

        return text;
    }
}
