/*
 * Stores application caches as rows with just two columns, an id and a synchronization date. The
 * app id and user id are packed into that one id, and convert takes them apart again.
 */
package com.ralvavan.dp.reader.model.annotations.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralvavan.dp.reader.model.annotations.IApplicationCaches;
import com.ralvavan.utils.dao.ISqlMapper;

public class SqlApplicationCachesMapper implements ISqlMapper<IApplicationCaches> {
    @Override
    public IApplicationCaches convert(Cursor cursor) {
        // The app and user ids are read back from the id, which getId writes as appId#userId.
        IApplicationCaches caches = new ApplicationCaches() {};
        // With a limit of 2, only the first '#' separates the two parts. For example, "app#u#x"
        // gives app id "app" and user id "u#x", so an app id that contains '#' would not read back
        // unchanged.
        String[] ids = cursor.getString(cursor.getColumnIndex("id")).split("#", 2);
        caches.setAppId(ids[0]);
        caches.setUserId(ids[1]);
        caches.setSynchronizationDate(cursor.getLong(cursor.getColumnIndex("synchronization_date")));
        return caches;

    }

    @Override
    public IApplicationCaches create() {
        return new ApplicationCaches();
    }

    @Override
    public ContentValues createSaveValues(IApplicationCaches caches) {
        ContentValues contentValue = new ContentValues();
        contentValue.put("id", getId(caches));
        contentValue.put("synchronization_date", caches.getSynchronizationDate());
        return contentValue;
    }

    @Override
    public String getId(IApplicationCaches caches) {
        return caches.getAppId() + "#" + caches.getUserId();
    }

    /**
     * Here the internal id is the same as the id.
     */
    @Override
    public String getInternalId(IApplicationCaches caches) {
        return getId(caches);
    }
}
