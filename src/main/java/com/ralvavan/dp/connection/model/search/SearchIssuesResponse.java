/*
 * Parses a JSON search result whose "issues" object holds a "total" count and a "hits" array into
 * a tree of value objects. The constructor reads the total, then builds one Hit per array element
 * in order. Each Hit reads optional cover ids, text fields, a localized title map, an optional
 * match_info block as MetadataMatch and a "_contains" array as Content entries. A JSONException
 * from the required keys or from building any Hit is rethrown as ParseException. Hit,
 * MetadataMatch and Content define field-by-field equals and hashCode, and Hit nests the indented
 * toString output of the other two.
 */
package com.ralvavan.dp.connection.model.search;

import com.ralvavan.dp.connection.exception.ParseException;
import com.ralvavan.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchIssuesResponse implements Serializable {

    private static final String TAG = "SearchIssueContentResponse";

    /**
     * Indent put before every line of a nested object's toString output, so that it sits under its
     * heading in Hit.toString.
     */
    private static final String TAB = "\t\t";

    /**
     * Hits in JSON array order; filled only by the constructor and returned by getHits as this
     * same list, so callers share it.
     */
    private List<Hit> _hits = new ArrayList<>();
    /**
     * Read from issues.total separately from the hits array, so nothing keeps it equal to
     * getHits().size(); total may be 120 while hits holds 20.
     */
    private int _total;

    public SearchIssuesResponse(JSONObject jsonObject) {

        // getJSONObject, getInt and getJSONArray throw JSONException when a key is missing or has
        // the wrong type, as can a Hit constructor; every such failure surfaces as ParseException
        // with the original as its cause.
        try {

            _total = jsonObject.getJSONObject("issues").getInt("total");

            JSONArray jsonArray = jsonObject.getJSONObject("issues").getJSONArray("hits");
            // One Hit per element, in order; a non-object element makes getJSONObject(i) throw,
            // which aborts the whole parse instead of skipping that element.
            for (int i = 0; i < jsonArray.length(); i++) {
                Hit hit = new Hit(jsonArray.getJSONObject(i));
                _hits.add(hit);
            }

        } catch (JSONException e) {
            throw new ParseException("Malformed JSON", e);
        }
    }

    public List<Hit> getHits() {
        return _hits;
    }

    public int getTotal() {
        return _total;
    }

    /**
     * Appends each hit's text straight after the total with no separator, so the first "Hit =>"
     * header follows the number on the same line.
     */
    @Override
    public String toString() {
        String string = "total: " + _total;
        for (Hit hit : _hits) {
            string += hit.toString();
        }
        return string;
    }

    /**
     * One search result. As a non-static inner class it holds a reference to its
     * SearchIssuesResponse, so serializing a Hit also serializes the enclosing response and all of
     * its hits.
     */
    public class Hit implements Serializable {

        private String _id;

        /**
         * Stays empty when cover_id is absent or is not an array.
         */
        private List<String> _coverIdList = new ArrayList<>();

        private String _name;

        private String _description;

        private String _publicationDate;

        /**
         * Locale key to title text, built by SearchUtils.toMap from title_name and read through
         * getTitleName with a "default" fallback.
         */
        private Map<String, String> _titleName;

        /**
         * Null when the hit has no match_info object.
         */
        private MetadataMatch _metadataMatch;

        private List<Content> _contentList = new ArrayList<>();

        /**
         * Arrays and objects are read with optJSONArray and optJSONObject, so a missing one leaves
         * its list empty or its field null instead of throwing.
         */
        Hit(JSONObject jsonObject) throws JSONException {
            _id = StringUtils.optString(jsonObject, "id");

            JSONArray coverIdArray = jsonObject.optJSONArray("cover_id");
            if (coverIdArray != null) {
                for (int i = 0; i < coverIdArray.length(); i++) {
                    // Each element is stringified, so a numeric id 42 becomes "42".
                    _coverIdList.add(coverIdArray.get(i).toString());
                }
            }

            _name = StringUtils.optString(jsonObject, "name");
            _description = StringUtils.optString(jsonObject, "description");
            _publicationDate = StringUtils.optString(jsonObject, "publication_date");

            _titleName = SearchUtils.toMap(jsonObject.optJSONObject("title_name"));

            JSONObject metadataMatchJsonObject = jsonObject.optJSONObject("match_info");
            if (metadataMatchJsonObject != null) {
                _metadataMatch = new MetadataMatch(metadataMatchJsonObject);
            }

            JSONArray containsArray = jsonObject.optJSONArray("_contains");
            if (containsArray != null) {
                for (int i = 0; i < containsArray.length(); i++) {
                    Content content = new Content(containsArray.optJSONObject(i));
                    _contentList.add(content);
                }
            }
        }

        public String getId() {
            return _id;
        }

        public List<String> getCoverIdList() {
            return _coverIdList;
        }

        public String getName() {
            return _name;
        }

        public String getDescription() {
            return _description;
        }

        /**
         * Parses the stored string on every call; Long.valueOf throws NumberFormatException when
         * the value is null, empty or not a base-10 integer, so "1500000000" gives 1500000000L but
         * "abc" throws.
         */
        public long getPublicationDate() {
            return Long.valueOf(_publicationDate);
        }

        /**
         * Exact locale key first, else the "default" entry: with {"en": "Daily", "default":
         * "Journal"}, "en" gives Daily and "fr" gives Journal; if neither key is present the
         * lookup gives null.
         */
        public String getTitleName(String locale) {
            return _titleName.containsKey(locale) ? _titleName.get(locale) : _titleName.get("default");
        }

        /**
         * Returns the stored map itself, so changes made through it show up in getTitleName.
         */
        public Map<String, String> getTitleNameMap() {
            return _titleName;
        }

        public MetadataMatch getMetadataMatch() {
            return _metadataMatch;
        }

        public List<Content> getContentList() {
            return _contentList;
        }

        /**
         * Contents of the hit's match_info object. Being an inner class of Hit, it carries its
         * enclosing Hit along when serialized.
         */
        public class MetadataMatch implements Serializable {

            String _name;
            String _description;
            List<String> _keywords = new ArrayList<>();

            /**
             * Keywords come from "_keywords", with the leading underscore, and are stringified in
             * array order.
             */
            MetadataMatch(JSONObject jsonObject) throws JSONException {
                _name = StringUtils.optString(jsonObject, "name");
                _description = StringUtils.optString(jsonObject, "description");
                JSONArray keywordsArray = jsonObject.optJSONArray("_keywords");
                if (keywordsArray != null) {
                    for (int i = 0; i < keywordsArray.length(); i++) {
                        _keywords.add(keywordsArray.get(i).toString());
                    }
                }
            }

            public String getName() {
                return _name;
            }

            public String getDescription() {
                return _description;
            }

            public List<String> getKeywords() {
                return _keywords;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                MetadataMatch that = (MetadataMatch) o;

                // Null-safe comparison of all three fields; the keyword list compares element by
                // element in order, so the same keywords in a different order are not equal.
                if (_name != null ? !_name.equals(that._name) : that._name != null) return false;
                if (_description != null ? !_description.equals(that._description) : that._description != null)
                    return false;
                return _keywords != null ? _keywords.equals(that._keywords) : that._keywords == null;

            }

            /**
             * Combines the same three fields as equals by multiplying by 31, with null counting as
             * 0, so equal matches hash alike.
             */
            @Override
            public int hashCode() {
                int result = _name != null ? _name.hashCode() : 0;
                result = 31 * result + (_description != null ? _description.hashCode() : 0);
                result = 31 * result + (_keywords != null ? _keywords.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                // One "label: value" pair per line, because Hit.toString splits on these newlines
                // to indent each line.
                String string = "name: " + _name;
                string += "\ndescription: " + _description;
                string += "\nkeywords: " + _keywords;

                return string;
            }
        }

        /**
         * One entry of the hit's _contains array: identifiers, page count and default flag, plus
         * seven descriptive strings from the nested _info object.
         */
        public class Content implements Serializable {

            String _zaveId;
            String _readerId;
            int _pageCount;
            boolean _isDefault;

            String _format;
            String _screenDensity;
            String _screenSize;
            String _type;
            String _kind;
            String _resolution;
            String _diagonal;


            /**
             * optInt and optBoolean give 0 and false when num_pages or is_default is missing or
             * can't be converted; without _info all seven descriptive fields stay null.
             */
            Content(JSONObject jsonObject) {
                _zaveId = StringUtils.optString(jsonObject, "zave_id");
                _readerId = StringUtils.optString(jsonObject, "reader_id");
                _pageCount = jsonObject.optInt("num_pages");
                _isDefault = jsonObject.optBoolean("is_default");

                JSONObject infoJsonObject = jsonObject.optJSONObject("_info");
                if (infoJsonObject != null) {
                    _format = StringUtils.optString(infoJsonObject, "format");
                    _screenDensity = StringUtils.optString(infoJsonObject, "screenDensity");
                    _screenSize = StringUtils.optString(infoJsonObject, "screenSize");
                    _type = StringUtils.optString(infoJsonObject, "type");
                    _kind = StringUtils.optString(infoJsonObject, "kind");
                    _resolution = StringUtils.optString(infoJsonObject, "resolution");
                    _diagonal = StringUtils.optString(infoJsonObject, "diagonal");
                }
            }

            public String getZaveId() {
                return _zaveId;
            }

            public String getReaderId() {
                return _readerId;
            }

            public int getPageCount() {
                return _pageCount;
            }

            public boolean isDefault() {
                return _isDefault;
            }

            /**
             * Exposes the _info "format" value under a different getter name.
             */
            public String getReaderFormat() {
                return _format;
            }

            public String getScreenDensity() {
                return _screenDensity;
            }

            public String getScreenSize() {
                return _screenSize;
            }

            public String getType() {
                return _type;
            }

            public String getKind() {
                return _kind;
            }

            public String getResolution() {
                return _resolution;
            }

            public String getDiagonal() {
                return _diagonal;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Content content = (Content) o;

                // All eleven fields take part: the two primitives first, then each string
                // null-safely.
                if (_isDefault != content._isDefault) return false;
                if (_pageCount != content._pageCount) return false;
                if (_zaveId != null ? !_zaveId.equals(content._zaveId) : content._zaveId != null)
                    return false;
                if (_readerId != null ? !_readerId.equals(content._readerId) : content._readerId != null)
                    return false;
                if (_format != null ? !_format.equals(content._format) : content._format != null)
                    return false;
                if (_screenDensity != null ? !_screenDensity.equals(content._screenDensity) : content._screenDensity != null)
                    return false;
                if (_screenSize != null ? !_screenSize.equals(content._screenSize) : content._screenSize != null)
                    return false;
                if (_type != null ? !_type.equals(content._type) : content._type != null)
                    return false;
                if (_kind != null ? !_kind.equals(content._kind) : content._kind != null)
                    return false;
                if (_resolution != null ? !_resolution.equals(content._resolution) : content._resolution != null)
                    return false;
                return _diagonal != null ? _diagonal.equals(content._diagonal) : content._diagonal == null;

            }

            /**
             * The nine strings go in first, then the flag as 1 or 0 and the raw page count; the
             * order differs from equals but the fields are the same, so equal contents hash alike.
             */
            @Override
            public int hashCode() {
                int result = _zaveId != null ? _zaveId.hashCode() : 0;
                result = 31 * result + (_readerId != null ? _readerId.hashCode() : 0);
                result = 31 * result + (_format != null ? _format.hashCode() : 0);
                result = 31 * result + (_screenDensity != null ? _screenDensity.hashCode() : 0);
                result = 31 * result + (_screenSize != null ? _screenSize.hashCode() : 0);
                result = 31 * result + (_type != null ? _type.hashCode() : 0);
                result = 31 * result + (_kind != null ? _kind.hashCode() : 0);
                result = 31 * result + (_resolution != null ? _resolution.hashCode() : 0);
                result = 31 * result + (_diagonal != null ? _diagonal.hashCode() : 0);
                result = 31 * result + (_isDefault ? 1 : 0);
                result = 31 * result + _pageCount;
                return result;

            }

            @Override
            public String toString() {
                String string = "zaveId: " + _zaveId;
                string += "\npageCount: " + _pageCount;
                string += "\nreaderId: " + _readerId;
                string += "\nisDefault: " + _isDefault;
                string += "\nformat: " + _format;
                string += "\nscreenDensity: " + _screenDensity;
                string += "\nscreenSize: " + _screenSize;
                string += "\ntype: " + _type;
                string += "\nkind: " + _kind;
                string += "\nresolution: " + _resolution;
                string += "\ndiagonal: " + _diagonal;

                return string;
            }
        }

        /**
         * The title map is left out of this dump. Nested text is split on newlines and each line
         * gets TAB in front, so a match's "name: x" prints as two tabs and "name: x" under its
         * heading.
         */
        @Override
        public String toString() {


            String string = "Hit => " + "\n";
            string += "id: " + _id;
            string += "\ncoverIdList: " + _coverIdList;
            string += "\nname: " + _name;
            string += "\ndescription: " + _description;
            string += "\npublicationDate: " + _publicationDate;

            if (_metadataMatch != null) {
                string += "\n\nMetadata match => ";
                for (String s : _metadataMatch.toString().split("\n")) {
                    string += "\n" + TAB + s;
                }
            } else {
                string += "\n" + TAB + "NO METADATA MATCH";
            }

            // Each Content gets its own heading, in list order; an empty list adds nothing here.
            if (_contentList != null) {
                for (Content content : _contentList) {
                    string += "\n\nContent => ";
                    for (String s : content.toString().split("\n")) {
                        string += "\n" + TAB + s;
                    }
                }
            } else {
                string += "\n" + TAB + "NO CONTENT RESULT";
            }

            return string;
        }

        /**
         * Compares all eight fields, including the title map, match block and content list, each
         * null-safely; the enclosing response plays no part in equality.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Hit hit = (Hit) o;

            if (_id != null ? !_id.equals(hit._id) : hit._id != null) return false;
            if (_coverIdList != null ? !_coverIdList.equals(hit._coverIdList) : hit._coverIdList != null)
                return false;
            if (_name != null ? !_name.equals(hit._name) : hit._name != null) return false;
            if (_description != null ? !_description.equals(hit._description) : hit._description != null)
                return false;
            if (_publicationDate != null ? !_publicationDate.equals(hit._publicationDate) : hit._publicationDate != null)
                return false;
            if (_titleName != null ? !_titleName.equals(hit._titleName) : hit._titleName != null)
                return false;
            if (_metadataMatch != null ? !_metadataMatch.equals(hit._metadataMatch) : hit._metadataMatch != null)
                return false;
            return _contentList != null ? _contentList.equals(hit._contentList) : hit._contentList == null;

        }

        /**
         * Mirrors equals over the same eight fields in the same order, multiplying by 31 at each
         * step and counting null as 0.
         */
        @Override
        public int hashCode() {
            int result = _id != null ? _id.hashCode() : 0;
            result = 31 * result + (_coverIdList != null ? _coverIdList.hashCode() : 0);
            result = 31 * result + (_name != null ? _name.hashCode() : 0);
            result = 31 * result + (_description != null ? _description.hashCode() : 0);
            result = 31 * result + (_publicationDate != null ? _publicationDate.hashCode() : 0);
            result = 31 * result + (_titleName != null ? _titleName.hashCode() : 0);
            result = 31 * result + (_metadataMatch != null ? _metadataMatch.hashCode() : 0);
            result = 31 * result + (_contentList != null ? _contentList.hashCode() : 0);
            return result;
        }
    }
}
