package com.ralvavan.dp.reader.engine.search.multisearch.searchtype;

import android.content.Context;

import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;

import java.util.List;

/**
 * AnnotationSearch.java
 * <p/>
 * AbstractClass for annotation search
 *
 */
public abstract class AnnotationSearch extends MultiSearch {

    /**
     * Stays null until init() runs; findAnnotations in subclasses dereferences it.
     */
    protected AnnotationsEntities _annotationsEntities;

    /**
     * Constructor
     *
     * @param context - The context
     */
    public AnnotationSearch(Context context) {
        super(context);
    }

    @Override
    public void init() {
        // init() must run before any search, since it builds the entities that findAnnotations
        // queries. Each call replaces the previous instance.
        AnnotationDataBridge annotationDataBridge = AnnotationDataBridge.getInstance(_context);
        _annotationsEntities = new AnnotationsEntities(annotationDataBridge);
    }

    /**
     * Find corresponding annotations according to the criteria
     *
     * @param searchedExpression - The searched expression
     * @param type               - The annotation type we want to search
     * @param fullSearch         - Is it a full search
     * @return List<IAnnotation> - The list of IAnnotation found
     */
    abstract public List<IAnnotation> findAnnotations(String searchedExpression, AnnotationTypeEnum type, boolean fullSearch);
}
