/*
 * Holds a highlight found by the multi-search: a page result with the highlighted text, an int
 * colour and the shared annotation fields. getInformations flattens these into the parent's string
 * map. processSearchResult reads them back key for key, after the parent has validated the page
 * keys.
 */
package com.ralvavan.dp.reader.engine.search.multisearch.searchresult;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public class HighlightSearchResult extends AnnotationSearchResult {

    public static final String HIGHLIGHT_TEXT = "ralvavan.Highlight_Text_SearchResult";
    public static final String HIGHLIGHT_COLOR = "ralvavan.Highlight_Color_SearchResult";

    protected String _text;
    /**
     * The colour is 0 until it is set or parsed. getInformations always writes it, so an unset
     * colour appears in the map as "0" and the key is never left out.
     */
    protected int _color;

    public HighlightSearchResult(Context context) {
        super(context);
    }

    public int getColor() {
        return _color;
    }

    @Override
    public Map<String, String> getInformations() {
        // The parent's map already holds the path, the issue id and the searched text.
        Map<String, String> map = super.getInformations();
        map.put(HIGHLIGHT_TEXT, _text);
        map.put(HIGHLIGHT_COLOR, Integer.toString(_color));
        map.put(ANNOTATION_METADATA, _metadata);
        map.put(ANNOTATION_CREATION_DATE, dateToString(_creationDate));
        map.put(ANNOTATION_MODIFICATION_DATE, dateToString(_modificationDate));
        return map;
    }

    public String getText() {
        return _text;
    }

    @Override
    public void processSearchResult(Map<String, String> informationMap) throws Exception {
        super.processSearchResult(informationMap);

        String text = informationMap.get(HIGHLIGHT_TEXT);
        String color = informationMap.get(HIGHLIGHT_COLOR);

        String metadata = informationMap.get(ANNOTATION_METADATA);
        String creationDate = informationMap.get(ANNOTATION_CREATION_DATE);
        String modificationDate = informationMap.get(ANNOTATION_MODIFICATION_DATE);

        if (!TextUtils.isEmpty(text)) {
            _text = text;
        }
        if (!TextUtils.isEmpty(color)) {
            _color = Integer.parseInt(color);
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

    public void setColor(int color) {
        _color = color;
    }

    public void setText(String text) {
        _text = text;
    }

    @Override
    public String toString() {
        // The output is debug text, and it leaves out the metadata.
        return "\nISSUE:" + this._issueId + "\nSEARCHED-TEXT:" + this._searchedText + "\nPATH:" + this._path +

        "\nTEXT:" + this._text + "\nCOLOR:" + this._color + "\n(CREA:" + this._creationDate + ", MODIF:" + this._modificationDate + ")";
    }

}
