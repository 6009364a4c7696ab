/*
 * Maps the three search field kinds to their wire strings issueFields, titleFields and
 * categoryFields, and back again.
 */
package com.ralvavan.dp.connection.model.search;

public enum SearchFieldTypeEnum {
    ISSUE_FIELD("issueFields"),
    TITLE_FIELD("titleFields"),
    CATEGORY_FIELD("categoryFields");

    private String value;

    SearchFieldTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match; an unknown string returns null, and a null argument makes the
     * String switch throw NullPointerException.
     */
    public static SearchFieldTypeEnum fromString(String type) {
        switch (type) {
            case "issueFields":
                return ISSUE_FIELD;
            case "titleFields":
                return TITLE_FIELD;
            case "categoryFields":
                return CATEGORY_FIELD;
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
