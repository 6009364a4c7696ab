/*
 * Defines the attribute extractors that the annotation index queries, indexes and sorts on, each
 * reading one property of an IAnnotation under a fixed attribute name. The three location
 * attributes give section, spread and page numbers for annotations placed by a
 * PagePositionLocation. For any other or missing location they give 0, so such annotations sort
 * together.
 */
package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import attribute.Attribute;
import attribute.BaseAttribute;

public abstract class IAnnotationAttributes {

   /**
    * Queried by exact id. Bookmark ids take the form "BOOKMARK#" plus the location string.
    */
   public static final Attribute<IAnnotation, String> ANNOTATION_ID = new BaseAttribute<IAnnotation, String>("annotationId") {
        @Override
        public String getValue(IAnnotation anno) {
            return anno.getId();
        }
    };

    public static final Attribute<IAnnotation, String> ANNOTATION_ISSUE_ID = new BaseAttribute<IAnnotation, String>("annotationIssueId") {
        @Override
        public String getValue(IAnnotation anno) {
            return anno.getIssueId();
        }
    };

    /**
     * Yields the integer from getValue(), so queries compare against AnnotationTypeEnum values in
     * that form, not the enum itself.
     */
    public static final Attribute<IAnnotation, Integer> ANNOTATION_TYPE = new BaseAttribute<IAnnotation, Integer>("annotationType") {
        @Override
        public Integer getValue(IAnnotation anno) {
            return anno.getType().getValue();
        }

    };

    /**
     * Reads the annotation's path, which AnnotationsManager sets to the location string.
     */
    public static final Attribute<IAnnotation, String> ANNOTATION_REFERENCE = new BaseAttribute<IAnnotation, String>("annotationReference") {
        @Override
        public String getValue(IAnnotation anno) {
            return anno.getPath();
        }
    };

    /**
     * Compared against a whole ReaderLocation, so matches depend on that class's equality.
     */
    public static final Attribute<IAnnotation, ReaderLocation> ANNOTATION_LOCATION = new BaseAttribute<IAnnotation, ReaderLocation>("annotationLocation") {
        @Override
        public ReaderLocation getValue(IAnnotation anno) {
            return anno.getLocation();
        }
    };

    public static final Attribute<IAnnotation, Integer> ANNOTATION_ARTICLE_LOCATION = new BaseAttribute<IAnnotation, Integer>("articleLocation") {
        @Override
        public Integer getValue(IAnnotation anno) {
            ReaderLocation itemLocation = anno.getLocation();
            // Any location that is not a PagePositionLocation, including null, yields 0.
            if (itemLocation != null && itemLocation instanceof PagePositionLocation) {
                return ((PagePositionLocation) itemLocation).getNumSection();
            }
            return 0;
        }
    };

    public static final Attribute<IAnnotation, Integer> ANNOTATION_SPREAD_LOCATION = new BaseAttribute<IAnnotation, Integer>("spreadLocation") {
        @Override
        public Integer getValue(IAnnotation anno) {
            ReaderLocation itemLocation = anno.getLocation();
            if (itemLocation != null && itemLocation instanceof PagePositionLocation) {
                return ((PagePositionLocation) itemLocation).getNumSpread();
            }
            return 0;
        }
    };

    /**
     * AnnotationsManager sorts on this one descending for right-to-left issues.
     */
    public static final Attribute<IAnnotation, Integer> ANNOTATION_PAGE_LOCATION = new BaseAttribute<IAnnotation, Integer>("pageLocation") {
        @Override
        public Integer getValue(IAnnotation anno) {
            ReaderLocation itemLocation = anno.getLocation();
            if (itemLocation != null && itemLocation instanceof PagePositionLocation) {
                return ((PagePositionLocation) itemLocation).getNumPage();
            }
            return 0;
        }
    };

    public static final Attribute<IAnnotation, Boolean> ANNOTATION_DELETED = new BaseAttribute<IAnnotation, Boolean>("annotationDeleted") {
        @Override
        public Boolean getValue(IAnnotation anno) {
            return anno.isDeleted();
        }

    };

    /**
     * getNotes tests this with notNull, so untitled annotations are left out there.
     */
    public static final Attribute<IAnnotation, String> ANNOTATION_TITLE = new BaseAttribute<IAnnotation, String>("annotationTitle") {
        @Override
        public String getValue(IAnnotation anno) {
            return anno.getTitle();
        }
    };
}
