/*
 * Wraps one list entry for the recycler-view widgets: an id, a payload, a view-type number, an
 * optional theme and an optional click listener. The adapter reads the type to pick a view holder
 * and hands the theme and payload to the item view on each bind. Equality checks id and type, and
 * also the payload's hash when both payloads are non-null.
 */
package com.ralvavan.dp.reader.widget.recyclerview;

import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.HashcodeUtils;

public class GenericItem<T> {

    /**
     * A view-type value callers can pass as pType; the adapter then reports it from
     * getItemViewType for such items.
     */
    public static final int READER_NOTE_TYPE = 100;

    private String _id;
    private T _data;
    private int _type;
    private UserInterfaceService.Theme _theme;
    private GenericItem.ItemListener<T> _listener;

    public GenericItem(String pId, T pData, int pType) {
        this(pId, pData, pType, null);
    }

    public GenericItem(String pId, T pData, int pType, UserInterfaceService.Theme pTheme) {
        this(pId, pData, pType, pTheme, null);
    }

    /**
     * The shorter constructors delegate here with a null theme and listener; every field can be
     * replaced later through its setter.
     */
    public GenericItem(String pId, T pData, int pType, UserInterfaceService.Theme pTheme, GenericItem.ItemListener<T> pItemListener) {
        _id = pId;
        _data = pData;
        _type = pType;
        _theme = pTheme;
        _listener = pItemListener;
    }

    @Override
    public boolean equals(Object o) {
        GenericItem<T> comp = (GenericItem<T>) o;
        // Ids match when both are null or when they are equal; a null id on this side equals only
        // a null id on the other.
        boolean mInfoEquals = (_id != null?_id.equals(comp.getId()):comp.getId() == null) && _type == comp.getType();
        boolean result;
        // Payloads are compared by hash code alone, and only when both are non-null, so ("a",
        // null, 1) and ("a", x, 1) are equal on id and type.
        if (_data != null && comp.getData() != null){
            result = mInfoEquals && _data.hashCode() == comp.getData().hashCode();
        } else {
            result = mInfoEquals;
        }
        return result;

    }

    /**
     * The adapter passes this theme to the item view's updateViewColor on every bind.
     */
    public UserInterfaceService.Theme getCustomViewColor() {
        return _theme;
    }

    public T getData() {
        return _data;
    }

    public String getId() {
        return _id;
    }

    public ItemListener<T> getListener() {
        return _listener;
    }

    public int getType() {
        return _type;
    }

    @Override
    public int hashCode() {
        // Mixes the type and id only; equals may ignore the data, so it stays out of the hash.
        return HashcodeUtils.hashcode(_type, _id);
    }

    public void setCustomViewTheme(UserInterfaceService.Theme pCustomViewColor) {
        _theme = pCustomViewColor;
    }

    public void setData(T pData) {
        _data = pData;
    }

    public void setId(String pId) {
        _id = pId;
    }

    public void setListener(ItemListener<T> pListener) {
        _listener = pListener;
    }

    public void setType(int pType) {
        _type = pType;
    }

    /**
     * Click callback that receives the payload of type T rather than the wrapper.
     */
    public interface ItemListener<T> {
        void onItemClick(T item);
    }


}
