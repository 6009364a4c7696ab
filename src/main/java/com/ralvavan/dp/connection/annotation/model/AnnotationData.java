package com.ralvavan.dp.connection.annotation.model;

import java.util.HashMap;

/**
 * Settings of the annotation service of the application, read from the application metadata.
 */
public abstract class AnnotationData {

    protected HashMap<String, Object> _metaData = new HashMap<>();

    public AnnotationData() {
    }

    public AnnotationData(HashMap map) {
        parseAnnotationData((HashMap<String, Object>) map);
    }

    public AnnotationData(String annotation) {
        parseAnnotationData(annotation);
    }

    abstract void parseAnnotationData(String json);

    abstract void parseAnnotationData(HashMap<String, Object> map);
}
