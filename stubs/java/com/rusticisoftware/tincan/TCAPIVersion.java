/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

/**
 * Version of the xAPI a statement is written for.
 */
public enum TCAPIVersion {
    V100("1.0.0"),
    V095("0.95");

    private final String _text;

    TCAPIVersion(String text) {
        _text = text;
    }

    @Override
    public String toString() {
        return _text;
    }
}
