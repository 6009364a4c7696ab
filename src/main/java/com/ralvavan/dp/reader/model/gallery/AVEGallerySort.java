/*
 * Serializable named sort option holding group and sort strings; AVEGallery.getSortNamed finds one
 * by exact, case-sensitive name.
 */
package com.ralvavan.dp.reader.model.gallery;

import java.io.Serializable;

public class AVEGallerySort implements Serializable {
    private static final long serialVersionUID = 1L;

    private String _name;
    private String _group;
    private String _sort;

    public String getGroup() {
        return _group;
    }

    public String getName() {
        return _name;
    }

    public String getSort() {
        return _sort;
    }

    public void setGroup(String group) {
        this._group = group;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setSort(String sort) {
        this._sort = sort;
    }

    @Override
    public String toString() {
        // Lists all three fields, for logging.
        return "AVEGallerySort [_name=" + _name + ", _group=" + _group
                + ", _sort=" + _sort + "]";
    }


}
