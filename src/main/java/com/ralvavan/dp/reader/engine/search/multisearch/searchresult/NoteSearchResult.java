/*
 * Holds a note found by the multi-search: a page result with a title, a note body and the shared
 * annotation metadata and dates. getInformations flattens these into the parent's string map.
 * processSearchResult reads the same keys back, after the parent has checked the required page
 * keys.
 */
package com.ralvavan.dp.reader.engine.search.multisearch.searchresult;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public class NoteSearchResult extends AnnotationSearchResult {

    public static final String NOTE_TITLE = "ralvavan.Note_Title_SearchResult";
    public static final String NOTE_NOTE = "ralvavan.Note_Note_SearchResult";

    protected String _title;
    protected String _note;

    public NoteSearchResult(Context context) {
        super(context);
    }

    @Override
    public Map<String, String> getInformations() {
        // The title and note keys are put even when their fields are null, so the keys are present
        // with null values.
        Map<String, String> map = super.getInformations();
        map.put(NOTE_TITLE, _title);
        map.put(NOTE_NOTE, _note);
        map.put(ANNOTATION_METADATA, _metadata);
        map.put(ANNOTATION_CREATION_DATE, dateToString(_creationDate));
        map.put(ANNOTATION_MODIFICATION_DATE, dateToString(_modificationDate));
        return map;
    }

    public String getNote() {
        return _note;
    }

    public String getTitle() {
        return _title;
    }

    @Override
    public void processSearchResult(Map<String, String> informationMap) throws Exception {
        super.processSearchResult(informationMap);

        String title = informationMap.get(NOTE_TITLE);
        String note = informationMap.get(NOTE_NOTE);

        String metadata = informationMap.get(ANNOTATION_METADATA);
        String creationDate = informationMap.get(ANNOTATION_CREATION_DATE);
        String modificationDate = informationMap.get(ANNOTATION_MODIFICATION_DATE);

        if (!TextUtils.isEmpty(title)) {
            _title = title;
        }
        if (!TextUtils.isEmpty(note)) {
            _note = note;
        }
        if (!TextUtils.isEmpty(metadata)) {
            _metadata = metadata;
        }
        if (!TextUtils.isEmpty(creationDate)) {
            _creationDate = Long.parseLong(creationDate);
        }
        if (!TextUtils.isEmpty(modificationDate)) {
            _modificationDate = Long.parseLong(modificationDate);
        }
    }

    public void setNote(String note) {
        _note = note;
    }

    public void setTitle(String title) {
        _title = title;
    }

    @Override
    public String toString() {
        // The output is debug text, and it leaves out the metadata.
        return "\nISSUE:" + this._issueId + "\nSEARCHED-TEXT:" + this._searchedText + "\nPATH:" + this._path +

        "\nTITLE:" + this._title + "\nNOTE:" + this._note + "\n(CREA:" + this._creationDate + ", MODIF:" + this._modificationDate + ")";
    }

}
