/*
 * Holds the translation of an issue: the issue id, the paneling and translation version numbers,
 * and the list of TranslationSpread objects. With only the implicit no-arg constructor, fields
 * start as 0 or null until they are set. toString shows the id and both versions but not the
 * spreads.
 */
package com.ralvavan.dp.reader.model.json.translation;

import java.util.List;

public class TranslationModel {
    private static final String LOG_TAG = "TranslationModel";
    /**
     * Records the paneling version, kept next to version_translation.
     */
    private int version_paneling;
    private int version_translation;
    private String cloud_issue_id;
    /**
     * Null until set; its elements may hold a null bubble map when their spread was empty.
     */
    private List<TranslationSpread> spreads;

    public String getCloudIssueId() {
        return cloud_issue_id;
    }

    public List<TranslationSpread> getSpreads() {
        return spreads;
    }

    public int getVersionPaneling() {
        return version_paneling;
    }

    public int getVersionTranslation() {
        return version_translation;
    }

    public void setCloudIssueId(String cloud_issue_id) {
        this.cloud_issue_id = cloud_issue_id;
    }

    public void setSpreads(List<TranslationSpread> spreads) {
        this.spreads = spreads;
    }

    public void setVersionPaneling(int version_paneling) {
        this.version_paneling = version_paneling;
    }

    public void setVersionTranslation(int version_translation) {
        this.version_translation = version_translation;
    }

    @Override
    public String toString() {
        // Uses the identity hash code, so the prefix differs between instances and runs.
        String text = "TranslationModel" + this.hashCode();
        text += ":: cloud_issue_id(" + this.cloud_issue_id + ")";
        text += ", version_paneling(" + this.version_paneling + ")";
        text += ", version_translation(" + this.version_translation + ")";

        return text;
    }
}
