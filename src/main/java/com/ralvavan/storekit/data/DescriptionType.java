/*
 * Maps stored integer ids to the kinds of text a cell can show for an issue, and builds that text
 * from an Issue. fromId turns a saved id back into a constant. getDescriptionText switches on the
 * id to return the name, the subtitle metadata, the formatted publication date, the price or the
 * download state.
 */
package com.ralvavan.storekit.data;

import android.content.Context;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.storekit.util.date.StoreKitDateFormat;

public enum DescriptionType {
    none(-1),
    name(0),
    subtitle(1),
    date(2),
    price(3),
    state(4);

    int id;

    DescriptionType(int id) {
        this.id = id;
    }

    /**
     * Scans every constant, so -1 resolves to none, while an id with no constant, such as 7,
     * throws IllegalArgumentException instead of falling back to none.
     */
    public static DescriptionType fromId(int id) {
        for (DescriptionType f : values()) {
            if (f.id == id) return f;
        }
        throw new IllegalArgumentException();
    }

    public String getDescriptionText(Context context, Issue issue) {
        switch (id) {
            case 0:
                return issue.getName();
            case 1:
                return (String) issue.getMetaDatas().get("subtitle");
            case 2:
                return StoreKitDateFormat.customFormat(context, issue.getPublicationDate());
            case 3:
                return issue.getPrice();
            case 4:
                // The state text needs the best content source; when none is found the method
                // returns an empty string.
                SourceKiosk bestSourceKiosk = IssueKioskUtils.getBestSource(context, new IssueKiosk(issue), SourceInfo.SourceType.CONTENT);
                if (bestSourceKiosk != null){
                    return IssueKioskUtils.getIssueState(context, issue, bestSourceKiosk);
                }
                return "";
            // This case also handles none (-1), so a none type always yields an empty string.
            default:
                return "";
        }
    }
}
