/*
 * A generic, serializable wrapper that tags a payload with an id, a numeric type, an optional
 * parent id, a click listener and a connection error. Each shorter constructor chains to the
 * six-argument one and passes null for every missing argument. Constants 0 to 4 name row kinds and
 * 50 to 53 name content kinds. Equality and hashCode use only the type, the id and the data; the
 * parent id, listener and error are ignored.
 */
package com.ralvavan.storekit.data;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.io.Serializable;

public class StoreKitItem<T> implements Serializable {
    public static final int HIGHLIGHT_TYPE = 0;
    public static final int SECTION_TYPE = 1;
    public static final int ITEM_TYPE = 2;
    public static final int ITEM_LIST_TYPE = 3;
    public static final int NO_CONTENT_TYPE = 4;

    public static final int ITEM_TITLE_TYPE = 50;
    public static final int ITEM_CATEGORY_TYPE = 51;
    public static final int ITEM_ISSUE_TYPE = 52;
    public static final int ITEM_STOREMODEL_TYPE = 53;

    private static final long serialVersionUID = 1L;
    public static final String SECTION_TYPE_STRING = "SECTION_";

    private String _id;
    private String _parentId;
    private T _data;
    private int _type;
    private ConnectionError _error;
    private ItemListener<T> _listener;


    public StoreKitItem(String id, T data, int type) {
        this(id, data, type, null);
    }

    public StoreKitItem(String id, T data, int type, String parentId) {
        this(id, data, type, parentId, null);

    }

    public StoreKitItem(String id, T data, int type, String parentId, ItemListener<T> listener) {
        this(id, data, type, parentId, listener, null);
    }

    public StoreKitItem(String id, T data, int type, String parentId, ItemListener<T> listener, ConnectionError error) {
        this._id = id;
        this._data = data;
        this._type = type;
        this._parentId = parentId;
        this._listener = listener;
        this._error = error;
    }

    /**
     * Adds the "SECTION_" prefix to the id; a null id gives just "SECTION_".
     */
    public static String getSectionId(final String id) {
        return SECTION_TYPE_STRING + (id == null ? "" : id);
    }

    public interface ItemListener<T> {
        void onItemClick(T object);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final StoreKitItem<?> that = (StoreKitItem<?>) o;

        // Items of different types are never equal, even when their ids match.
        if (this._type != that._type)
            return false;

        final boolean areIdEquals = this._id != null ? this._id.equals(that._id) : that._id == null;

        // When both sides hold data, the data hash codes are compared rather than calling equals.
        // When either side's data is null, only the ids decide.
        if (this._data != null && that.getData() != null) {
            return areIdEquals && this._data.hashCode() == that.getData().hashCode();
        }

        return areIdEquals;
    }

    public T getData() {
        return _data;
    }

    public ConnectionError getError() {
        return _error;
    }

    public String getId() {
        return _id;
    }

    public ItemListener<T> getListener() {
        return _listener;
    }

    public String getParentId() {
        return _parentId;
    }

    public int getType() {
        return _type;
    }

    @Override
    public int hashCode() {
        // Combines type, data and id with the multiplier 31; null data or a null id adds 0.
        int result = _type;
        result = 31 * result + (_data != null ? _data.hashCode() : 0);
        result = 31 * result + (_id != null ? _id.hashCode() : 0);
        return result;
    }

    public void setData(T data) {
        this._data = data;
    }

    public void setError(final ConnectionError error) {
        this._error = error;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setListener(final ItemListener<T> listener) {
        this._listener = listener;
    }

    public void setParentId(final String parentId) {
        this._parentId = parentId;
    }

    public void setType(final int type) {
        this._type = type;
    }
}
