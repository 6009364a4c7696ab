/*
 * Represents a bookmark found by the multi-search as a flat string map and rebuilds it from one.
 * getInformations starts from the parent's page map and adds the annotation fields, the preview
 * path and the page name. processSearchResult reads the same keys back, but only after the parent
 * has checked the required page keys.
 */
package com.ralvavan.dp.reader.engine.search.multisearch.searchresult;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public class BookmarkSearchResult extends AnnotationSearchResult {

    public static final String BOOKMARK_PDF_PATH = "ralvavan.Bookmark_Pdf_Path_SearchResult";
    public static final String BOOKMARK_PREVIEW = "ralvavan.Bookmark_Preview_SearchResult";
    public static final String BOOKMARK_PAGE_NAME = "ralvavan.Bookmark_Page_SearchResult";

    private String _previewPath;
    private String _pageName;

    public BookmarkSearchResult(Context context) {
        super(context);
    }

    @Override
    public Map<String, String> getInformations() {
        // Absent fields still get a key: the string fields are put as they are, and dateToString
        // keeps a missing date null.
        Map<String, String> map = super.getInformations();
        map.put(ANNOTATION_METADATA, _metadata);
        map.put(ANNOTATION_CREATION_DATE, dateToString(_creationDate));
        map.put(ANNOTATION_MODIFICATION_DATE, dateToString(_modificationDate));

        map.put(BOOKMARK_PREVIEW, _previewPath);
        map.put(BOOKMARK_PAGE_NAME, _pageName);
        return map;
    }

    @Override
    public void processSearchResult(Map<String, String> informationMap) throws Exception {
        super.processSearchResult(informationMap);

        String metadata = informationMap.get(ANNOTATION_METADATA);
        String creationDate = informationMap.get(ANNOTATION_CREATION_DATE);
        String modificationDate = informationMap.get(ANNOTATION_MODIFICATION_DATE);

        String previewPath = informationMap.get(BOOKMARK_PREVIEW);
        String pageName = informationMap.get(BOOKMARK_PAGE_NAME);

        if (!TextUtils.isEmpty(metadata)) {
            _metadata = metadata;
        }
        if (!TextUtils.isEmpty(creationDate)) {
            _creationDate = Long.parseLong(creationDate);
        }
        if (!TextUtils.isEmpty(modificationDate)) {
            _modificationDate = Long.parseLong(modificationDate);
        }

        if (!TextUtils.isEmpty(previewPath)) {
            _previewPath = previewPath;
        }
        if (!TextUtils.isEmpty(pageName)) {
            _pageName = pageName;
        }
    }

    @Override
    public String toString() {
        // The output is debug text, and it leaves out the preview path and the page name.
        return "\nISSUE:" + this._issueId + "\nSEARCHED-TEXT:" + this._searchedText + "\nPATH:" + this._path +

        "\nMETADATA:" + this._metadata + "\n(CREA:" + this._creationDate + ", MODIF:" + this._modificationDate + ")";
    }

}
