package com.ralvavan.dp.reader;

/**
 * Build-wide switches of the reader.
 */
public class ReaderConstants {
    /**
     * Shows the debug bar entry in the reader's menus; off in a release build.
     */
    public static final boolean DEBUG_BAR = false;
}
