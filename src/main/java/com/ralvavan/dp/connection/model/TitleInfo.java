/*
 * Builds a read-only title record from a string-keyed map in a single constructor, then exposes
 * its fields through getters. The nested "products" and "issues" lists are unwrapped element by
 * element into ProductInfo and IssueInfo objects. The other values are taken from the map by
 * direct casts.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TitleInfo {
    
    private String _id;
    private String _name;
    private String _description;
    private String _type;
    private String _periodicity;
    private String _languageCode;
    private int _version;
    private Date _creationDate;
    private boolean _enable;
    private List<String> _headerImages;
    private String _iconId;
    private List<ProductInfo> _products;
    private List<IssueInfo> _issues;
    private Map<String, Object> _metadata;

    /**
     * The map must contain "creationDate" as a String of digits, because parsing null or
     * non-numeric text throws NumberFormatException. Any value of a different type than its cast
     * expects throws ClassCastException.
     */
    public TitleInfo(Map<String, Object> titleInfo) {
        
        _id = (String) titleInfo.get("id");
        _name = (String) titleInfo.get("name");
        _description = (String) titleInfo.get("description");
        _type = (String) titleInfo.get("type");
        _periodicity = (String) titleInfo.get("periodicity");
        _languageCode = (String) titleInfo.get("languageCode");
        // A missing "version" gives 0.
        _version = CollectionsUtils.optIntFromMap(titleInfo, "version", 0);
        // creation date is given in seconds
        _creationDate = new Date(Long.parseLong((String) titleInfo.get("creationDate")) * 1000);
        // Set to true for every instance; no value is read from the map.
        _enable = true;
        // Null when the map has no "headerImages" entry, unlike products and issues, which fall
        // back to empty lists.
        _headerImages = (ArrayList<String>) titleInfo.get("headerImages");
        _iconId = (String) titleInfo.get("iconId");

        // Each list element wraps the product data under a "product" key, and only that inner map
        // is passed to ProductInfo.
        ArrayList<HashMap> products = (ArrayList<HashMap>) titleInfo.get("products");
        _products = new ArrayList<>();
        if (products != null) {
            for (HashMap productMap : products) {
                HashMap productData = (HashMap) productMap.get("product");
                ProductInfo product = new ProductInfo(productData);
                _products.add(product);
            }
        }

        // Same unwrapping as products, using the "issue" key; a missing "issues" key leaves the
        // list empty.
        ArrayList<HashMap> issues = (ArrayList<HashMap>) titleInfo.get("issues");
        _issues = new ArrayList<>();
        if (issues != null) {
            for (HashMap issueMap : issues) {
                HashMap issueData = (HashMap) issueMap.get("issue");
                IssueInfo issue = new IssueInfo(issueData);
                _issues.add(issue);
            }
        }

        // Null when the map has no "metadata" entry.
        _metadata = (HashMap) titleInfo.get("metadata");
    }

    public Date getCreationDate() {
        return _creationDate;
    }

    public String getDescription() {
        return _description;
    }
    public List<String> getHeaderImages() {
        return _headerImages;
    }
    public String getIconId() {
        return _iconId;
    }
    public String getId() {
        return _id;
    }
    public List<IssueInfo> getIssues() {
        return _issues;
    }
    public String getLanguageCode() {
        return _languageCode;
    }
    public Map<String, Object> getMetadata() {
        return _metadata;
    }
    public String getName() {
        return _name;
    }
    public String getPeriodicity() {
        return _periodicity;
    }
    public List<ProductInfo> getProducts() {
        return _products;
    }
    public String getType() {
        return _type;
    }
    public int getVersion() {
        return _version;
    }
    public boolean isEnable() {
        return _enable;
    }
}
