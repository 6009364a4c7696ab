/*
 * Maps reference caches between database rows and objects. The app, user and reference ids, plus
 * the modification date, are each kept in their own column. On save, two composite keys are also
 * written: an id built from app and user, and an internal id that adds the reference. convert
 * rebuilds objects from the separate columns and does not read either key.
 */
package com.ralvavan.dp.reader.model.annotations.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralvavan.dp.reader.model.annotations.IReferenceCaches;
import com.ralvavan.dp.reader.model.annotations.ReferenceCaches;
import com.ralvavan.utils.dao.ISqlMapper;

public class SqlReferenceCachesMapper implements ISqlMapper<IReferenceCaches> {

    @Override
    public IReferenceCaches convert(Cursor cursor) {
        IReferenceCaches caches = create();
        caches.setAppId(cursor.getString(cursor.getColumnIndex("app_id")));
        caches.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        caches.setRefId(cursor.getString(cursor.getColumnIndex("ref_id")));
        caches.setModificationDate(cursor.getLong(cursor.getColumnIndex("modification_date")));
        return caches;

    }

    @Override
    public IReferenceCaches create() {
        return new ReferenceCaches();
    }

    @Override
    public ContentValues createSaveValues(IReferenceCaches caches) {
        ContentValues contentValue = new ContentValues();
        contentValue.put("id", getId(caches));
        contentValue.put("internalId", getInternalId(caches));
        contentValue.put("app_id", caches.getAppId());
        contentValue.put("user_id", caches.getUserId());
        contentValue.put("ref_id", caches.getRefId());
        contentValue.put("modification_date", caches.getModificationDate());
        return contentValue;
    }

    /**
     * Built from app id and user id, so every reference of the same app and user shares this id.
     * For example, app "a" and user "u" give "a#u".
     */
    @Override
    public String getId(IReferenceCaches caches) {
        return caches.getAppId() + "#" + caches.getUserId();
    }

    /**
     * Adds the reference id to getId, so each reference gets its own key. For example, app "a",
     * user "u" and ref "r" give "a#u#r".
     */
    @Override
    public String getInternalId(IReferenceCaches caches) {
        return getId(caches) + "#" + caches.getRefId();
    }
}
