package com.ralvavan.dp.reader.model.annotations.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralvavan.dp.reader.model.annotations.IApplicationCaches;
import com.ralvavan.utils.dao.ISqlMapper;

/**
 * Maps per-application caches. Only the key and the synchronization date are stored.
 */
public class SqlApplicationCachesMapper implements ISqlMapper<IApplicationCaches> {
    @Override
    public IApplicationCaches convert(Cursor cursor) {
        // Only synchronization_date is restored. The app and user ids are not read back from the
        // row.
        IApplicationCaches caches = new ApplicationCaches() {};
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

    @Override
    public String getInternalId(IApplicationCaches caches) {
        return getId(caches);
    }
}
