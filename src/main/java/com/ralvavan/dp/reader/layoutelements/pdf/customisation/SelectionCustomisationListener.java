package com.ralvavan.dp.reader.layoutelements.pdf.customisation;

import com.ralvavan.dp.reader.layoutelements.pdf.annotation.Annotation;

/**
 * Told what became of the annotation being customised.
 */
public interface SelectionCustomisationListener {

    void closed(Annotation annotation);

    void copied();

    void customized();

    void deleted(Annotation annotation);

    void saved(Annotation annotation, Boolean success);
}
