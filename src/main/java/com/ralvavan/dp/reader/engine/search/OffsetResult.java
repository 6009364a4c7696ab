package com.ralvavan.dp.reader.engine.search;

/**
 * Where the searched text was found inside a search result's text.
 */
public class OffsetResult {
}
