/*
 * Holds the data for one highlight view (id, title, description, height and front and back image
 * id lists) and compares instances by value.
 */
package com.ralvavan.storekit.data.highlightDTO;

import java.util.List;

public class HighlightViewDTO {

    protected String _id;
    protected String _title;
    protected String _description;
    protected int _height;
    protected List<String> _frontImageIdsList;
    protected List<String> _backImageIdsList;

    public HighlightViewDTO(String id) {
        _id = id;
    }

    /**
     * Equality requires the same concrete class and then compares only height, id, title and
     * description. Two highlights that differ only in their image id lists are therefore equal.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HighlightViewDTO that = (HighlightViewDTO) o;

        if (_height != that._height) {
            return false;
        }

        // These comparisons handle null, so two null fields count as equal and a null field never
        // equals a non-null one.
        if (_id != null ? !_id.equals(that._id) : that._id != null) {
            return false;
        }

        if (_title != null ? !_title.equals(that._title) : that._title != null) {
            return false;
        }

        return !(_description != null ? !_description.equals(that._description) : that._description != null);

    }

    public List<String> getBackImageIdsList() {
        return _backImageIdsList;
    }

    public String getDescription() {
        return _description;
    }

    public List<String> getFrontImageIdsList() {
        return _frontImageIdsList;
    }

    public int getHeight() {
        return _height;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * The hash is built from the same four fields as equals, with each null field adding 0, so
     * equal objects always hash alike. For example, id "a" with everything else null or zero gives
     * (("a".hashCode()*31)*31)*31.
     */
    @Override
    public int hashCode() {
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (_title != null ? _title.hashCode() : 0);
        result = 31 * result + (_description != null ? _description.hashCode() : 0);
        result = 31 * result + _height;
        return result;
    }

    public void setBackImageIdsList(List<String> backImageIdsList) {
        _backImageIdsList = backImageIdsList;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setFrontImageIdsList(List<String> frontImageIdsList) {
        _frontImageIdsList = frontImageIdsList;
    }

    public void setHeight(int height) {
        _height = height;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setTitle(String title) {
        _title = title;
    }
}
