/*
 * Parses the "pages" part of a search response: the constructor reads pages.total and turns each
 * element of pages.hits into a Hit that holds thumbnail ids, text lines and a deeplink. A
 * JSONException from a missing required key reaches the caller unwrapped, and these types do not
 * implement Serializable.
 */
package com.ralvavan.dp.connection.model.search;

import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPagesResponse {

    private static final String TAB = "\t\t";

    private List<Hit> _hits = new ArrayList<>();
    private int _total;


    /**
     * pages.total and pages.hits are required; a missing key, a wrong type or a non-object hit
     * throws JSONException, and the constructor then returns no object.
     */
    public SearchPagesResponse(JSONObject jsonObject) throws JSONException {
        _total = jsonObject.getJSONObject("pages").getInt("total");

        JSONArray jsonArray = jsonObject.getJSONObject("pages").getJSONArray("hits");
        for (int i = 0; i < jsonArray.length(); i++) {
            _hits.add(new Hit(jsonArray.getJSONObject(i)));
        }
    }

    public List<Hit> getHits() {
        return _hits;
    }

    public int getTotal() {
        return _total;
    }

    @Override
    public String toString() {
        String string = "total: " + _total;
        for (Hit hit : _hits) {
            string += hit.toString();
        }

        return string;
    }

    public class Hit {
        private List<String> _thumbnailIdList = new ArrayList<>();
        private List<String> _lines = new ArrayList<>();
        private String _deeplink;

        /**
         * Both arrays are optional and stay empty when absent; each element is stringified, so a
         * thumbnail id 7 becomes "7".
         */
        public Hit(JSONObject jsonObject) throws JSONException {
            JSONArray thumbnailArray = jsonObject.optJSONArray("thumbnail_id");
            if (thumbnailArray != null) {
                for (int i = 0; i < thumbnailArray.length(); i++) {
                    _thumbnailIdList.add(thumbnailArray.get(i).toString());
                }
            }

            JSONArray linesArray = jsonObject.optJSONArray("_lines");
            if (linesArray != null) {
                for (int i = 0; i < linesArray.length(); i++) {
                    _lines.add(linesArray.get(i).toString());
                }
            }
            _deeplink = StringUtils.optString(jsonObject, "_deeplink");
        }

        public List<String> getThumbnailIdList() {
            return _thumbnailIdList;
        }

        public List<String> getLines() {
            return _lines;
        }

        public String getDeeplink() {
            return _deeplink;
        }

        /**
         * The thumbnail list's toString is a single line such as [a, b], so it prints as one
         * indented line. Lines are numbered from 0, so ["foo"] prints two tabs, "0=>", two tabs,
         * then "foo".
         */
        @Override
        public String toString() {
            String string;
            if (_thumbnailIdList != null) {
                string = "Hit => " + "\n";
                string += "\nThumbnail ids => " ;
                for (String s : _thumbnailIdList.toString().split("\n")) {
                    string += "\n" + TAB + s;
                }
            } else {
                string = "Hit => " + "\n"
                        + TAB + "NO THUMBNAIL";
            }

            if (_lines != null) {
                string += "\n\nLines => ";
                for (int i = 0; i < _lines.size(); i++) {
                    string += "\n" + TAB + i + "=>\t\t" + _lines.get(i);
                }
            } else {
                string += "\n" + TAB + "NO LINES RESULT";
            }

            string += "\n_deeplink: " + _deeplink;
            return string;
        }
    }
}
