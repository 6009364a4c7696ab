package com.ralvavan.storekit.entity;

import android.text.TextUtils;

import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Store Model
 */
@DatabaseTable(tableName = StoreModel.DB_TABLE_NAME)
public final class StoreModel implements Serializable
{
    /**
     * Table Name in the database
     */
    public static final String DB_TABLE_NAME = "StoreModel";

    /**
     * Identifier field name
     */
    public static final String ID_FIELD_NAME = "id";

    /**
     * Key field name
     */
    public static final String KEY_FIELD_NAME = "key";

    /**
     * Locale field name
     */
    public static final String LOCALE_FIELD_NAME = "locale";

    /**
     * Is Default field name
     */
    public static final String IS_DEFAULT_FIELD_NAME = "isDefault";

    /**
     * Has localisations switch field name
     */
    public static final String HAS_LOCALISATIONS_SWITCH_FIELD_NAME = "hasLocalisationsSwitch";

    /**
     * Display name field name
     */
    public static final String DISPLAY_NAME_FIELD_NAME = "displayName";

    /**
     * Default serial version uid
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identifier
     */
    @DatabaseField(id = true, columnName = ID_FIELD_NAME, index = true)
    private String _storeModelId;

    /**
     * Key
     */
    @DatabaseField(columnName = KEY_FIELD_NAME, index = true)
    private String _key;

    /**
     * Locale
     */
    @DatabaseField(columnName = LOCALE_FIELD_NAME)
    private String _locale;

    /**
     * Display Name
     */
    @DatabaseField(columnName = DISPLAY_NAME_FIELD_NAME)
    private String _displayName;

    /**
     * Is it the default store model ?
     */
    @DatabaseField(columnName = IS_DEFAULT_FIELD_NAME)
    private boolean _isDefault;

    /**
     * Displays the localisation switch ?
     */
    @DatabaseField(columnName = HAS_LOCALISATIONS_SWITCH_FIELD_NAME)
    private boolean _hasLocalisationsSwitch;

    /**
     * Store elements
     */
    private List<StoreElement> _storeElements;

    /**
     * StoreElementInterface
     */
    private List<StoreElementInterface> _storeElementsInterfaces;

    /**
     * Constructor
     */
    public StoreModel()
    {
    }

    /**
     * Getter/Setter
     * **************************************************************************************** */

    /**
     * Indicates if the object is empty or not. Here, checks the key and display name fields which are mandatory.
     *
     * @return true or false
     */
    public boolean isEmpty()
    {
        // Key and display name are the mandatory fields, so a model missing either one (null or
        // "") counts as empty. The id and locale are not checked here.
        return TextUtils.isEmpty(_key) || TextUtils.isEmpty(_displayName);
    }

    /**
     * Retrieves the identifier
     *
     * @return identifier
     */
    public String getId()
    {
        return _storeModelId;
    }

    /**
     * Sets the identifier
     *
     * @param identifier
     */
    public void setId(String identifier)
    {
        // The identifier is the primary-key column of the StoreModel table. It is also one of the
        // three fields used by equals and hashCode.
        this._storeModelId = identifier;
    }

    /**
     * Retrieves the locale
     *
     * @return locale
     */
    public String getLocal()
    {
        // The locale takes part in equals and hashCode, so the same id and key under another
        // locale is a different model.
        return _locale;
    }

    /**
     * Sets the locale
     *
     * @param local
     */
    public void setLocal(String local)
    {
        this._locale = local;
    }

    /**
     * Retrieves the key
     *
     * @return the key
     */
    public String getKey()
    {
        return _key;
    }

    /**
     * Sets the key
     *
     * @param key
     *            the key
     */
    public void setKey(String key)
    {
        this._key = key;
    }

    /**
     * Retrieves the display name
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        return _displayName;
    }

    /**
     * Sets the display name
     *
     * @param displayName
     *            the display name
     */
    public void setDisplayName(String displayName)
    {
        this._displayName = displayName;
    }

    /**
     * Indicates if this store model is the default one or not
     *
     * @return true if it is, false otherwise
     */
    public boolean isDefault()
    {
        return _isDefault;
    }

    /**
     * Sets the fact the store model is the default one or not
     *
     * @param isDefault
     */
    public void setDefault(boolean isDefault)
    {
        this._isDefault = isDefault;
    }

    /**
     * Indicates if the localizations switch has to be displayed or not
     *
     * @return true or false
     */
    public boolean hasLocalisationsSwitch()
    {
        return _hasLocalisationsSwitch;
    }

    /**
     * Sets the fact the localizations switch has to be displayed or not
     *
     * @param hasLocalisationsSwitch
     */
    public void setHasLocalisationsSwitch(boolean hasLocalisationsSwitch)
    {
        this._hasLocalisationsSwitch = hasLocalisationsSwitch;
    }

    /**
     * to String
     * **************************************************************************************** */

    @Override
    public String toString()
    {
        // Only the identifier is printed. Two models with the same id but a different key or
        // locale print the same.
        StringBuilder result = new StringBuilder();
        result.append("{StoreModel");
        result.append(" - ");
        result.append("storeModelId:");
        result.append(_storeModelId);
        result.append("}");
        return result.toString();
    }

    /**
     * hash code
     * **************************************************************************************** */

    @Override
    public int hashCode()
    {
        // The hash uses the same three fields as equals (id, key, locale), so equal models always
        // hash alike. Display name and the two flags are left out on purpose to match equals.
        int result = _storeModelId != null ? _storeModelId.hashCode() : 0;
        result = 31 * result + (_key != null ? _key.hashCode() : 0);
        result = 31 * result + (_locale != null ? _locale.hashCode() : 0);
        return result;
    }

    /**
     * equals
     * **************************************************************************************** */

    @Override
    public boolean equals(Object o)
    {
        // Equality ignores display name, the default flag, the localisation switch and the element
        // lists. Two models differing only in those fields are equal.
        if (this == o)
        {
            return true;
        }
        // An exact class match is required, so an object of any other class is never equal to a
        // StoreModel.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        StoreModel that = (StoreModel) o;
        if (_storeModelId != null ? !_storeModelId.equals(that._storeModelId) : that._storeModelId != null)
        {
            return false;
        }
        if (_key != null ? !_key.equals(that._key) : that._key != null)
        {
            return false;
        }
        if (_locale != null ? !_locale.equals(that._locale) : that._locale != null)
        {
            return false;
        }
        return true;
    }

    /**
     * Retrieves the list of store elements
     * 
     * @return the list of store elements
     */
    public List<StoreElement> getStoreElements()
    {
        // The element lists are not database fields, so they are not stored in the StoreModel
        // table. This returns null until setStoreElements is called.
        return _storeElements;
    }

    /**
     * Sets the list of store elements
     * 
     * @param storeElements
     *            the list of store elements
     */
    public void setStoreElements(List<StoreElement> storeElements)
    {
        // The argument must not be null, because the interface list below is built by copying it.
        // The copy is taken now, so later changes to the passed list do not reach
        // getStoreElementsInterface.
        _storeElements = storeElements;

        // Updates this store element interface
        _storeElementsInterfaces = new ArrayList<StoreElementInterface>(_storeElements);
    }

    /**
     * Retrieves the store elements interfaces
     * 
     * @return the store elements interfaces
     */
    public List<StoreElementInterface> getStoreElementsInterface()
    {
        // This is null until setStoreElements is called, and it holds the elements as they were at
        // that call.
        return _storeElementsInterfaces;
    }
}
