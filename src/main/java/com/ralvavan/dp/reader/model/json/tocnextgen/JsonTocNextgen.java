package com.ralvavan.dp.reader.model.json.tocnextgen;

/**
 * The links file of a document: its navigations (tables of contents) per reader.
 */
public class JsonTocNextgen {
    private JsonTocNextgenNavigation navigations;

    public JsonTocNextgenNavigation getNavigations() {
        return navigations;
    }
}
