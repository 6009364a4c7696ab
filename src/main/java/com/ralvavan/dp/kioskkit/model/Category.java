/*
 * Maps one row of the Category table through ORMLite annotations and exposes it as a Serializable
 * model. Image ids and metadata are stored as JSON text columns and parsed lazily into cached List
 * and HashMap fields on the first getter call. The type-of-items column holds an int code that
 * getTypeOfItems turns into a cached CategoryTypeOfItems. Categories form a tree: each row keeps a
 * foreign reference to its parent, and the children come back through a lazily loaded foreign
 * collection. Identity is the id alone, in both equals and hashCode.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.framework.utils.HashcodeUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.observer.AFIObserver;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = Category.DB_TABLE_NAME)
public final class Category implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Category";

    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String HEADER_TEXT_FIELD_NAME = "headerText";
    public static final String ITEMS_COUNT_FIELD_NAME = "itemsCount";
    public static final String SUBCATEGORIES_COUNT_FIELD_NAME = "subcategoriesCount";
    public static final String HEADER_IMAGES_IDS_FIELD_NAME = "headerImagesIds";
    public static final String IMAGES_IDS_FIELD_NAME = "imagesIds";
    public static final String METADATA_FIELD_NAME = "metadata";
    public static final String TYPE_OF_ITEMS_FIELD_NAME = "typeOfItems";
    public static final String CATEGORY_PARENT_ID_FIELD_NAME = "categoryParentId";
    public static final String CATEGORIES_FIELD_NAME = "categories";

    /**
     * Identifier of this category
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    private String _id;

    /**
     * Name of this category
     */
    @DatabaseField(columnName = NAME_FIELD_NAME)
    private String _name;

    /**
     * Description of this category
     */
    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
    private String _description;

    /**
     * Header text of this category
     */
    @DatabaseField(columnName = HEADER_TEXT_FIELD_NAME)
    private String _headerText;

    /**
     * Number of items in this category
     */
    @DatabaseField(columnName = ITEMS_COUNT_FIELD_NAME)
    private int _itemsCount;

    /**
     * Number of subcategories in this category
     */
    @DatabaseField(columnName = SUBCATEGORIES_COUNT_FIELD_NAME)
    private int _subcategoriesCount;

    /**
     * List of image id for the headerImage for this category
     */
    @DatabaseField(columnName = HEADER_IMAGES_IDS_FIELD_NAME)
    private String _headerImagesIdsString;
    /**
     * List image id for the backgroundImages for this category
     */
    @DatabaseField(columnName = IMAGES_IDS_FIELD_NAME)
    private String _imagesIdsString;
    /**
     * Element allowing to put every kind of specific information.
     */
    @DatabaseField(columnName = METADATA_FIELD_NAME)
    private String _metadatasString;

    /**
     * Raw int code persisted for the type of items; read it through getTypeOfItems, which converts
     * and caches it, and write it through setTypeOfItems so the cached enum and this code stay in
     * step.
     */
    @DatabaseField(columnName = TYPE_OF_ITEMS_FIELD_NAME)
    private int _typeOfItems;

    /**
     * Category that is a parent of this category
     */
    @DatabaseField(columnName = CATEGORY_PARENT_ID_FIELD_NAME, foreign = true, index = true)
    protected Category _categoryParent;

    /**
     * ORMLite fills this collection with the rows whose categoryParentId column refers to this
     * category; with eager false the children are queried when the collection is iterated, not
     * when this row is loaded.
     */
    @ForeignCollectionField(columnName = CATEGORIES_FIELD_NAME, eager = false)
    private ForeignCollection<Category> _subcategories;

    private transient List<AFIObserver> _observers;
    private HashMap<String, Object> _metadatas;
    private List<String> _imageIdsList;
    private List<String> _headerImageIdsList;
    /**
     * Cache of the enum resolved from _typeOfItems; not a column.
     */
    private CategoryTypeOfItems _categoryTypeOfItems;

    /**
     * get ID
     *
     * @return _id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * get Name
     *
     * @return _name
     */
    public String getName()
    {
        return _name;
    }

    /**
     * get Description
     *
     * @return _description
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * get Header Text
     *
     * @return _headerText
     */
    public String getHeaderText()
    {
        return _headerText;
    }

    /**
     * get Items Count
     *
     * @return _itemsCount
     */
    public int getItemsCount()
    {
        return _itemsCount;
    }

    /**
     * get Subcategories Count
     *
     * @return _subcategoriesCount
     */
    public int getSubcategoriesCount()
    {
        return _subcategoriesCount;
    }

    /**
     * get HeaderImagesIds
     *
     * @return _headerImageIdsList, parsed from _headerImagesIdsString
     */
    public List<String> getHeaderImagesIds()
    {
        if (_headerImageIdsList == null)
        {
            // A null column or the literal text "null" in any case, for example "NULL", gives an
            // empty list instead of parsing; the result is cached, so later calls return the same
            // list instance.
            _headerImageIdsList = _headerImagesIdsString != null && !_headerImagesIdsString.equalsIgnoreCase("null") ? JSONUtils.createListFromJsonArray(_headerImagesIdsString) : new ArrayList<String>();
        }
        return _headerImageIdsList;
    }

    /**
     * get HeaderImagesIds
     *
     * @return _headerImagesIdsString
     */
    public String getHeaderImagesIdsString()
    {
        return _headerImagesIdsString;
    }

    /**
     * get Images Ids
     *
     * @return _imageIdsList, parsed from _imagesIdsString
     */
    public List<String> getImagesIds()
    {
        if (_imageIdsList == null)
        {
            // Same rule as the header ids: null or "null" text gives an empty ArrayList, otherwise
            // the JSON array is parsed once and cached.
            _imageIdsList = _imagesIdsString != null && !_imagesIdsString.equalsIgnoreCase("null") ? JSONUtils.createListFromJsonArray(_imagesIdsString) : new ArrayList<String>();
        }
        return _imageIdsList;
    }

    /**
     * get Images Ids
     *
     * @return _imagesIdsString
     */
    public String getImagesIdsString()
    {
        return _imagesIdsString;
    }

    /**
     * get MetaDatas
     *
     * @return _metadatas
     */
    public HashMap<String, Object> getMetaDatas()
    {
        if (_metadatas == null)
        {
            // Parsed once from the JSON object text; null or "null" gives an empty HashMap. The
            // cached map itself is returned, so a caller that modifies it changes what later calls
            // see, but not the stored string.
            _metadatas = _metadatasString != null && !_metadatasString.equalsIgnoreCase("null") ? JSONUtils.dictionaryWithJSONString(_metadatasString) : new HashMap<String, Object>();
        }
        return _metadatas;
    }

    /**
     * get MetaDatas
     *
     * @return _metadatasString
     */
    public String getMetaDatasString()
    {
        return _metadatasString;
    }

    /**
     * set ID
     */
    public void setId(String value)
    {
        this._id = value;
    }

    /**
     * set Name
     */
    public void setName(String value)
    {
        this._name = value;
    }

    /**
     * set Description
     */
    public void setDescription(String value)
    {
        this._description = value;
    }

    /**
     * set Header Text
     */
    public void setHeaderText(String value)
    {
        this._headerText = value;

    }

    /**
     * set Items Count
     */
    public void setItemsCount(int value)
    {
        this._itemsCount = value;
    }

    /**
     * set HeaderImagesIds
     */
    public void setHeaderImagesIdsString(String value)
    {
        // Only the stored text changes; a list already cached by getHeaderImagesIds keeps its
        // earlier contents.
        this._headerImagesIdsString = value;
    }

    /**
     * set Images Ids
     */
    public void setImagesIdsString(String value)
    {
        // Only the stored text changes; a list already cached by getImagesIds is not rebuilt.
        this._imagesIdsString = value;
    }

    /**
     * set MetaDatas
     */
    public void setMetaDatasString(String value)
    {
        // Only the stored text changes; a map already cached by getMetaDatas is not rebuilt.
        this._metadatasString = value;
    }

    /**
     * set Subcategories Count
     */
    public void setSubcategoriesCount(int value)
    {
        this._subcategoriesCount = value;
    }

    /**
     * set Category Parent
     */
    public void setCategoryParent(Category value)
    {
        // For a foreign field ORMLite writes the parent's id into the categoryParentId column when
        // this category is saved.
        this._categoryParent = value;
    }

    /**
     * Allows to get the Category Parent
     */
    public Category getCategoryParent()
    {
        return _categoryParent;
    }

    public ForeignCollection<Category> getSubcategories()
    {
        return _subcategories;
    }

    public void setSubcategories(ForeignCollection<Category> value)
    {
        this._subcategories = value;
    }

    public CategoryTypeOfItems getTypeOfItems() {
        // Resolved from the stored int code on the first call and reused afterwards.
        if (_categoryTypeOfItems == null)
            _categoryTypeOfItems = CategoryTypeOfItems.valueOf(_typeOfItems);
        return _categoryTypeOfItems;
    }

    public void setTypeOfItems(CategoryTypeOfItems categoryTypeOfItems) {
        this._categoryTypeOfItems = categoryTypeOfItems;
        // The enum cache and the persisted code are updated together; a null argument throws
        // NullPointerException at getCode.
        this._typeOfItems = categoryTypeOfItems.getCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on the id only; the argument is cast to Category and its getId() is
        // dereferenced, so it has to be a Category whose id is non-null.
        if (((Category) obj).getId().equals(_id))
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        {
            // Mixing the class hash with _id keeps hashCode consistent with equals, which also
            // looks at _id alone.
            int precode = Category.class.hashCode();

            return HashcodeUtils.hashcode(precode, this._id);
        }
    }

    @Override
    public String toString() {
        // _metadatas prints as null until getMetaDatas has parsed the metadata text.
        return "{Category id:"+ _id +" name:"+ _name +" metadatas:"+ _metadatas+"}";
    }
}
