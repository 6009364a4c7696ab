package com.ralvavan.dp.reader.layoutelements.translation;

/**
 * Told which comics annotation is selected (null for none).
 */
public interface ComicsAnnotationListener {
    void annotationChanged(String annotationId);
}
