/*
 * Cell data for a category: a name, a list of image ids and the kind of items it holds, added on
 * top of StoreKitCellViewDTO. The id-only constructor leaves these fields null until their setters
 * run. The Category constructor fills them from the model. equals and hashCode extend the parent's
 * with the three fields.
 */
package com.ralvavan.storekit.data.cellviewDTO;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;

import java.util.List;

public class CategoryCellViewDTO extends StoreKitCellViewDTO {

    private String _name;
    private List<String> _imageIdList;
    private CategoryTypeOfItems _typeOfItems;

    public CategoryCellViewDTO(String categoryId) {
        super(categoryId);
    }

    /**
     * The category must be non-null, because its id is read before anything else.
     */
    public CategoryCellViewDTO(Category category) {
        super(category.getId());

        this._name = category.getName();
        this._imageIdList = category.getImagesIds();
        this._typeOfItems = category.getTypeOfItems();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals has already compared the class, id, item class, cover params, title and
        // subtitle.
        if (!super.equals(o)) return false;

        final CategoryCellViewDTO that = (CategoryCellViewDTO) o;

        if (this._name != null ? !this._name.equals(that._name) : that._name != null) return false;
        if (this._imageIdList != null ? !this._imageIdList.equals(that._imageIdList) : that._imageIdList != null)
            return false;
        // Enum values are compared by identity; two null values count as equal.
        return this._typeOfItems == that._typeOfItems;
    }

    public List<String> getImageIdList() {
        return _imageIdList;
    }

    public String getName() {
        return _name;
    }

    public CategoryTypeOfItems getTypeOfItems() {
        return _typeOfItems;
    }

    @Override
    public int hashCode() {
        // Starts from the parent hash so the inherited fields also affect the result.
        int result = super.hashCode();
        result = 31 * result + (this._name != null ? this._name.hashCode() : 0);
        result = 31 * result + (this._imageIdList != null ? this._imageIdList.hashCode() : 0);
        result = 31 * result + (this._typeOfItems != null ? this._typeOfItems.hashCode() : 0);
        return result;
    }

    public void setImageIdList(List<String> imageIdList) {
        this._imageIdList = imageIdList;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setTypeOfItems(CategoryTypeOfItems typeOfItems) {
        this._typeOfItems = typeOfItems;
    }
}
