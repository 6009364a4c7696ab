/*
 * Holds the paneling data of an issue: a paneling version, default bubble, spread and text styles,
 * and the list of PanelingSpread objects. The constructor takes every field except cloud_issue_id,
 * which stays null until setCloud_issue_id is called. toString prints the id, the version and the
 * three default styles, but not the spreads.
 */
package com.ralvavan.dp.reader.model.json.paneling;

import com.ralvavan.dp.reader.model.json.global.JSONBubbleStyle;
import com.ralvavan.dp.reader.model.json.global.JSONSpreadStyle;
import com.ralvavan.dp.reader.model.json.global.JSONTextStyle;

import java.util.List;

public class PanelingModel {

    private static final String LOG_TAG = "PanelingModel";

    private String cloud_issue_id;
    private int version_paneling;
    private JSONBubbleStyle defaultBubbleStyle;
    private JSONSpreadStyle defaultSpreadStyle;
    private JSONTextStyle defaultTextStyle;
    private List<PanelingSpread> spreads;

    /**
     * Keeps the given list reference as is, so later changes to the caller's list show through
     * getSpreads.
     */
    public PanelingModel(int version_paneling, JSONBubbleStyle defaultBubbleStyle, JSONSpreadStyle defaultSpreadStyle, JSONTextStyle defaultTextStyle, List<PanelingSpread> spreads) {
        this.version_paneling = version_paneling;
        this.defaultBubbleStyle = defaultBubbleStyle;
        this.defaultSpreadStyle = defaultSpreadStyle;
        this.defaultTextStyle = defaultTextStyle;
        this.spreads = spreads;
    }

    public String getCloud_issue_id() {
        return cloud_issue_id;
    }

    public JSONBubbleStyle getDefaultBubbleStyle() {
        return defaultBubbleStyle;
    }

    public JSONSpreadStyle getDefaultSpreadStyle() {
        return defaultSpreadStyle;
    }

    public JSONTextStyle getDefaultTextStyle() {
        return defaultTextStyle;
    }

    public List<PanelingSpread> getSpreads() {
        return spreads;
    }

    public int getVersionPaneling() {
        return version_paneling;
    }

    public void setCloud_issue_id(String cloud_issue_id) {
        this.cloud_issue_id = cloud_issue_id;
    }

    public void setDefaultBubbleStyle(JSONBubbleStyle defaultBubbleStyle) {
        this.defaultBubbleStyle = defaultBubbleStyle;
    }

    public void setDefaultSpreadStyle(JSONSpreadStyle defaultSpreadStyle) {
        this.defaultSpreadStyle = defaultSpreadStyle;
    }

    public void setDefaultTextStyle(JSONTextStyle defaultTextStyle) {
        this.defaultTextStyle = defaultTextStyle;
    }

    public void setSpreads(List<PanelingSpread> spreads) {
        this.spreads = spreads;
    }

    public void setVersionPaneling(int version_paneling) {
        this.version_paneling = version_paneling;
    }

    @Override
    public String toString() {
        // Uses the identity hash code, since hashCode is not overridden.
        String s = "PanelingModel" + this.hashCode();
        s += "\nCloud issue id " + this.cloud_issue_id;
        s += "\nPaneling version " + this.version_paneling;
        // Each style is rendered through its own toString, or as 'null' when unset.
        s += "\nDefault JSONBubbleStyle " + this.defaultBubbleStyle;
        s += "\nDefault JSONSpreadStyle " + this.defaultSpreadStyle;
        s += "\nDefault JSONTextStyle " + this.defaultTextStyle;
        return s;
    }
}
