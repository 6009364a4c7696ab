/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan.json;

/**
 * JSON text handed to a TinCan object.
 */
public class StringOfJSON {

    private final String _source;

    public StringOfJSON(String source) {
        _source = source;
    }

    @Override
    public String toString() {
        return _source;
    }
}
