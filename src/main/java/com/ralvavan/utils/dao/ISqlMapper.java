package com.ralvavan.utils.dao;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Maps objects to and from the rows of a SQL table.
 */
public interface ISqlMapper<T> {

    /**
     * @return the object read from the cursor's current row
     */
    T convert(Cursor cursor);

    T create();

    ContentValues createSaveValues(T object);

    String getId(T object);

    /**
     * @return the value of the table's primary key for the object
     */
    String getInternalId(T object);
}
