/*
 * Read-only table of contents entry with no setters: texts, one default location, further
 * locations, and child entries of the same type in content, so entries nest into a tree.
 */
package com.ralvavan.dp.reader.model.json.tocnextgen;

import java.util.List;

/**
 * An entry of a table of contents, with its locations and its child entries.
 */
public class JsonTocNextgenContent {
    private String tocId;
    private String title;
    private String subTitle;
    private String author;
    private String preview;
    private JsonLocation default_location;
    private List<JsonLocation> locations;
    private List<JsonTocNextgenContent> content;

    public String getTocId() {
        return tocId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getAuthor() {
        return author;
    }

    public String getPreview() {
        return preview;
    }

    public JsonLocation getDefault_location() {
        return default_location;
    }

    public List<JsonLocation> getLocations() {
        return locations;
    }

    public List<JsonTocNextgenContent> getContent() {
        // Returns the held child list itself, with no copy and no null check.
        return content;
    }
}
