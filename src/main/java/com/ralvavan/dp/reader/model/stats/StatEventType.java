package com.ralvavan.dp.reader.model.stats;

/**
 * What a statistics event records.
 */
public enum StatEventType {
    ACTION, GUIDEDREADING, IMAGEFULLSCREEN, SLIDESHOWFULLSCREEN
}
