/*
 * Describes the locales of a title: completion per language in languages, data per issue in
 * issues, plus contributor and project counts, team name, original language and server time, each
 * with a getter and a setter. The nested LocalesTitleIssueLanguages pairs one LocalesLanguageIssue
 * with a paneling version, reusing the issue-level language type. toString lists only the
 * languages map, not issues.
 */
package com.ralvavan.dp.reader.model.json.locales;

import java.io.Serializable;
import java.util.Map;

/**
 * This class describe the used JSON format for the Title Locales
 */
public class LocalesModelTitle implements Serializable {

    private String cloud_title_id;
    /**
     * Keyed by string; each value holds a single LocalesLanguageIssue together with a paneling
     * version.
     */
    private Map<String, LocalesTitleIssueLanguages> issues;
    private Map<String, LocalesLanguageTitle> languages;
    private int nb_contributor;
    private int nb_project;
    private int nb_spread_default;
    /**
     * Stored directly as a string, whereas LocalesModelIssue derives the original language from a
     * flag on its map entries.
     */
    private String original_language;
    private String team_name;
    private int time_server;

    public LocalesModelTitle() {
    }

    public String getCloudTitleId() {
        return this.cloud_title_id;
    }

    public Map<String, LocalesTitleIssueLanguages> getIssues() {
        return this.issues;
    }

    public Map<String, LocalesLanguageTitle> getLanguages() {
        return this.languages;
    }

    public int getNb_contributor() {
        return nb_contributor;
    }

    public int getNb_project() {
        return nb_project;
    }

    public int getNb_spread_default() {
        return nb_spread_default;
    }

    public String getOriginal_language() {
        return original_language;
    }

    public String getTeamName() {
        return this.team_name;
    }

    public int getTime_server() {
        return this.time_server;
    }

    public void setCloudTitleId(String cloud_title_id) {
        this.cloud_title_id = cloud_title_id;
    }

    public void setIssues(Map<String, LocalesTitleIssueLanguages> issues) {
        this.issues = issues;
    }

    public void setLanguages(Map<String, LocalesLanguageTitle> languages) {
        this.languages = languages;
    }

    public void setNb_contributor(int nb_contributor) {
        this.nb_contributor = nb_contributor;
    }

    public void setNb_project(int nb_project) {
        this.nb_project = nb_project;
    }

    public void setNb_spread_default(int nb_spread_default) {
        this.nb_spread_default = nb_spread_default;
    }

    public void setOriginal_language(String original_language) {
        this.original_language = original_language;
    }

    public void setTeamName(String team_name) {
        this.team_name = team_name;
    }

    public void setTime_server(int time_server) {
        this.time_server = time_server;
    }

    @Override
    public String toString() {
        // Uses the identity hash code, as hashCode is not overridden, so the prefix differs
        // between runs.
        String text = "LocalesModel Title" + this.hashCode();
        text += ":: cloud_title_id(" + this.cloud_title_id + ")";
        text += "\n----- Available languages -----";

        // A null languages map prints the header with no entries below it.
        if (this.languages != null) {
            for (String lang : this.languages.keySet()) {
                // Each entry prints as its key plus the LocalesLanguageTitle's toString, which is
                // not overridden and so gives the class name and identity hash.
                text += "\n" + lang + ":: " + this.languages.get(lang);
            }
        }

        return text;
    }

    /**
     * The content of the issues map
     */
    public static final class LocalesTitleIssueLanguages implements Serializable {

        /**
         * The nested class is static, so it holds no reference to an enclosing LocalesModelTitle
         * and can be created and serialized on its own.
         */
        private LocalesLanguageIssue languages;
        /**
         * Starts at 0 until set.
         */
        private int version_paneling;

        public LocalesLanguageIssue getLanguages() {
            return this.languages;
        }

        public int getVersion_paneling() {
            return this.version_paneling;
        }

        public void setLanguages(LocalesLanguageIssue languages) {
            this.languages = languages;
        }

        public void setVersion_paneling(int version_paneling) {
            this.version_paneling = version_paneling;
        }
    }
}
