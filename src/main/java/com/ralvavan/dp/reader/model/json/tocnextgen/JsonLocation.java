package com.ralvavan.dp.reader.model.json.tocnextgen;

/**
 * A location of the links file: its type (as ReaderLocation.createReaderLocationFromString reads
 * it) and its value.
 */
public class JsonLocation {
    private String type;
    private String location;

    public String getType() {
        return type;
    }

    public String getLocation() {
        return location;
    }
}
