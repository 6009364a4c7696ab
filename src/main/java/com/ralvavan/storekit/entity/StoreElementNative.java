package com.ralvavan.storekit.entity;

import com.ralvavan.storekit.entity.interfaces.StoreElementNativeInterface;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Native view store element; it maps only the fields StoreElement maps.
 */
@DatabaseTable (tableName = StoreElementNative.DB_TABLE_NAME)
public class StoreElementNative extends StoreElement implements StoreElementNativeInterface
{
    public static final String DB_TABLE_NAME = "StoreElementNative";
}
