package com.ralvavan.framework.event;

import android.support.annotation.NonNull;

import jsonpath.JsonManager;
import jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import json.JsonObject;

/**
 * In this model the transformation is as following: <br/>
 * <ul>
 * <li>Input <br/>
 * 
 * <pre>
			{
			    "age": 31,
			    "car": {"number": 5}
			}
 * </pre>
 * 
 * </li>
 * <li> Json transformation builder <br/>
 * 
 * <pre>
 * new JsonTransformBuilder()
 * .addTransform(Filter1)
 * .addTransform(Filter2)
 * .build()
 * </pre>
 * 
 * </li>
 * <li>Filter <br/>
 * 
 * <pre>
 * new FilterBuilder()
 * .onTags(tag1, tag2,...)
 * .jsonPath("$.car.number")
 * .entryName("newRoot")
 * .build()
 * </pre>
 * 
 * </li>
 * <li>Output <br/>
 * {@link JsonTransform#process(String, Set)} with a given json string like the above and Set with tags passed
 * to the processor.</br>
 * If the tags existing on tag set matched the filter (it can be subsets), the output will be:
 * 
 * <pre>
			{
			    "newRoot": 5 
			}
 * </pre>
 * 
 * </li>
 * </ul>
 * 
 * 
 */
public class JsonTransform {

    /**
     * Last parsed document and the string it came from; parsing happens again only when the input
     * differs by equals.
     */
    private Object _document;
    private String _json;

    private final List<Filter> _filters = new ArrayList<Filter>();

    /**
     * Copies the builder's list, so later addTransform or clear on the builder leaves this
     * transform unchanged.
     */
    private JsonTransform(JsonTransformBuilder builder) {
        _filters.addAll(builder._filters);
    }

    /**
     * Returns the input unchanged when tags is empty, there are no filters, no filter matches, or
     * every matched path reads null. Parse errors occur before the try and reach the caller;
     * errors while reading are printed and the input is returned.
     */
    public String process(@NonNull String json, @NonNull Set<String> tags) {
        // Cache the document, avoid to parse the given json if it is the same.
        if (_json == null || !_json.equals(json)) {
            _document = JsonManager.getInstance().getParser().parse(json);
            _json = json;
        }

        try {
            JsonObject transformResult = new JsonObject();
            if (tags.size() > 0) {
                if (_filters.size() > 0) {
                    for (Filter filter : _filters) {
                        // A filter matches when all its tags are in the given set: filter {a}
                        // matches tags {a, b}. A filter with no tags matches any non-empty set.
                        if (tags.containsAll(filter._filters)) {
                            Object readed = JsonPath.read(_document, filter._jsonPath);
                            if (readed != null) {
                                transformResult.put(filter._entryName, readed);
                            }
                        }
                    }

                    if (transformResult.size() > 0) {
                        json = transformResult.toString();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;

    }

    public static class FilterBuilder {

        private String _entryName;
        private String _jsonPath;
        /**
         * Sorted without duplicates; as a TreeSet with natural order, a null tag throws
         * NullPointerException.
         */
        private TreeSet<String> _filters = new TreeSet<String>();

        /**
         * Path and entry name start as empty strings and the tag set empty.
         */
        public FilterBuilder() {
            clear();
        }

        public FilterBuilder entryName(String entryName) {
            this._entryName = entryName;
            return this;
        }

        public FilterBuilder jsonPath(String jsonPath) {
            this._jsonPath = jsonPath;
            return this;
        }

        public FilterBuilder onTag(String tag) {
            this._filters.add(tag);
            return this;
        }

        public FilterBuilder onTags(String... tags) {
            this._filters.addAll(Arrays.asList(tags));
            return this;
        }

        public void clear() {
            _filters.clear();
            _jsonPath = "";
            _entryName = "";
        }

        public Filter build() {
            return new Filter(this);
        }
    }

    public static class Filter {
        TreeSet<String> _filters;
        String _jsonPath;
        String _entryName;

        /**
         * Copies the tags, so reusing or clearing the builder afterwards does not change this
         * filter.
         */
        private Filter(FilterBuilder builder) {
            this._filters = new TreeSet<String>();
            this._filters.addAll(builder._filters);
            this._jsonPath = builder._jsonPath;
            this._entryName = builder._entryName;
        }
    }

    public static class JsonTransformBuilder {
        private final List<Filter> _filters = new ArrayList<Filter>();

        public JsonTransformBuilder addTransform(@NonNull Filter filter) {
            _filters.add(filter);
            return this;
        }

        public void clear() {
            _filters.clear();
        }

        public JsonTransform build() {
            return new JsonTransform(this);
        }
    }
}
