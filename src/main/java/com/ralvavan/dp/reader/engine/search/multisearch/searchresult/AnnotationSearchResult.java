/*
 * Adds to a page result the metadata and the creation and modification dates shared by the
 * annotation result kinds, along with the map keys the subclasses use to write and read them. The
 * dates are nullable Long values, so an unset date can be told apart from a date of zero.
 */
package com.ralvavan.dp.reader.engine.search.multisearch.searchresult;

import android.content.Context;

public abstract class AnnotationSearchResult extends PageSearchResult {

    /**
     * The subclasses' own getInformations and processSearchResult write and read these three keys;
     * this class does not.
     */
    public static final String ANNOTATION_METADATA = "ralvavan.Annotation_Metadata_SearchResult";
    public static final String ANNOTATION_CREATION_DATE = "ralvavan.Annotation_CreationDate_SearchResult";
    public static final String ANNOTATION_MODIFICATION_DATE = "ralvavan.Annotation_ModificationDate_SearchResult";

    protected String _metadata;
    protected Long _creationDate;
    protected Long _modificationDate;

    public AnnotationSearchResult(Context context) {
        super(context);
    }

    /**
     * A date missing from the result stays null in the string map, rather than the text "null".
     */
    protected static String dateToString(Long date) {
        return date == null ? null : String.valueOf(date);
    }

    public Long getCreationDate() {
        return _creationDate;
    }

    public String getMetadata() {
        return _metadata;
    }

    public void setMetadata(String metadata) {
        _metadata = metadata;
    }

}
