/*
 * Maps the three searchable entity kinds to the plural names issues, titles and categories, and
 * back again.
 */
package com.ralvavan.dp.connection.model.search;

public enum SearchTypeEnum {
    ISSUE("issues"),
    TITLE("titles"),
    CATEGORY("categories");

    private String value;

    SearchTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Case-sensitive reverse lookup; an unknown string gives null, and null input throws
     * NullPointerException from the switch.
     */
    public static SearchTypeEnum fromString(String type) {
        switch (type) {
            case "issues":
                return ISSUE;
            case "titles":
                return TITLE;
            case "categories":
                return CATEGORY;
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
