/*
 * Builds a category record from a JSON-derived map by looking up each key through CollectionsUtils
 * with a fallback value, then exposes every field through plain getters and setters. Image and
 * header image entries are reduced to lists of their id strings, and metadata is kept as a nested
 * map.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryInfo {

    private String _categoryId;
    private String _name;
    private String _desc;
    private int _itemsCount;
    private int _subcategoriesCount;
    private String _headerText;
    private String _kind;
    private String _typeOfItems;
    private List<String> _imagesIds;
    private List<String> _headerImagesIds;
    private Map<String, Object> _metadata;

    /**
     * A null map returns at once, so every String, list and map field stays null and both counts
     * stay 0; callers of the getters must allow for that.
     */
    public CategoryInfo(Map<String, Object> categoryJson) {
        if (categoryJson == null) {
            return;
        }
        _categoryId = CollectionsUtils.optStringFromMap(categoryJson, "id", "");
        _name = CollectionsUtils.optStringFromMap(categoryJson, "name", "");
        _desc = CollectionsUtils.optStringFromMap(categoryJson, "description", "");
        _itemsCount = CollectionsUtils.optIntFromMap(categoryJson, "itemsCount", 0);
        // The subcategory count is read from the key childCount, and further down the item type is
        // read from typeContained, so the JSON names differ from the field names.
        _subcategoriesCount = CollectionsUtils.optIntFromMap(categoryJson, "childCount", 0);
        _headerText = CollectionsUtils.optStringFromMap(categoryJson, "headerText", "");
        _kind = CollectionsUtils.optStringFromMap(categoryJson, "kind", "");
        _typeOfItems = CollectionsUtils.optStringFromMap(categoryJson, "typeContained", "");

        List<HashMap<String, Object>> imagesJson =
                CollectionsUtils.optHashMapListFromMap(categoryJson, "images", new ArrayList<HashMap<String, Object>>());
        // The list is created before the null check, so for any non-null input map it ends up
        // empty rather than null when there are no images.
        _imagesIds = new ArrayList<String>();
        if (imagesJson != null) {
            for (HashMap<String, Object> imageEntry : imagesJson) {
                // One id is added per image map, in list order, with duplicates kept; an entry
                // without an id still adds the empty-string fallback, so positions line up with
                // the source list.
                _imagesIds.add(CollectionsUtils.optStringFromMap(imageEntry, "id", ""));
            }
        }

        List<HashMap<String, Object>> headerImagesJson =
                CollectionsUtils.optHashMapListFromMap(categoryJson, "headerImages", new ArrayList<HashMap<String, Object>>());
        _headerImagesIds = new ArrayList<String>();
        if (headerImagesJson != null) {
            for (HashMap<String, Object> headerImageEntry : headerImagesJson) {
                // Built the same way as the image ids, from the headerImages key.
                _headerImagesIds.add(CollectionsUtils.optStringFromMap(headerImageEntry, "id", ""));
            }
        }
        _metadata = CollectionsUtils.optHashMapFromMap(categoryJson, "metadata", new HashMap<String, Object>());
    }

    public String getCategoryId() {
        return _categoryId;
    }

    public String getDescription() {
        return _desc;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this object;
     * getImagesIds and getMetadata behave the same way.
     */
    public List<String> getHeaderImagesIds() {
        return _headerImagesIds;
    }

    public String getHeaderText() {
        return _headerText;
    }

    public List<String> getImagesIds() {
        return _imagesIds;
    }

    public int getItemsCount() {
        return _itemsCount;
    }

    public String getKind() {
        return _kind;
    }

    public Map<String, Object> getMetadata() {
        return _metadata;
    }

    public String getName() {
        return _name;
    }

    public int getSubcategoriesCount() {
        return _subcategoriesCount;
    }

    public String getTypeOfItems() {
        return _typeOfItems;
    }

    public void setCategoryId(String categoryId) {
        _categoryId = categoryId;
    }

    public void setDescription(String description) {
        _desc = description;
    }

    /**
     * Stores the given reference as is, with no null check, so passing null makes
     * getHeaderImagesIds return null.
     */
    public void setHeaderImagesIds(List<String> headerImagesIds) {
        _headerImagesIds = headerImagesIds;
    }

    public void setHeaderText(String headerText) {
        _headerText = headerText;
    }

    public void setImagesIds(List<String> imagesIds) {
        _imagesIds = imagesIds;
    }

    public void setItemsCount(int itemsCount) {
        _itemsCount = itemsCount;
    }

    public void setKind(String kind) {
        _kind = kind;
    }

    public void setMetadata(Map<String, Object> metadata) {
        _metadata = metadata;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setSubcategoriesCount(int subcategoriesCount) {
        _subcategoriesCount = subcategoriesCount;
    }

    public void setTypeOfItems(String typeOfItems) {
        _typeOfItems = typeOfItems;
    }
}
