/*
 * Stores one row per user email and source in the UserSource table, holding the DRM value and URL
 * copied from a Source. The key joins the email, the issue id and the source id, so each user gets
 * a separate row for the same source.
 */
package com.ralvavan.dp.kioskkit.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = UserSource.DB_TABLE_NAME)
public class UserSource implements Serializable
{
    /**
     * Version of the class for serialization.
     */
    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "UserSource";

    public static final String DATA_EMAIL = "email";
    public static final String DATA_DRM = "drm";
    public static final String DATA_URL = "url";
    public static final String DATA_KEY_FIELD_NAME = "key";

    @DatabaseField(columnName = DATA_KEY_FIELD_NAME, id = true, dataType = DataType.STRING)
    private String _key;

    @DatabaseField(columnName = DATA_DRM,  dataType = DataType.STRING)
    private String _drm;

    @DatabaseField(columnName = DATA_URL,  dataType = DataType.STRING)
    private String _url;

    @DatabaseField(columnName = DATA_EMAIL, dataType = DataType.STRING, index = true)
    private String _email;

    /**
     * Foreign key to Source; ORMLite stores the source's primary key, the internal id, and
     * foreignAutoRefresh reloads the source on read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    private Source _source;

    public UserSource()
    {

    }

    public UserSource(@NonNull  String email, @NonNull Source source)
    {
        this._email = email;
        this._source = source;

        if (!TextUtils.isEmpty(email) && source != null)
        {
            this._key = getInternalId(_email, source.getIssue().getId(), source.getId());
            this._drm = source.getDRM();
            this._url = source.getUrl();
        }
    }

    /**
     * In the constructor, the parameter named product receives an issue id.
     */
    public static String getInternalId(String email, String product, String source)
    {
        return email + "#" + product + "#" + source;
    }

    public String getDrm()
    {
        return _drm;
    }

    public String getKey()
    {
        return _key;
    }

    public Source getSource()
    {
        return _source;
    }

    public String getUrl()
    {
        return _url;
    }

    public void setDrm(String _drm)
    {
        this._drm = _drm;
    }

    public void setSource(Source _source)
    {
        this._source = _source;
    }

    public void setUrl(String _url)
    {
        this._url = _url;
    }
}
