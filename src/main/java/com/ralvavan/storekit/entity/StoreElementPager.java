package com.ralvavan.storekit.entity;

import com.ralvavan.storekit.entity.interfaces.StoreElementPagerInterface;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Pager (featured items) store element; it maps only the fields StoreElement maps.
 */
@DatabaseTable (tableName = StoreElementPager.DB_TABLE_NAME)
public class StoreElementPager extends StoreElement implements StoreElementPagerInterface
{
    public static final String DB_TABLE_NAME = "StoreElementPager";
}
